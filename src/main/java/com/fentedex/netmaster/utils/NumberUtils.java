/*
 * Formats numbers, speeds and signal percents for display and works out the boost gain percent.
 * Both formatNumber overloads use the same settings, built fresh on each call by format().
 * formatSpeed uses the default locale rather than the app's.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public final class NumberUtils {

    /** The number in the digits of the app's locale, without grouping. */
    public static String formatNumber(Context context, int number) {
        return format(context).format(number);
    }

    /** Like formatNumber(Context, int), with up to two decimals: 0f gives "0", 1.5f "1.5". */
    public static String formatNumber(Context context, float number) {
        return format(context).format(number);
    }

    private static NumberFormat format(Context context) {
        // A new instance is built on each call because NumberFormat is not safe to share between
        // threads. Without grouping, 12345 reads "12345", and the two fraction digits turn 1.234f
        // into "1.23".
        NumberFormat nf = NumberFormat.getNumberInstance(LayoutUtils.getLocale(context));
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(2);
        return nf;
    }

    /**
     * The percent of speed a boost of that many bytes gains: it grows with the bytes and levels
     * off at 80 (50 MiB gives 51, 200 MiB 79).
     */
    public static int computeSpeedimprove(long bytes) {
        // A negative byte count counts as 0. Example: 100 MiB gives 80 × (1 − e^-2) ≈ 69.2, which
        // rounds to 69.
        double mib = Math.max(0, bytes) / (1024.0 * 1024.0);
        return (int) Math.round(80 * (1 - Math.exp(-mib / 50)));
    }

    /**
     * The signal percent 0-100 of the rssi (-100 dBm and below 0, -55 and above 100), plus
     * PercentLevelCalculator.percentLevelImprove for a BSSID that a single improve was run on.
     */
    public static int levelPercentAndSingleImprove(Context context, int rssi, String bssid) {
        // The percent is linear between the bounds and uses integer division: -70 dBm gives 30 ×
        // 100 / 45 = 66.
        int percent = rssi <= -100 ? 0 : rssi >= -55 ? 100 : (rssi + 100) * 100 / 45;
        Set<String> improved = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE)
                .getStringSet("single_improve_bssids", Collections.<String>emptySet());
        // A null BSSID never gets the bonus, and the sum is capped at 100.
        if (bssid != null && improved.contains(bssid)) {
            percent = Math.min(100, percent + PercentLevelCalculator.percentLevelImprove(percent));
        }
        return percent;
    }

    /** A speed such as "512 B/s", "3.4 KB/s" or "1.2 MB/s". */
    public static String formatSpeed(long bytesPerSecond) {
        // Below 1024 the raw count is shown; 1536 gives "1.5 KB/s" and 1048576 gives "1.0 MB/s".
        if (bytesPerSecond < 1024) {
            return String.format(Locale.getDefault(), "%d B/s", bytesPerSecond);
        }
        if (bytesPerSecond < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB/s", bytesPerSecond / 1024.0);
        }
        return String.format(Locale.getDefault(), "%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0));
    }

    /** True when the time falls on today's date (local time). */
    public static boolean thisTimeIsToday(long millis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        // Compares year and day of year in the default time zone, and both must match.
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }
}
