package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the ad network SDK's start-up call: there is no ad network here to set up.
 */
public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /**
     * An empty body in this stub; the real call starts the SDK.
     */
    public static void initialize(Context context) {
    }
}
