/*
 * Carries a copy of the blocked apps' counts in a Serializable form.
 */
package com.fentedex.netmaster.beans;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** The blocked apps (package name → blocked count) handed to the firewall screen. */
public class BlockedAppsBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final HashMap<String, Integer> blockedApps = new HashMap<String, Integer>();

    public BlockedAppsBean(Map<String, Integer> apps) {
        if (apps != null) {
            // Copied into the bean's own map, so later changes to the caller's map don't reach it;
            // a null map leaves it empty.
            blockedApps.putAll(apps);
        }
    }

    public Map<String, Integer> getBlockedApps() {
        return blockedApps;
    }
}
