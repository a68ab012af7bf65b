package com.soltefen.mobile.storage;

import com.soltefen.mobile.events.records.EventRecord;

import java.util.Collection;

/**
 * Saves pending events so they survive the process.
 */
public interface EventReporter {

    /**
     * Returns how many of the events were saved.
     */
    int writeEvents(Collection<EventRecord> events);
}
