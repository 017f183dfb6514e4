/*
 * Event with the new connection type and network name; both fields are final and set only by the
 * constructor.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventConnectionTypeChanged {
    /** A connection type code of NetworkTypeUtil.getType. */
    public final int type;
    /** The Wi-Fi SSID or the mobile operator name. */
    public final String networkName;

    public EventConnectionTypeChanged(int type, String networkName) {
        this.type = type;
        this.networkName = networkName;
    }
}
