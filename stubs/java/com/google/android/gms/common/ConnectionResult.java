/*
 * Plain stand-in for Google Play services (not rebuilt here): the result code the app compares.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
