package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services' CastMediaControlIntent: the media route category of the cast
 * devices that serve a receiver app.
 */
public final class CastMediaControlIntent {
    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
