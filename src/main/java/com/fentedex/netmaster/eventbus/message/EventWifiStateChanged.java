/*
 * Carries a Wi-Fi enabled flag, read through isEnable rather than a public field.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventWifiStateChanged {
    private final boolean enable;

    public EventWifiStateChanged(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
