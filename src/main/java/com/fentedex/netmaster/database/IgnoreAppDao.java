/*
 * Reads and changes the ignore_app table through DatabaseManager.db(), where each row is one
 * package name and the name is the primary key. Each row read back is wrapped in a new
 * PackageRecord inside a new IgnoreRecord.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** The ignore list: package names that the speed screens leave out of boosts. */
public class IgnoreAppDao {

    public List<IgnoreRecord> findAllItems() {
        List<IgnoreRecord> items = new ArrayList<IgnoreRecord>();
        // No orderBy is given, so the list comes in whatever order SQLite returns; callers should
        // not rely on it.
        Cursor cursor = DatabaseManager.db().query(DatabaseManager.TABLE_IGNORE, new String[]{"package"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                PackageRecord pkg = new PackageRecord();
                pkg.setPackagsname(cursor.getString(0));
                IgnoreRecord item = new IgnoreRecord();
                item.setPackageinfo(pkg);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /** Adds the record's package; one already in the list is left as it is. */
    public void saveItem(IgnoreRecord record) {
        ContentValues values = new ContentValues();
        values.put("package", record.getPackageinfo().getPackagsname());
        // Because package is the primary key, CONFLICT_IGNORE turns saving a package already on
        // the list into a no-op instead of an error.
        DatabaseManager.db().insertWithOnConflict(DatabaseManager.TABLE_IGNORE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Removes the package from the list. */
    public void deleteItem(PackageRecord record) {
        // Matches the exact name; a package not on the list deletes no row and raises no error.
        DatabaseManager.db().delete(DatabaseManager.TABLE_IGNORE, "package = ?", new String[]{record.getPackagsname()});
    }
}
