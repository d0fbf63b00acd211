// Stand-in for the Facebook SDK (a sign-in service that can't be had here): a dialog the user closed.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
}
