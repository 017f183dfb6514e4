/*
 * Stores one dismissed flag in a shared preferences file. isShowModBoost reads it fresh on every
 * call. tryDismissRedpointModBoost sets it once and posts a hide event for the boost red point to
 * the default EventBus.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentedex.netmaster.eventbus.message.EventRedPointChange;

import de.greenrobot.event.EventBus;

/**
 * The red point on the home page's boost icon: shown until the speed boost screen is opened once.
 */
public final class ModBoostManager {
    /** The red-point type of the boost icon in EventRedPointChange. */
    public static final int REDPOINT_BOOST = 1001;
    private static final String KEY = "mod_boost_redpoint_dismissed";
    private final SharedPreferences prefs;

    private ModBoostManager(Context context) {
        prefs = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
    }

    /** A light handle on the stored state; nothing is cached between calls. */
    public static ModBoostManager getInstance(Context context) {
        // A new object per call is harmless: all instances read and write the same preferences
        // file.
        return new ModBoostManager(context);
    }

    public boolean isShowModBoost() {
        return !prefs.getBoolean(KEY, false);
    }

    /** Hides the red point for good; the first call also tells the home page. */
    public void tryDismissRedpointModBoost() {
        // Once dismissed, later calls neither write nor post.
        if (isShowModBoost()) {
            prefs.edit().putBoolean(KEY, true).apply();
            // Posted after the write, so subscribers that call isShowModBoost already get false.
            EventBus.getDefault().post(new EventRedPointChange(REDPOINT_BOOST, false));
        }
    }
}
