/*
 * Makes an activity's status bar translucent.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public class StatusBarUtils {

    /** Lets the content draw under a translucent status bar (API 19 and up). */
    public static void translucentStatusBar(Activity activity) {
        // FLAG_TRANSLUCENT_STATUS was added in API 19, so older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
