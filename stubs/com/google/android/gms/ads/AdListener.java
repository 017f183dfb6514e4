/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: a replacement written for this project,
 * because the ad SDK can't be had here. Every method does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
