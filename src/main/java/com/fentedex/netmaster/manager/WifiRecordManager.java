package com.fentedex.netmaster.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.fentedex.netmaster.dao.DaoManager;
import com.fentedex.netmaster.dao.WifiConfigurationBeanDao;

import java.util.List;

/**
 * Writes the Wi-Fi records table (DaoManager): connect state, password, safety result and speed, one
 * row per SSID. SSIDs are stored without quotes, whatever form the caller gives.
 */
public final class WifiRecordManager {
    private static WifiRecordManager instance;

    private final Context context;
    private final WifiManager wifiManager;

    private WifiRecordManager(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiRecordManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context, from a new application object, gets a fresh instance,
        // so the WifiManager and database it uses belong to the live context.
        if (instance == null || instance.context != app) {
            instance = new WifiRecordManager(app);
        }
        return instance;
    }

    /** Stores the last connect state and time of ssid and counts one more connection. */
    public synchronized void updateState(String ssid, int status) {
        // An empty key means there is no usable SSID, and nothing is written.
        String key = NetworkTypeUtil.convertValidString(ssid);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("last_connect_state", status);
        values.put("last_connect_time", System.currentTimeMillis());
        SQLiteDatabase db = update(key, values);
        // The increment is done in SQL so it builds on the stored count; it runs after update,
        // which has already created the row it targets.
        db.execSQL("UPDATE " + WifiConfigurationBeanDao.TABLENAME + " SET connect_times = connect_times + 1 WHERE ssid = ?",
                new Object[]{key});
    }

    /**
     * Stores the password of the network with that BSSID: its row when one has the BSSID, else the
     * row of the SSID that the scan results or the current connection give for it.
     */
    public synchronized void updatePassword(String bssid, String password) {
        if (TextUtils.isEmpty(bssid)) {
            return;
        }
        String ssid = null;
        // BSSIDs are compared ignoring case, so "AA:BB:..." and "aa:bb:..." find the same row.
        Cursor c = DaoManager.getDatabase(context).query(WifiConfigurationBeanDao.TABLENAME, new String[]{"ssid"},
                "bssid = ? COLLATE NOCASE", new String[]{bssid}, null, null, null);
        try {
            if (c.moveToFirst()) {
                ssid = c.getString(0);
            }
        } finally {
            c.close();
        }
        if (ssid == null) {
            List<ScanResult> results = wifiManager.getScanResults();
            // Stops at the first scan result with this BSSID; a null scan list skips the loop.
            for (int i = 0; results != null && i < results.size() && ssid == null; i++) {
                if (bssid.equalsIgnoreCase(results.get(i).BSSID)) {
                    ssid = results.get(i).SSID;
                }
            }
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // The current connection is checked only when neither the table nor the scan gave an SSID.
        if (ssid == null && info != null && bssid.equalsIgnoreCase(info.getBSSID())) {
            ssid = info.getSSID();
        }
        // SSIDs from the table, a scan or WifiInfo all pass through convertValidString, so they
        // reach the table in one key form.
        String key = NetworkTypeUtil.convertValidString(ssid);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        ContentValues values = new ContentValues();
        // The BSSID is stored as well, so the next call for it finds the row through the first
        // query.
        values.put("bssid", bssid);
        values.put("password", password);
        update(key, values);
    }

    /** Stores the safety result (0-5) and its time for the network connected now. */
    public synchronized void updateSafe(int result) {
        ContentValues values = new ContentValues();
        values.put("safe_test_result", result);
        values.put("safe_test_time", System.currentTimeMillis());
        updateConnected(values);
    }

    /** Stores a measured download speed (bytes per second) and its time for the network connected now. */
    public synchronized void updateSpeed(long bytesPerSecond) {
        ContentValues values = new ContentValues();
        values.put("history_speed", bytesPerSecond);
        values.put("history_speed_time", System.currentTimeMillis());
        updateConnected(values);
    }

    /** Sets values, and the BSSID, on the row of the network connected now; nothing when none is. */
    private void updateConnected(ContentValues values) {
        WifiInfo info = wifiManager.getConnectionInfo();
        // Without connection info the key stays empty and nothing is written; the BSSID is added
        // only when known, so a null never replaces a stored one.
        String key = info == null ? "" : NetworkTypeUtil.convertValidString(info.getSSID());
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (info.getBSSID() != null) {
            values.put("bssid", info.getBSSID());
        }
        update(key, values);
    }

    /** Creates the row of ssid when missing, then sets values on it. */
    private SQLiteDatabase update(String ssid, ContentValues values) {
        // Insert-or-ignore followed by update acts as an upsert that leaves other columns of an
        // existing row alone; an update on a missing row would change nothing, hence the insert
        // first. The database is returned so updateState can run its counter SQL on it.
        SQLiteDatabase db = DaoManager.getDatabase(context);
        ContentValues key = new ContentValues();
        key.put("ssid", ssid);
        db.insertWithOnConflict(WifiConfigurationBeanDao.TABLENAME, null, key, SQLiteDatabase.CONFLICT_IGNORE);
        db.update(WifiConfigurationBeanDao.TABLENAME, values, "ssid = ?", new String[]{ssid});
        return db;
    }
}
