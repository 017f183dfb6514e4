/*
 * Converts dp to whole pixels at the system density, rounding to nearest: 10 dp at density 2.625
 * gives 26.25 + 0.5 = 26.75, truncated to 26.
 */
package com.fentedex.netmaster.manager;

import android.content.res.Resources;

public class DensityUtil {

    /** Converts dp to whole pixels at the screen's density. */
    public static int dp2Px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
