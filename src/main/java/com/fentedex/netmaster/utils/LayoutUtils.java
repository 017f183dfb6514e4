/*
 * Reads the layout direction and the locale from the current resource configuration.
 */
package com.fentedex.netmaster.utils;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.util.Locale;

public class LayoutUtils {

    /** True for a right-to-left layout direction. */
    public static boolean isLayoutReverse(Context context) {
        // The version check comes first because getLayoutDirection exists only from API 17; older
        // devices always get false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** The locale of the app's resources. */
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
