/*
 * Tells subscribers to show or hide one red point, picked by type (e.g.
 * ModBoostManager.REDPOINT_BOOST).
 */
package com.fentedex.netmaster.eventbus.message;

public class EventRedPointChange {
    public final int type;
    public final boolean show;

    public EventRedPointChange(int type, boolean show) {
        this.type = type;
        this.show = show;
    }
}
