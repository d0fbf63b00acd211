// Stand-in for Google Play services (a device service that can't be had here): the result code the app checks.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
