/*
 * Empty event type; subscribers react to its arrival alone.
 */
package com.fentedex.netmaster.eventbus.message;

public class EventGeneric {

}
