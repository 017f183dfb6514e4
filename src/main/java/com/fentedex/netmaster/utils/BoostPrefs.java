/*
 * Reads and writes boost counters and prompt flags in one private preferences file. Every accessor
 * fetches that file by name, and every setter uses apply(), so later reads see the new value at
 * once while the disk write runs in the background.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Boost counters and the boost prompt's settings, in the shared preferences file "boost_prefs".
 */
public final class BoostPrefs {
    private static final String FILE = "boost_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Reads 0 until first set; counters here are only replaced whole, never incremented.
     */
    public static int getCleanTimes(Context context) {
        return prefs(context).getInt("clean_times", 0);
    }

    public static void setCleanTimes(Context context, int times) {
        prefs(context).edit().putInt("clean_times", times).apply();
    }

    /**
     * Nothing in this class resets the count when the day changes; a caller has to store 0 for
     * that.
     */
    public static int getTodayBoostTimes(Context context) {
        return prefs(context).getInt("today_boost_times", 0);
    }

    public static void setTodayBoostTimes(Context context, int times) {
        prefs(context).edit().putInt("today_boost_times", times).apply();
    }

    /**
     * Reads 0 when no boost time has been stored.
     */
    public static long getLastBoostTime(Context context) {
        return prefs(context).getLong("last_boost_time", 0);
    }

    public static void setLastBoostTime(Context context, long time) {
        prefs(context).edit().putLong("last_boost_time", time).apply();
    }

    /** Whether the boost prompt may be shown; true until turned off. */
    public static boolean getIsAgreeShowDialog(Context context) {
        return prefs(context).getBoolean("agree_show_dialog", true);
    }

    /** True when this month's mobile data has passed the plan. */
    public static boolean isOverData(Context context) {
        return prefs(context).getBoolean("over_data", false);
    }

    public static void setOverData(Context context, boolean over) {
        prefs(context).edit().putBoolean("over_data", over).apply();
    }
}
