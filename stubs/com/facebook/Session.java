// Stand-in for the Facebook SDK (a sign-in service that can't be had here): nobody is signed in.
package com.facebook;

public class Session {
    /**
     * Always null here, whereas the Facebook SDK returns the session set as active, if any.
     */
    public static Session getActiveSession() {
        return null;
    }
}
