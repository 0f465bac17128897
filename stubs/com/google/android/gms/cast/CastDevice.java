package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Stand-in for Google Play services' CastDevice: a cast device found on the network, carried in a
 * media route's extras. The device itself is castdevice.StandInCastDevice.
 */
public class CastDevice implements Serializable {
    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    public static CastDevice getFromBundle(Bundle extras) {
        return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    /**
     * Stored as Serializable in this stub; the real CastDevice is Parcelable.
     */
    public void putInBundle(Bundle bundle) {
        bundle.putSerializable(EXTRA_CAST_DEVICE, this);
    }
}
