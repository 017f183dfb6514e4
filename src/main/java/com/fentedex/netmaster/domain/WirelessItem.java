/*
 * Holds the title of one optimize step; the id argument is dropped, so two items differ only by
 * title.
 */
package com.fentedex.netmaster.domain;

/** One optimize step shown after a boost: the title shown for it (the id names the step; nothing reads it). */
public class WirelessItem {
    public String title;

    public WirelessItem(String id, String title) {
        this.title = title;
    }
}
