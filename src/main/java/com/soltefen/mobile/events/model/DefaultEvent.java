/*
 * Implements the stored event as an immutable record. The constructor wraps the data bytes in a
 * full-length Payload and resolves a null timestamp to the current time. The batch count decides
 * whether the event is a batch: UserEventProcessor passes 0 for a single described event, while a
 * count above zero marks a batch holding that many records.
 */
package com.soltefen.mobile.events.model;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.records.EventRecord;

/**
 * The SDK's pending event. A batch count above zero marks a batch event holding that many records.
 */
public class DefaultEvent implements EventRecord {

    private final String sessionId;
    private final EventType type;
    private final Payload data;
    private final Payload payload;
    private final int version;
    private final String encryptionKey;
    private final String uuid;
    private final long timestamp;
    private final int batchCount;

    /**
     * A null timestamp means now.
     */
    public DefaultEvent(String sessionId, EventType type, byte[] data, Payload payload, int version,
                        String encryptionKey, String uuid, Long timestamp, int batchCount) {
        this.sessionId = sessionId;
        this.type = type;
        this.data = new Payload(data, data.length);
        this.payload = payload;
        this.version = version;
        this.encryptionKey = encryptionKey;
        this.uuid = uuid;
        // A null timestamp takes the clock at construction; UserEventProcessor always passes the
        // user event's own time.
        this.timestamp = timestamp != null ? timestamp : System.currentTimeMillis();
        this.batchCount = batchCount;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public boolean isBatched() {
        // Example: a count of 3 marks a batch of three records, and 0 marks a single event.
        return batchCount > 0;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public EventType getType() {
        return type;
    }

    @Override
    public Payload getPayload() {
        return payload;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getEncryptionKey() {
        return encryptionKey;
    }

    @Override
    public int getBatchCount() {
        return batchCount;
    }

    @Override
    public Payload getData() {
        return data;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "DefaultEvent{" + type + ", session=" + sessionId + ", version=" + version
                + ", batchCount=" + batchCount + "}";
    }
}
