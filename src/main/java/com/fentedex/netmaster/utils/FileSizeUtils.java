/*
 * Turns byte counts into localized size text and reads per-uid traffic counters. formatFileSize
 * lets formatFileSizeValueSuffix pick the unit and round the number, then joins number and unit
 * through a string resource. The byte readers either ask TrafficStats or fall back to readCounter
 * on files under uidStatDir.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.FileReader;

import networkboost.booster.security.R;

/** Byte sizes as text (B, KB, MB, GB in steps of 1024) and the per-uid traffic counters. */
public class FileSizeUtils {
    /** Folder of the kernel's per-uid TCP counters, used when TrafficStats is not supported. */
    static String uidStatDir = "/proc/uid_stat/";

    /** The size with its unit, e.g. "1.5 KB" or "512 B"; a negative size reads as 0. */
    public static String formatFileSize(Context context, long size) {
        // Negative sizes are clamped first, so the null result of formatFileSizeValueSuffix never
        // reaches parts here.
        String[] parts = formatFileSizeValueSuffix(context, Math.max(size, 0), true);
        return context.getString(R.string.fileSizeSuffix, parts[0], parts[1]);
    }

    /** Like formatFileSize(Context, long), but zeroText for a size of 0 (or below). */
    public static String formatFileSize(Context context, long size, String zeroText) {
        return size <= 0 ? zeroText : formatFileSize(context, size);
    }

    /**
     * {value, unit}, e.g. {"1.5", "KB"}: bytes as a whole number, larger units with one decimal
     * (every caller passes decimal true). Null for a negative size.
     */
    public static String[] formatFileSizeValueSuffix(Context context, long size, boolean decimal) {
        if (size < 0) {
            return null;
        }
        int[] units = {R.string.byteShort, R.string.kilobyteShort, R.string.megabyteShort, R.string.gigabyteShort};
        double value = size;
        // Example: 1536 bytes divides once, to 1.5 KB; 1048525 bytes gives 1023.95 KB, which moves
        // on to 1.0 MB. Division stops at GB, so any larger size stays in GB.
        int unit = 0;
        // a value that would show as 1024.0 (e.g. 1023.97 KB) moves up a unit
        while (value >= 1023.95 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Bytes print with no decimals and other units with one, using the digits and decimal
        // separator of the app's locale.
        String number = String.format(LayoutUtils.getLocale(context), unit == 0 ? "%.0f" : "%.1f", value);
        return new String[]{number, context.getString(units[unit])};
    }

    /** Bytes received by uid: from TrafficStats when support is true, else from /proc/uid_stat. */
    public static long getRxBytesManual(int uid, boolean support) {
        // TrafficStats reports -1 when the counter is unavailable, and Math.max turns that into 0.
        return support ? Math.max(TrafficStats.getUidRxBytes(uid), 0) : readCounter(uid, "tcp_rcv");
    }

    /** Bytes sent by uid: from TrafficStats when support is true, else from /proc/uid_stat. */
    public static long getTxBytesManual(int uid, boolean support) {
        return support ? Math.max(TrafficStats.getUidTxBytes(uid), 0) : readCounter(uid, "tcp_snd");
    }

    /** The number in uidStatDir/uid/name, 0 when it cannot be read. */
    private static long readCounter(int uid, String name) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(uidStatDir + uid + "/" + name));
            // A missing file, an empty file (readLine gives null) or text that is not a number all
            // end in the catch and give 0; the reader is closed in every case.
            return Long.parseLong(reader.readLine().trim());
        } catch (Exception e) {
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
