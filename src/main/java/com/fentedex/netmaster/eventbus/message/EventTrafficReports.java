/*
 * Tells subscribers whether traffic reports are now on or off.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventTrafficReports {
    public final boolean enable;

    public EventTrafficReports(boolean enable) {
        this.enable = enable;
    }
}
