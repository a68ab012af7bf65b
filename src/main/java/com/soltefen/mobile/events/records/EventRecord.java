package com.soltefen.mobile.events.records;

import com.soltefen.mobile.events.model.Event;

/**
 * A pending event as it is kept and saved: the event with the time it happened.
 */
public interface EventRecord extends Event {

    /**
     * Milliseconds since the epoch.
     */
    long getTimestamp();
}
