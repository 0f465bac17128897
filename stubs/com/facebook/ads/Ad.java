package com.facebook.ads;

/**
 * Stand-in for the ad network SDK's Ad: any ad that a listener hears about.
 */
public interface Ad {
}
