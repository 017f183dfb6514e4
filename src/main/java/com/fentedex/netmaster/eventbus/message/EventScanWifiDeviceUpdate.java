/*
 * Carries a device list to subscribers; the list is kept as passed, not copied, so later changes
 * to it show through.
 */
package com.fentedex.netmaster.eventbus.message;

import java.util.List;

public class EventScanWifiDeviceUpdate {
    /** The devices found on the Wi-Fi, never null. */
    public final List<String> devices;

    public EventScanWifiDeviceUpdate(List<String> devices) {
        this.devices = devices;
    }
}
