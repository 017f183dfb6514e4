/*
 * Date helpers based on the device clock and the default time zone.
 */
package com.fentedex.netmaster.utils;

import java.util.Calendar;

public final class DateUtil {
    public static final long DAY = 24L * 60 * 60 * 1000;

    /** Whole days from installTime until now; 0 for a time in the future. */
    public static int getDistanceInstallTime(long installTime) {
        // Integer division drops the remainder, so an install 36 hours ago gives 1 day; a future
        // time gives a negative count, which is clamped to 0.
        long days = (System.currentTimeMillis() - installTime) / DAY;
        return days > 0 ? (int) days : 0;
    }

    public static boolean isSaturday() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
    }
}
