/*
 * Sorts a GSM signal strength into a number of bars.
 */
package com.fentedex.netmaster.utils;

public final class SignalUtil {

    /**
     * Maps a GSM signal strength in asu (0-31, 99 unknown) to 0..levels: 0 for 99 or up to 2,
     * levels from 12 on, and 1..levels-1 evenly between.
     */
    public static int getSignalLevel(int strength, int levels) {
        if (strength == 99 || strength <= 2) {
            return 0;
        }
        if (strength >= 12) {
            return levels;
        }
        // With levels 4, strength 7 gives 1 + 4 × 3 / 9 = 2, and strength 11 gives 3.
        return 1 + (strength - 3) * (levels - 1) / 9;
    }
}
