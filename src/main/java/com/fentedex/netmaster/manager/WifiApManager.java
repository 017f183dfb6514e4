/*
 * Reaches the hotspot switch by reflection on WifiManager and turns every failure (missing method,
 * refused call, null result) into false. closeWifiAp reads the state first and asks for a change
 * only when the hotspot reads as on.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * The portable hotspot, through WifiManager's hidden isWifiApEnabled and
 * setWifiApEnabled(WifiConfiguration, boolean). Where they are missing or refused, it reads as off
 * and cannot be switched.
 */
public final class WifiApManager {

    private final WifiManager wifiManager;

    public WifiApManager(Context context) {
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isWifiApEnabled() {
        try {
            // A null result cannot be unboxed, so it also lands in the catch and reads as off.
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Throwable e) {
            return false;
        }
    }

    /** True when the hotspot accepted the change. */
    public boolean setWifiApEnabled(boolean enabled) {
        try {
            return (Boolean) WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class)
                    .invoke(wifiManager, null, enabled);
        } catch (Throwable e) {
            return false;
        }
    }

    public void closeWifiAp() {
        if (isWifiApEnabled()) {
            setWifiApEnabled(false);
        }
    }
}
