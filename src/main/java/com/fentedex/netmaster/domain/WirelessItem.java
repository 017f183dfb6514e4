package com.fentedex.netmaster.domain;

/** One optimize step shown after a boost: an id and the title shown for it. */
public class WirelessItem {
    public String id;
    public String title;

    public WirelessItem(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
