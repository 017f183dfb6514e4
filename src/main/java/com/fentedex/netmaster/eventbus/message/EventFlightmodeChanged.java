/*
 * Event carrying whether flight mode is now enabled.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventFlightmodeChanged {
    public final boolean enabled;

    public EventFlightmodeChanged(boolean enabled) {
        this.enabled = enabled;
    }
}
