package com.facebook.ads;

/**
 * Stand-in for the ad network SDK's AdSize: a banner's height in dp.
 */
public final class AdSize {
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
