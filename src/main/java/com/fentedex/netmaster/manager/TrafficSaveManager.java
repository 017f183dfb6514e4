/*
 * Keeps one running total of bytes saved, tagged with the day it belongs to. A read made under an
 * older day tag gives 0, and the next save overwrites both the tag and the total, so the daily
 * restart needs no timer. Both public methods are synchronized on the class, so the read, add and
 * write in saveTraffic cannot interleave with another call.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.fentedex.netmaster.ApplicationEx;

import java.util.Calendar;

/**
 * Today's traffic saved by blocking, in the SharedPreferences file "traffic_save"; the total
 * restarts when the day changes.
 */
public class TrafficSaveManager {

    private static SharedPreferences prefs() {
        return ApplicationEx.getInstance().getSharedPreferences("traffic_save", Context.MODE_PRIVATE);
    }

    private static int today() {
        return dayOf(Calendar.getInstance());
    }

    /** The day as yyyyMMdd. */
    public static int dayOf(Calendar c) {
        // Calendar.MONTH counts from 0, hence the +1; MONTH 2 with DAY_OF_MONTH 5 adds 3*100 + 5 =
        // 305 to year*10000.
        return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    public static synchronized long getTodayTrafficSave() {
        SharedPreferences p = prefs();
        return p.getInt("day", 0) == today() ? p.getLong("total", 0) : 0;
    }

    /** Adds flow bytes to today's total and returns the new total; blockCount is not kept. */
    public static synchronized long saveTraffic(long flow, int blockCount) {
        // Negative flow is clamped to 0 so the total never shrinks; on a new day
        // getTodayTrafficSave returns 0, so the first save of that day starts from flow alone.
        long total = getTodayTrafficSave() + Math.max(flow, 0);
        prefs().edit().putInt("day", today()).putLong("total", total).apply();
        return total;
    }
}
