/*
 * Event carrying the enable flag exactly as passed to the constructor.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventNetworkProtectingChanged {
    public final boolean enable;

    public EventNetworkProtectingChanged(boolean enable) {
        this.enable = enable;
    }
}
