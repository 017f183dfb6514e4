/*
 * Plain data holder for one boost history row, read by HistoryDao.saveItem and filled by
 * HistoryDao.findAllItems.
 */
package com.fentedex.netmaster.database;

import java.util.ArrayList;
import java.util.List;

/** One entry of the boost history: its type (41 a network boost), text, time and packages. */
public class HistoryRecord {
    private int type;
    private String description;
    private long timestamp;
    /**
     * Starts as an empty list so saveItem can iterate a record whose packages were never set;
     * setPackageinfo replaces the list by assignment rather than copying it.
     */
    private List<PackageRecord> packageinfo = new ArrayList<PackageRecord>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<PackageRecord> getPackageinfo() {
        return packageinfo;
    }

    public void setPackageinfo(List<PackageRecord> packageinfo) {
        this.packageinfo = packageinfo;
    }
}
