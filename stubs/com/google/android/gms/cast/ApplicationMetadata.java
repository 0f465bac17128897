package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services' ApplicationMetadata: which receiver app runs, and where.
 */
public class ApplicationMetadata {
    private final String applicationId;
    private final String deviceName;

    public ApplicationMetadata(String applicationId, String deviceName) {
        this.applicationId = applicationId;
        this.deviceName = deviceName;
    }

    @Override
    public String toString() {
        return "ApplicationMetadata{" + applicationId + " on " + deviceName + "}";
    }
}
