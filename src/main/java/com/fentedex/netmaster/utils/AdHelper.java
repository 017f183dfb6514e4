/*
 * Maps a slot name to one of four ad unit string resources and writes the resolved string into the
 * manager's adId, read through the manager's own context.
 */
package com.fentedex.netmaster.utils;

import com.fentedex.netmaster.manager.AdManager;

import networkboost.booster.security.R;

/** Gives an AdManager the ad unit id of its slot (string resources in res/values/ad_ids.xml). */
public class AdHelper {

    /** slot: "HOME", "WIFI_CONNECT", "LOCK_SCREEN" or "REAL_SPEED"; an unknown slot gets null. */
    public static void setAdId(AdManager manager, String slot) {
        int id;
        if ("HOME".equals(slot)) {
            id = R.string.ad_id_home;
        } else if ("WIFI_CONNECT".equals(slot)) {
            id = R.string.ad_id_wifi_connect;
        } else if ("LOCK_SCREEN".equals(slot)) {
            id = R.string.ad_id_lock_screen;
        } else if ("REAL_SPEED".equals(slot)) {
            id = R.string.ad_id_real_speed;
        } else {
            // An unknown or null slot clears any id set before, so the manager is not left with
            // another slot's unit.
            manager.adId = null;
            return;
        }
        manager.adId = manager.context.getString(id);
    }
}
