/*
 * Stand-in for the house-ad service's client: a replacement written for this project. The service
 * can't be reached here, so there is never an ad and the show reports do nothing.
 */
package com.fentedex.sdk.ads;

import android.content.Context;

public class LionAdManager {
    private static final LionAdManager INSTANCE = new LionAdManager();

    public static LionAdManager getInstance(Context context) {
        return INSTANCE;
    }

    /** Always null: no ad. */
    public LionAd getAd(String slot) {
        return null;
    }

    public void onAdShowBegin(String slot, String adId) {
    }

    public void onAdShowSuccess(String slot, LionAd ad) {
    }
}
