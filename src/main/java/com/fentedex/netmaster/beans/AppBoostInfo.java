/*
 * Holds one entry of the boost list in public fields, plus static values that every entry shares
 * and that describe the whole list being shown.
 */
package com.fentedex.netmaster.beans;

import android.graphics.drawable.Drawable;

/** A running app offered for a boost: its received bytes (size) and TCP connection counts. */
public class AppBoostInfo {
    /** What the shown list holds: 1 used today, 2 since restart, 3 running apps, 4 apps pushed with connections. */
    public static int category;
    public static long totalRxBytes;
    /** The largest size in the list last formatted by BoostHelper.formatList; getRate() is relative to it. */
    public static long maxSize;

    /**
     * Public and mutable; the code that builds the list reads and sets these fields directly.
     */
    public boolean selected;
    public String packageName;
    public String label;
    public Drawable icon;
    public long size;
    private int tcpEstablishedCount;
    private int tcpListenCount;

    /** This app's size as a share 0-100 of maxSize (0 when maxSize is 0). */
    public int getRate() {
        if (maxSize <= 0 || size <= 0) {
            return 0;
        }
        // Scaled against maxSize and capped at 100: size 30 with maxSize 120 gives 3000 / 120 =
        // 25, and any size above maxSize shows 100.
        return (int) Math.min(100, size * 100 / maxSize);
    }

    public int getTcpEstablishedCount() {
        return tcpEstablishedCount;
    }

    public void setTcpEstablishedCount(int count) {
        tcpEstablishedCount = count;
    }

    public int getTcpListenCount() {
        return tcpListenCount;
    }

    public void setTcpListenCount(int count) {
        tcpListenCount = count;
    }
}
