/*
 * Detects MIUI and checks or opens its pop-up window permission. The checks reach hidden platform
 * APIs by reflection and turn any failure into a fixed answer, so they never throw.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * MIUI detection and its pop-up window permission.
 */
public final class MiuiUtils {

    /** AppOpsManager's hidden OP_SYSTEM_ALERT_WINDOW. */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    public static boolean isMiui() {
        try {
            // SystemProperties is hidden from the SDK, so it is reached by reflection; a missing
            // or empty property, or any failure, means not MIUI.
            Object name = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                    .invoke(null, "ro.miui.ui.version.name");
            return !TextUtils.isEmpty((String) name);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Whether the pop-up window op is allowed for this app; true when it cannot be checked. */
    public static boolean isMiuiPopupAllowed(Context context) {
        // AppOpsManager exists only from API 19, so older versions are reported as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        try {
            Object ops = context.getSystemService(Context.APP_OPS_SERVICE);
            // The overload of checkOpNoThrow that takes an int op is hidden, so it is called by
            // reflection. Only MODE_ALLOWED counts as allowed, and a null service or a missing
            // method lands in the catch and returns true.
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(ops, OP_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
            return (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable e) {
            return true;
        }
    }

    /** Opens MIUI's permission editor for this app, else the app details settings screen. */
    public static void openAppPremissionActivity(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            // When no activity handles the MIUI action, startActivity throws and the standard app
            // details screen is tried instead.
            activity.startActivity(new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg));
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)));
            } catch (Exception e2) {
                // no settings screen to open
            }
        }
    }
}
