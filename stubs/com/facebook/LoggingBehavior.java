// Stand-in for the Facebook SDK (a sign-in service that can't be had here): the log kinds the app names.
package com.facebook;

/**
 * Holds just two of the Facebook SDK's logging kinds.
 */
public enum LoggingBehavior {
    REQUESTS,
    DEVELOPER_ERRORS
}
