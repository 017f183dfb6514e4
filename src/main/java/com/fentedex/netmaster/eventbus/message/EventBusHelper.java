/*
 * Thin wrapper over the default bus of greenrobot EventBus.
 */
package com.fentedex.netmaster.eventbus.message;

import de.greenrobot.event.EventBus;

/**
 * Posts events for the other parts of the app. The app runs in one process, so "remote" events go
 * on the default bus as well; sticky ones stay for later subscribers.
 */
public final class EventBusHelper {

    public static void postRemote(Object event, boolean sticky) {
        if (sticky) {
            EventBus.getDefault().postSticky(event);
        } else {
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Same as postRemote: the event is posted once on the default bus, not twice.
     */
    public static void postRemoteAndLoal(Object event, boolean sticky) {
        postRemote(event, sticky);
    }
}
