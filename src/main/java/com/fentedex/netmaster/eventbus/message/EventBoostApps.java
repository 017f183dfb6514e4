/*
 * Event carrying the package names of a boost; the list is stored as passed, not copied.
 */
package com.fentedex.netmaster.eventbus.message;

import java.util.List;

public class EventBoostApps {
    public final List<String> pkgNames;

    public EventBoostApps(List<String> pkgNames) {
        this.pkgNames = pkgNames;
    }
}
