/*
 * Stand-in for the Google Mobile Ads SDK's ad loader: a replacement written for this project.
 * There is no ad network here, so every request is answered with no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AdLoader {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final AdListener listener;

    /**
     * Context and unit id go unused here; the SDK's loader requests ads for that unit.
     */
    public AdLoader(Context context, String adUnitId, AdListener listener) {
        this.listener = listener;
    }

    /** Posts onAdFailedToLoad(ERROR_CODE_NO_FILL) to the main looper. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
