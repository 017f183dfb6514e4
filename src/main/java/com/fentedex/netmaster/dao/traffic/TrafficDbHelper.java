/*
 * Keeps a running total of mobile data per day in the table mobile_traffic, keyed by the day
 * number from TrafficSaveManager.dayOf, and reports totals for today, the current week and the
 * current month. addMobileBytes first makes sure today's row exists and adds the new bytes to it.
 * It then calls mobileBytesSince three times on the same open database, each time with a different
 * starting day.
 */
package com.fentedex.netmaster.dao.traffic;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentedex.netmaster.manager.TrafficSaveManager;

import java.util.Calendar;

/** The traffic database's helper (version 1): the mobile data used per day. */
public class TrafficDbHelper extends SQLiteOpenHelper {

    public TrafficDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mobile_traffic (day INTEGER PRIMARY KEY, bytes INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds bytes to today's row; returns the mobile bytes of today, of this week and of this month. */
    public long[] addMobileBytes(long bytes) {
        Calendar c = Calendar.getInstance();
        int today = TrafficSaveManager.dayOf(c);
        SQLiteDatabase db = getWritableDatabase();
        // INSERT OR IGNORE creates today's row at zero only when it is missing, so the UPDATE
        // below always finds a row; on a second call the same day the insert does nothing and the
        // bytes add up.
        db.execSQL("INSERT OR IGNORE INTO mobile_traffic (day, bytes) VALUES (?, 0)", new Object[]{today});
        db.execSQL("UPDATE mobile_traffic SET bytes = bytes + ? WHERE day = ?", new Object[]{bytes, today});
        long[] flow = new long[3];
        flow[0] = mobileBytesSince(db, today);
        // Moves c back to the locale's first day of the week within the same week; e.g. on a
        // Thursday with Sunday as first day, the week sum starts at that Sunday's row.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        flow[1] = mobileBytesSince(db, TrafficSaveManager.dayOf(c));
        // A fresh Calendar is needed because c now sits at the week start, which may lie in the
        // previous month.
        c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        flow[2] = mobileBytesSince(db, TrafficSaveManager.dayOf(c));
        return flow;
    }

    private static long mobileBytesSince(SQLiteDatabase db, int day) {
        // Sums rows whose day key is at least day, so this is a total since that day only while
        // dayOf keys grow with the date; IFNULL turns an empty sum into 0.
        Cursor cursor = db.rawQuery("SELECT IFNULL(SUM(bytes), 0) FROM mobile_traffic WHERE day >= ?", new String[]{String.valueOf(day)});
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
