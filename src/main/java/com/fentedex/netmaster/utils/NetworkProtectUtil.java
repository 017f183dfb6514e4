/*
 * Keeps the network protection switch in its own preferences file. It also reports whether usage
 * access is granted and whether the system has a screen to grant it. The switch stays off until
 * set, and setNetworkProtectStatus writes it with apply().
 */
package com.fentedex.netmaster.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/**
 * The network protection switch and the usage-access state it depends on.
 */
public final class NetworkProtectUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("network_protect", Context.MODE_PRIVATE);
    }

    public static boolean isNetworkProtectEnabled(Context context) {
        return prefs(context).getBoolean("protect_enabled", false);
    }

    public static void setNetworkProtectStatus(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("protect_enabled", enabled).apply();
    }

    /** Whether this app may read usage stats (always true before Lollipop). */
    public static boolean isUsageStatsPermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; MODE_DEFAULT, MODE_IGNORED or a missing AppOpsManager all read
        // as not granted.
        return ops != null && ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Whether some activity handles the usage-access settings screen (false before Lollipop). */
    public static boolean hasUsageAccessSetting(Context context) {
        // Some builds have no activity for the usage-access intent, so this check lets a caller
        // avoid starting an intent that nothing can receive.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !context.getPackageManager().queryIntentActivities(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0).isEmpty();
    }
}
