/*
 * Static helpers that share no state: one opens the promoted app or its store listing, one tells
 * user apps from system apps by their package flags, and one adds to a boost counter in the app's
 * main preferences file.
 */
package com.fentedex.netmaster.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import networkboost.booster.security.R;

public final class AppUtils {

    /**
     * Opens the promoted app (the package in the string setting home_promote_package): the app
     * itself when openIfInstalled and it is installed, else its store page (the store app, or the
     * Play web page without one). from is where the tap came from (1 the home page) and is not
     * used. Failures to start anything are ignored.
     */
    public static void switchPreomoteApp(Activity activity, int from, boolean openIfInstalled) {
        String pkg = activity.getString(R.string.home_promote_package);
        try {
            // A null launch intent means the package is not installed or has no launcher entry, so
            // the store page opens even when openIfInstalled is true.
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
            if (openIfInstalled && launch != null) {
                activity.startActivity(launch);
                return;
            }
            try {
                // The market scheme opens the store app; when no app handles it, the
                // ActivityNotFoundException sends the same id to the web page instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + pkg)));
            } catch (ActivityNotFoundException e) {
                // If the web page cannot open either, the outer catch ignores that too, so the
                // method never throws to its caller.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            }
        } catch (Exception e) {
            // Nothing could open it.
        }
    }

    /** True when the package is installed and is not a system app, or is an updated system app. */
    public static boolean isUserApp(String pkg, Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
            // A system app updated from the store has both flags and counts as a user app; an
            // unmodified system app has only FLAG_SYSTEM and does not.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    || (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Counts one more boost in the int preference "boost_frequency". */
    public static void countBoostFrequency(Context context) {
        // This is the same file PreferenceHelper uses, so the counter sits with the other
        // settings.
        SharedPreferences prefs = context.getSharedPreferences("com.powerwifi_pref", Context.MODE_PRIVATE);
        // A missing counter starts from 0, so the first boost stores 1.
        prefs.edit().putInt("boost_frequency", prefs.getInt("boost_frequency", 0) + 1).apply();
    }
}
