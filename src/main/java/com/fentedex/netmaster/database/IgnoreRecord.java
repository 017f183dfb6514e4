/*
 * Wraps the single PackageRecord of one ignore_app row, as built by IgnoreAppDao.findAllItems and
 * read by saveItem.
 */
package com.fentedex.netmaster.database;

/** One entry of the ignore list. */
public class IgnoreRecord {
    private PackageRecord packageinfo;

    public PackageRecord getPackageinfo() {
        return packageinfo;
    }

    public void setPackageinfo(PackageRecord packageinfo) {
        this.packageinfo = packageinfo;
    }
}
