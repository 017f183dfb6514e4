/*
 * Owns one SQLiteOpenHelper for netmaster.db and hands its writable database to the DAOs of this
 * package through db(). The instance is tied to the Context returned by
 * ApplicationEx.getInstance(). Whenever that changes, the old helper is closed and a new manager
 * is built, so DAOs always reach the database through the current application. createItemDao maps
 * an int type to a DAO object.
 */
package com.fentedex.netmaster.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentedex.netmaster.ApplicationEx;

/**
 * Holds the app's database "netmaster.db": the ignore list (table ignore_app) shared by the
 * network speed and speed boost screens, and the boost history (table history).
 */
public class DatabaseManager {
    /** The dao type of the boost history (HistoryDao). */
    public static final int TYPE_HISTORY = 3;
    static final String TABLE_IGNORE = "ignore_app";
    static final String TABLE_HISTORY = "history";

    private static DatabaseManager instance;
    private final Context context;
    private final SQLiteOpenHelper helper;

    private DatabaseManager(Context context) {
        this.context = context;
        // onCreate runs only when the file does not exist yet; the column names created here are
        // the ones HistoryDao and IgnoreAppDao read and write by name.
        helper = new SQLiteOpenHelper(context, "netmaster.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE_IGNORE + " (package TEXT NOT NULL PRIMARY KEY)");
                db.execSQL("CREATE TABLE " + TABLE_HISTORY + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " type INTEGER, description TEXT, timestamp INTEGER, packages TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** The manager of the running application (a new one when the application changed). */
    public static synchronized DatabaseManager getInstance() {
        Context app = ApplicationEx.getInstance();
        // Identity comparison: a different application Context replaces the manager, and the old
        // helper is closed first so its connection is released.
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.helper.close();
            }
            instance = new DatabaseManager(app);
        }
        return instance;
    }

    /** The open database of the running application. */
    static SQLiteDatabase db() {
        // Static and routed through getInstance on every call, so a DAO holds no database of its
        // own and always uses the current manager's helper; getWritableDatabase opens or creates
        // the file on first use.
        return getInstance().helper.getWritableDatabase();
    }

    /** The dao of the given type: TYPE_HISTORY (3) gives a HistoryDao. */
    public Object createItemDao(int type) {
        if (type == TYPE_HISTORY) {
            return new HistoryDao();
        }
        throw new IllegalArgumentException("Unknown dao type " + type);
    }
}
