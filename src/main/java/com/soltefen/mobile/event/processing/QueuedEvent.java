/*
 * Names an event queued while a user event was pending, and whether it is hidden from that event's
 * description.
 */
package com.soltefen.mobile.event.processing;

/**
 * An event queued while a user event was pending; visible ones are named in its description.
 */
public interface QueuedEvent {

    boolean isHidden();

    String getName();
}
