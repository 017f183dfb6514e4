/*
 * Loads one native ad and shows it. initAd must run first to pick the container. refreshAd then
 * builds a fresh AdLoader each call. When an ad loads, showAd swaps it into the container before
 * the slot's callback and the optional admobListener hear about it. Failures and opens reach the
 * same two receivers, callback first.
 */
package com.fentedex.netmaster.manager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdLoader;

import networkboost.booster.security.R;

/**
 * One native ad slot. The caller sets context, the layouts, the container, the callback and the
 * slot id (AdHelper.setAdId), then calls initAd() once and refreshAd() whenever an ad should be
 * asked for. Only AdMob is served here: every slot asks it unless a caller turns enabled or
 * admobEnabled off; facebookEnabled has no network to ask.
 */
public class AdManager {
    public Context context;
    public Activity activity;
    /**
     * refreshAd needs both enabled and admobEnabled to be true; facebookEnabled is not read in
     * this class.
     */
    public boolean enabled = true, facebookEnabled, admobEnabled = true;
    /** When false a loaded ad is put into the container without making the container visible. */
    public boolean autoShow = true;
    /**
     * showAd inflates only admobContentLayoutId.
     */
    public int facebookLayoutId, admobContentLayoutId, admobInstallLayoutId;
    /** The view holding the nativeAdContainer; used when adContainer is not set. */
    public View rootView;
    public View adContainer;
    /** Horizontal space (px, both sides together) around the ad inside the container. */
    public int adHorizontalPadding;
    public String adId;
    /** Gets the AdMob answers too. */
    public com.google.android.gms.ads.AdListener admobListener;
    private AdListener callback;
    /**
     * Resolved by initAd and cast to ViewGroup by showAd. It must therefore be a ViewGroup, and
     * initAd must have run before an ad loads.
     */
    private View container;

    public void setCallback(AdListener callback) {
        this.callback = callback;
    }

    /** Finds the container the ad goes into. */
    public void initAd() {
        // An explicitly set adContainer wins over a lookup in rootView. If both are null,
        // container stays null.
        container = adContainer;
        if (container == null && rootView != null) {
            container = rootView.findViewById(R.id.nativeAdContainer);
        }
    }

    /** Asks AdMob for an ad when enabled; the answer goes to the callback and admobListener. */
    public void refreshAd() {
        if (!enabled || !admobEnabled) {
            return;
        }
        // Every call starts a new load without cancelling an earlier one, so two quick calls can
        // each replace the shown ad. callback is used without a null check, so setCallback must
        // come first.
        new AdLoader(context, adId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad is placed before the callbacks run, so they see it already in the
                // container.
                showAd();
                callback.onAdmobLoaded();
                if (admobListener != null) {
                    admobListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                callback.onAdmobFailed(errorCode);
                if (admobListener != null) {
                    admobListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                callback.onAdmobOpened();
                if (admobListener != null) {
                    admobListener.onAdOpened();
                }
            }
        }).loadAd();
    }

    private void showAd() {
        ViewGroup group = (ViewGroup) container;
        // Passing group with attachToRoot false gives the view the container's layout params
        // without attaching it, so its margins can be adjusted first.
        View ad = LayoutInflater.from(group.getContext()).inflate(admobContentLayoutId, group, false);
        if (ad.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ad.getLayoutParams();
            // The padding is split between both sides. Example: 30 adds 15 to each margin; 31 also
            // adds 15 each, losing one pixel to integer division.
            lp.leftMargin += adHorizontalPadding / 2;
            lp.rightMargin += adHorizontalPadding / 2;
        }
        // Clearing first makes a refresh replace the previous ad instead of stacking a second one.
        group.removeAllViews();
        group.addView(ad);
        if (autoShow) {
            group.setVisibility(View.VISIBLE);
        }
    }

    /** True when the Facebook app is installed. */
    public static boolean hasFBApp(Context context) {
        try {
            // Looks the package up by name. If it isn't installed, NameNotFoundException leads to
            // false.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The answers of one slot; those with empty bodies are optional. */
    public static abstract class AdListener {
        /**
         * Of these methods, this class itself calls only onAdmobLoaded, onAdmobFailed and
         * onAdmobOpened.
         */
        public abstract void onAdmobLoaded();

        public abstract void onAdmobFailed(int errorCode);

        public abstract void onFbLoaded();

        public void onFbFailed(int errorCode) {
        }

        public void onFbInflate(int type) {
        }

        public void onAdmobOpened() {
        }

        public void onFbClicked() {
        }
    }
}
