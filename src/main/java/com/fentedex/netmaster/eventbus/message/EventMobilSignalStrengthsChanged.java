/*
 * Event carrying a new mobile signal strength as one int.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventMobilSignalStrengthsChanged {
    public final int strength;

    public EventMobilSignalStrengthsChanged(int strength) {
        this.strength = strength;
    }
}
