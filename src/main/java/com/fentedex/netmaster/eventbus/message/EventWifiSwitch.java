/*
 * Carries a single opening flag for subscribers of the Wi-Fi switch.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventWifiSwitch {
    public final boolean opening;

    public EventWifiSwitch(boolean opening) {
        this.opening = opening;
    }
}
