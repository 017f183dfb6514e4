/*
 * Carries an on/off flag for the Wi-Fi scan mode to subscribers.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventWifiScanMode {
    public final boolean enable;

    public EventWifiScanMode(boolean enable) {
        this.enable = enable;
    }
}
