package com.google.android.gms.common;

/**
 * Stand-in for Play services' ConnectionResult: the status codes the app compares with.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_INVALID = 9;
}
