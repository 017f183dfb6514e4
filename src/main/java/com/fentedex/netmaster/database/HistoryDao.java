/*
 * Writes and reads boost history rows in the history table through DatabaseManager.db(). On save,
 * a record's PackageRecord list is flattened into one comma-separated packages column. On read,
 * that column is split back into new PackageRecord objects, while type, description and timestamp
 * are copied as they are.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** The boost history; each entry's package names are stored comma-separated. */
public class HistoryDao {

    public void saveItem(HistoryRecord record) {
        List<String> names = new ArrayList<String>();
        for (PackageRecord pkg : record.getPackageinfo()) {
            names.add(pkg.getPackagsname());
        }
        ContentValues values = new ContentValues();
        values.put("type", record.getType());
        values.put("description", record.getDescription());
        values.put("timestamp", record.getTimestamp());
        // E.g. names a and b are stored as "a,b"; an empty package list joins to the empty string,
        // which findAllItems reads back as an empty list.
        values.put("packages", TextUtils.join(",", names));
        DatabaseManager.db().insert(DatabaseManager.TABLE_HISTORY, null, values);
    }

    /** All entries, newest first. */
    public List<HistoryRecord> findAllItems() {
        List<HistoryRecord> items = new ArrayList<HistoryRecord>();
        Cursor cursor = DatabaseManager.db().query(DatabaseManager.TABLE_HISTORY,
                new String[]{"type", "description", "timestamp", "packages"},
                null, null, null, null, "timestamp DESC, id DESC");
        try {
            while (cursor.moveToNext()) {
                HistoryRecord item = new HistoryRecord();
                item.setType(cursor.getInt(0));
                item.setDescription(cursor.getString(1));
                item.setTimestamp(cursor.getLong(2));
                List<PackageRecord> pkgs = new ArrayList<PackageRecord>();
                String packages = cursor.getString(3);
                // Guards against null and empty columns, so no PackageRecord with an empty name is
                // produced.
                if (!TextUtils.isEmpty(packages)) {
                    for (String name : packages.split(",")) {
                        PackageRecord pkg = new PackageRecord();
                        pkg.setPackagsname(name);
                        pkgs.add(pkg);
                    }
                }
                item.setPackageinfo(pkgs);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
