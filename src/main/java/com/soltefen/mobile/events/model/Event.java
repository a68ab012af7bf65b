/*
 * Describes what a sender needs from a pending event: the session it belongs to, its type and
 * version, its data bytes, an optional extra payload identified by a uuid, the key name the data
 * was encoded with, and how many records a batch holds.
 */
package com.soltefen.mobile.events.model;

import com.soltefen.mobile.events.EventType;

/**
 * An event waiting to be sent: its session, type and version, its data, and an optional extra
 * payload with its uuid. A batched event already holds other events' records.
 */
public interface Event {

    String getSessionId();

    boolean isBatched();

    int getVersion();

    EventType getType();

    /**
     * Extra bytes sent as their own record ahead of the data, or null.
     */
    Payload getPayload();

    /**
     * Identifies the payload, or null.
     */
    String getUuid();

    /**
     * Names the key the data was encoded with, or null.
     */
    String getEncryptionKey();

    /**
     * The event's main bytes; for a described user event, the UTF-8 JSON of its description.
     */
    Payload getData();

    /**
     * How many events a batch event holds; 0 for a single event.
     */
    int getBatchCount();
}
