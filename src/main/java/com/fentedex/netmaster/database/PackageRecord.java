/*
 * Holds one package name; this field is all that HistoryDao and IgnoreAppDao store or read from
 * it.
 */
package com.fentedex.netmaster.database;

/** One package name stored in the ignore list or a history entry. */
public class PackageRecord {
    private String packagsname;

    public String getPackagsname() {
        return packagsname;
    }

    public void setPackagsname(String packagsname) {
        this.packagsname = packagsname;
    }
}
