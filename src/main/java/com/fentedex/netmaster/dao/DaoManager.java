/*
 * Opens the Wi-Fi records database lazily through one shared SQLiteOpenHelper and maps its rows to
 * WifiConfigInfo objects. getDatabase is the only way in: it builds the helper on first use, and
 * onCreate creates the table the first time the file is opened. queryWifiConfigurationBean turns a
 * WifiConfigurationQuery into a selection, reads every column of each matching row and closes the
 * cursor before it returns.
 */
package com.fentedex.netmaster.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentedex.netmaster.domain.WifiConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the Wi-Fi records database: one table, one row per SSID (stored without quotes).
 * WifiRecordManager writes it; the home page and the Wi-Fi tab read it here.
 */
public final class DaoManager {
    private static final String DB_NAME = "wifi_records.db";
    private static final int DB_VERSION = 1;

    /**
     * The application context the current helper was built for, compared by identity, so a
     * different application context gets a new helper.
     */
    private static Context helperContext;
    private static SQLiteOpenHelper helper;

    private DaoManager() {
    }

    /** The open database of the application that context belongs to (the previous application's is closed). */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        // The application context keeps the helper from holding an activity and lets calls from
        // different activities share one helper.
        Context app = context.getApplicationContext();
        // The method is synchronized on the class, so two concurrent first calls can't each build
        // a helper and leave one of them unclosed.
        if (helper == null || helperContext != app) {
            if (helper != null) {
                helper.close();
            }
            helperContext = app;
            helper = new SQLiteOpenHelper(app, DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // ssid is the primary key, so SQLite rejects a second row with the same SSID;
                    // the nullable columns are the ones read back as null below.
                    db.execSQL("CREATE TABLE " + WifiConfigurationBeanDao.TABLENAME + " ("
                            + "ssid TEXT PRIMARY KEY NOT NULL, bssid TEXT, password TEXT,"
                            + " safe_test_result INTEGER NOT NULL DEFAULT 0, safe_test_time INTEGER NOT NULL DEFAULT 0,"
                            + " history_speed INTEGER, history_speed_time INTEGER NOT NULL DEFAULT 0,"
                            + " is_common_wifi INTEGER NOT NULL DEFAULT 0, last_connect_state INTEGER,"
                            + " last_encryption_mode INTEGER, last_connect_time INTEGER NOT NULL DEFAULT 0,"
                            + " connect_times INTEGER NOT NULL DEFAULT 0, longitude REAL NOT NULL DEFAULT 0,"
                            + " latitude REAL NOT NULL DEFAULT 0)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // A writable open runs onCreate on a new file. The helper returns the same open instance
        // on later calls, so a caller that closes it closes it for everyone.
        return helper.getWritableDatabase();
    }

    /** The rows matching every condition of query; all rows when query is null or has none. */
    public static List<WifiConfigInfo> queryWifiConfigurationBean(Context context, WifiConfigurationQuery query) {
        List<WifiConfigInfo> list = new ArrayList<WifiConfigInfo>();
        Cursor c = getDatabase(context).query(WifiConfigurationBeanDao.TABLENAME, null,
                query == null ? null : query.getSelection(), query == null ? null : query.getSelectionArgs(),
                null, null, null);
        // The cursor is closed in finally, so when getColumnIndexOrThrow throws for a missing
        // column the cursor isn't left open.
        try {
            while (c.moveToNext()) {
                WifiConfigInfo info = new WifiConfigInfo();
                info.setSsid(c.getString(c.getColumnIndexOrThrow("ssid")));
                info.setBssid(c.getString(c.getColumnIndexOrThrow("bssid")));
                info.setPassWord(c.getString(c.getColumnIndexOrThrow("password")));
                info.setSafeTestResult(c.getInt(c.getColumnIndexOrThrow("safe_test_result")));
                info.setSafeTestTime(c.getLong(c.getColumnIndexOrThrow("safe_test_time")));
                int speed = c.getColumnIndexOrThrow("history_speed");
                // isNull is checked first so a missing speed stays null instead of being read as
                // 0.
                info.setHistorySpeed(c.isNull(speed) ? null : Long.valueOf(c.getLong(speed)));
                info.setHistorySpeedTime(c.getLong(c.getColumnIndexOrThrow("history_speed_time")));
                // Stored as 0 or 1; any non-zero value reads as true.
                info.setIsCommonWifi(c.getInt(c.getColumnIndexOrThrow("is_common_wifi")) != 0);
                info.setLastConnectState(nullableInt(c, "last_connect_state"));
                info.setLastEncryptionMode(nullableInt(c, "last_encryption_mode"));
                info.setLastConnectTime(c.getLong(c.getColumnIndexOrThrow("last_connect_time")));
                info.setConnectTimes(c.getInt(c.getColumnIndexOrThrow("connect_times")));
                info.setLongitude(c.getDouble(c.getColumnIndexOrThrow("longitude")));
                info.setLatitude(c.getDouble(c.getColumnIndexOrThrow("latitude")));
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static Integer nullableInt(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : Integer.valueOf(c.getInt(i));
    }
}
