package com.google.android.gms.cast;

/**
 * Stand-in for Google Play services' CastMediaControlIntent: the media route category of the cast
 * devices that serve a receiver app.
 */
public final class CastMediaControlIntent {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
