package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect.
 */
public class ConnectionResult {
    public static final int NETWORK_ERROR = 7;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
