/*
 * Builds the intents that open the app's screens and starts them from the given activity. Each
 * method puts the extras its target reads, under the keys that screen looks up, so a key renamed
 * here must be renamed there as well. Most calls start the screen at once; getFirewallIntent only
 * returns the intent for the caller to start.
 */
package com.fentedex.netmaster.activity;

import android.app.Activity;
import android.content.Intent;

import com.fentedex.netmaster.beans.BlockedAppsBean;

/**
 * Opens the app's screens. The extras named here are read by the screens they open.
 */
public class ActivityNavigator {

    /** Opens the main screen on a tab: 2 the Wi-Fi tab, anything else the home page. */
    public static void toMain(Activity activity, int tab) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("tab", tab);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the stack: the screens above
        // it close, and the new tab arrives through onNewIntent instead of a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public static void toAppIgnoreList(Activity activity, int requestCode) {
        // requestCode comes back to the caller's onActivityResult when the ignore list closes.
        activity.startActivityForResult(new Intent(activity, AppIgnoreListActivity.class), requestCode);
    }

    public static void toCleanHistory(Activity activity) {
        activity.startActivity(new Intent(activity, CleanHistoryActivity.class));
    }

    /**
     * Opens the check screen. check: 0 all checks, 1 speed test, 2 security, 3 single improve,
     * 4 signal. The screen needs neither where it was opened from nor the wifi flag.
     */
    public static void toCheckAll(Activity activity, int from, int check, boolean wifi) {
        toCheckAll(activity, from, check);
    }

    public static void toCheckAll(Activity activity, int from, int check) {
        // Only "check" travels; the check screen treats a missing value as 0, all checks.
        activity.startActivity(new Intent(activity, CheckAllActivity.class).putExtra("check", check));
    }

    /** The signal check. */
    public static void toCheckAll(Activity activity, int from) {
        toCheckAll(activity, from, 4);
    }

    public static void toSpeedBoost(Activity activity, boolean fromToolbar) {
        Intent intent = new Intent(activity, SpeedBoostActivity.class);
        // "enter_tools_bar" is the key BaseActivity.isEnterToolsbar reads.
        intent.putExtra("enter_tools_bar", fromToolbar);
        activity.startActivity(intent);
    }

    public static void toPortableHotspot(Activity activity) {
        activity.startActivity(new Intent(activity, PortableHotspotActivity.class));
    }

    public static void toDevices(Activity activity) {
        activity.startActivity(new Intent(activity, DevicesActivity.class));
    }

    public static void toDataUsageReport(Activity activity) {
        activity.startActivity(new Intent(activity, DataUsageReportActivity.class));
    }

    public static void toNetworkSpeed(Activity activity) {
        activity.startActivity(new Intent(activity, NetworkSpeedActivity.class));
    }

    /** resultType: 1 nothing needed a boost, 3 a boost was done. The result screen does not use fromPush. */
    public static void toSaveResultSpeedBoost(Activity activity, boolean fromPush, int resultType, long savedBytes,
                                              boolean enterToolsBar, int cleanedCount, int connectionCount) {
        Intent intent = new Intent(activity, SaveResultActivity.class);
        intent.putExtra("resultType", resultType);
        intent.putExtra("savedBytes", savedBytes);
        // Forwarded so the result screen's back can return to the main screen when the boost came
        // from the tool bar.
        intent.putExtra("enter_tools_bar", enterToolsBar);
        intent.putExtra("cleanedCount", cleanedCount);
        intent.putExtra("connectionCount", connectionCount);
        activity.startActivity(intent);
    }

    public static Intent getFirewallIntent(Activity activity, BlockedAppsBean bean, boolean fromLock) {
        Intent intent = new Intent(activity, FirewallActivity.class);
        // The bean travels as a Serializable extra; FirewallActivity reads it back with
        // getSerializableExtra under the same key.
        intent.putExtra("blockedApps", bean);
        intent.putExtra("fromLock", fromLock);
        return intent;
    }
}
