/*
 * Holds one upload and one download speed reading for subscribers, stored exactly as passed.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventRefreshSpeed {
    public final long uploadSpeed;
    public final long downloadSpeed;

    public EventRefreshSpeed(long uploadSpeed, long downloadSpeed) {
        this.uploadSpeed = uploadSpeed;
        this.downloadSpeed = downloadSpeed;
    }
}
