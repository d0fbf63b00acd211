// Stand-in for the Facebook SDK (a sign-in service that can't be had here): logging settings are ignored.
package com.facebook;

public final class Settings {
    /**
     * Ignored here, whereas the Facebook SDK turns on that kind of logging.
     */
    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
