/*
 * Measures how much traffic the blocked apps used between two calls. Each call compares current
 * uid counters with a per-package snapshot and then rewrites that snapshot. The blocked apps come
 * from BlockStatsManager.
 */
package com.fentedex.netmaster.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.fentedex.netmaster.utils.FileSizeUtils;

import java.util.Map;

/**
 * The traffic of the blocked apps between two locks. The per-package totals of the last call are
 * kept in the SharedPreferences file "lock_data_flow".
 */
public class LockDataFlowManager {

    /**
     * Reads the counters as the other screens do (TrafficStats unless the "support" setting is off).
     * [0] is a Long: the bytes the blocked apps' uids used since the previous call (a package seen
     * for the first time counts 0, a counter that went back counts 0).
     */
    public static synchronized Object[] getLastLockDataFlow(BlockStatsManager blockManager, Activity activity) {
        Context context = activity.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("lock_data_flow", Context.MODE_PRIVATE);
        Map<String, Integer> blocked = blockManager.getBlockAppAndCount();
        // The snapshot is cleared and rebuilt, so it holds only packages that are blocked and
        // installed now. A package that drops out and comes back counts 0 on its return.
        SharedPreferences.Editor editor = prefs.edit().clear();
        long total = 0;
        if (blocked != null) {
            boolean support = new PreferenceHelper(context).getBoolean("support", true);
            PackageManager pm = context.getPackageManager();
            for (String pkg : blocked.keySet()) {
                int uid;
                try {
                    uid = pm.getApplicationInfo(pkg, 0).uid;
                } catch (PackageManager.NameNotFoundException e) {
                    // An uninstalled package is skipped and, after the clear, also loses its
                    // snapshot entry.
                    continue;
                }
                long now = FileSizeUtils.getRxBytesManual(uid, support) + FileSizeUtils.getTxBytesManual(uid, support);
                // -1 marks a package with no earlier reading.
                long last = prefs.getLong(pkg, -1);
                // Example: last 1000 and now 1500 adds 500. If now is 800 (the counter fell back),
                // nothing is added, but 800 becomes the new snapshot.
                if (last >= 0 && now > last) {
                    total += now - last;
                }
                editor.putLong(pkg, now);
            }
        }
        // Also applied when nothing is blocked, which leaves the snapshot empty.
        editor.apply();
        return new Object[]{Long.valueOf(total)};
    }
}
