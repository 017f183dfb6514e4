/*
 * Keeps a per-package block counter in one SharedPreferences file, shared through a single
 * instance bound to the application context. addBlockCount raises the counters.
 * getBlockAppAndCount reads them all back, and LockDataFlowManager uses those keys as its list of
 * blocked apps.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How often each app's network use was blocked while protection was on: the SharedPreferences
 * file "block_stats", one int per package name.
 */
public class BlockStatsManager {
    private static BlockStatsManager instance;
    private final Context context;

    private BlockStatsManager(Context context) {
        this.context = context;
    }

    /** One instance per application context. */
    public static synchronized BlockStatsManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A call with a different application context replaces the instance, so the stored context
        // always matches the latest caller's application.
        if (instance == null || instance.context != app) {
            instance = new BlockStatsManager(app);
        }
        return instance;
    }

    /** Package name → blocked count; null when nothing was blocked. */
    public Map<String, Integer> getBlockAppAndCount() {
        Map<String, Integer> result = new HashMap<String, Integer>();
        SharedPreferences prefs = context.getSharedPreferences("block_stats", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Values that aren't ints are skipped.
            if (entry.getValue() instanceof Integer) {
                result.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
        // null instead of an empty map, so callers must null-check; LockDataFlowManager does.
        return result.isEmpty() ? null : result;
    }

    /** Counts one more block for each package. */
    public void addBlockCount(List<String> pkgNames) {
        SharedPreferences prefs = context.getSharedPreferences("block_stats", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String pkg : pkgNames) {
            // The count is read from the stored file, not from the pending edit. A package listed
            // twice is therefore counted once: stored 4 with [a, a] writes 5 twice.
            editor.putInt(pkg, prefs.getInt(pkg, 0) + 1);
        }
        // apply writes asynchronously; the in-memory preferences already hold the new counts.
        editor.apply();
    }
}
