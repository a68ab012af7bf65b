/*
 * Packs a list of events into batch events: one batch per run of events that share a session id,
 * split further when a size limiter's limit is reached. createBatches sorts the list by session id
 * and writes each unbatched event as length-prefixed records into two buffers. The first is an
 * uncompressed head buffer, used only for events that carry a payload. The second is a
 * gzip-compressed body buffer that every written event goes into. On a session change or when the
 * limit is hit, buildBatch finishes the gzip stream and wraps both buffers in a DefaultEvent,
 * after which fresh streams are opened. Events already marked batched go straight into the result
 * set.
 */
package com.soltefen.mobile.transport;

import android.text.TextUtils;
import android.util.Pair;

import com.soltefen.mobile.crypto.EncryptionKey;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.model.BatchSizeLimiter;
import com.soltefen.mobile.events.model.DefaultEvent;
import com.soltefen.mobile.events.model.Event;
import com.soltefen.mobile.events.model.Payload;
import com.soltefen.mobile.exceptions.ProcessingException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.transport.support.PayloadEncoder;
import com.soltefen.mobile.utils.Component;
import com.soltefen.mobile.utils.Transformer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

@Component
public class EventBatcher implements Transformer<List<Event>, Collection<Event>> {

    /**
     * Used in a record when the uuid or encryption key is null or empty.
     */
    private static final String EMPTY_JSON = "{}";
    /**
     * Wraps an event's uuid for its head record; the value is inserted as is, without escaping.
     */
    private static final String UUID_JSON_FORMAT = "{ \"uuid\":\"%s\"}";
    /**
     * Wraps an event's encryption key for its body record, inserted as is.
     */
    private static final String ENCRYPTION_KEY_JSON_FORMAT = "{ \"encryptionKey\":\"%s\"}";
    
    private static final Logger LOGGER = LogFactory.getLogger(EventBatcher.class);
    /**
     * Orders by session id only. Collections.sort is stable, so events of one session keep their
     * input order. Every event needs a non-null session id, because the sort runs outside the try
     * blocks in createBatches.
     */
    private static final Comparator<Event> BATCH_ORDER = new Comparator<Event>() {
        @Override
        public int compare(Event lhs, Event rhs) {
            return lhs.getSessionId().compareTo(rhs.getSessionId());
        }
    };

    private final PayloadEncoder payloadEncoder;
    /**
     * The limiter transform() passes to createBatches; null turns off splitting by size, leaving
     * session changes as the only split.
     */
    private BatchSizeLimiter<Event> sizeLimiter;

    public EventBatcher(PayloadEncoder payloadEncoder, BatchSizeLimiter<Event> sizeLimiter) {
        this.payloadEncoder = payloadEncoder;
        this.sizeLimiter = sizeLimiter;
    }

    /**
     * Closes the gzip stream first, so its trailer is flushed into the body buffer before the
     * bytes are read. Returns null when the body buffer is empty or an IOException occurs. The
     * body is encoded with the key in encodingInfo.second, and encodingInfo.first goes into the
     * event. The head becomes a Payload only when some event wrote a head record.
     */
    private Event buildBatch(ByteArrayOutputStream previousHeadByteArrayOutputStream, ByteArrayOutputStream previousByteArrayOutputStream, GZIPOutputStream previousGzipOutputStream, int version, String sessionId, int batchCount, Pair<String, EncryptionKey> encodingInfo) {
        try {
            previousGzipOutputStream.close();
            if (previousByteArrayOutputStream.size() == 0) {
                return null;
            }
            byte[] batchBody = previousByteArrayOutputStream.toByteArray();
            Payload headPayload = null;
            if (previousHeadByteArrayOutputStream.size() > 0) {
                byte[] buffer = previousHeadByteArrayOutputStream.toByteArray();
                headPayload = new Payload(buffer, buffer.length);
            }
            return new DefaultEvent(sessionId, EventType.batchEvent, payloadEncoder.encode(batchBody, encodingInfo.second), headPayload, version, encodingInfo.first, null, null, batchCount);
        } catch(IOException e) {
            LOGGER.log('e', "failed generating batch count %d", e, batchCount);
            return null;
        }
    }

    /**
     * Writes an int as four bytes, most significant first; for example 300 becomes 00 00 01 2C.
     * Negative values keep their two's-complement bits.
     */
    private void writeLength(int length, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[] {
                (byte)(length >>> 24),
                (byte)(length >>> 16),
                (byte)(length >>> 8),
                (byte) length};
        outputStream.write(buffer);
    }

    /**
     * Closes all three streams of a batch. An IOException is logged rather than thrown, so callers
     * carry on.
     */
    private void closeStreams(ByteArrayOutputStream headStream, ByteArrayOutputStream bodyStream, GZIPOutputStream gzip) {
        try {
            // A batch that was built has closed its gzip stream already; closing again does nothing.
            gzip.close();
            bodyStream.close();
            headStream.close();
        } catch (IOException e) {
            LOGGER.log('e', "io exception when attempting to close ByteArrayOutputStream used for batching", e);
        }
    }

    /**
     * Returns this so calls can be chained; only later transform calls see the new limiter.
     */
    public EventBatcher setSizeLimiter(BatchSizeLimiter<Event> sizeLimiter) {
        this.sizeLimiter = sizeLimiter;
        return this;
    }

    /**
     * Wraps the IOException that createBatches can throw in the unchecked ProcessingException.
     */
    @Override
    public Collection<Event> transform(List<Event> input) {
        try {
            return createBatches(input, sizeLimiter);
        }  catch (IOException e) {
            throw new ProcessingException(e);
        }
    }

    /**
     * Uses the limiter passed here rather than the field. Returns an immutable empty set for null
     * or empty input, otherwise a HashSet, so the order of batches is not kept. The only
     * IOException that escapes comes from opening the first gzip stream; later failures are logged
     * per event.
     */
    public Collection<Event> createBatches(List<Event> eventsIn, BatchSizeLimiter<Event> sizeLimiter) throws IOException {
        if (eventsIn == null || eventsIn.isEmpty()) {
            LOGGER.log('d', "Events are empty, no batches are created");
            return Collections.emptySet();
        }

        // Sorts the caller's list in place, so the list must be mutable.
        Collections.sort(eventsIn, BATCH_ORDER);
        // The first event after sorting gives the session id of the first batch.
        String sessionId = eventsIn.get(0).getSessionId();
        ByteArrayOutputStream sessionStartByteArrayOutputStream = new ByteArrayOutputStream();
        ByteArrayOutputStream eventListByteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream eventListGzipOutputStream = new GZIPOutputStream(eventListByteArrayOutputStream);

        Set<Event> results = new HashSet<Event>();
        // eventsSeen counts every event seen so far, including skipped ones. startIndex marks where
        // the events given to the size limiter begin.
        int batchCount = 0, eventsSeen = 0, startIndex = 0;
        int currentEventType = 0, version = 0;
        // Stays set until an event has been written after a session change
        boolean sessionChanged = false;
        // Read once per call, so every batch and head payload in this call uses the same key.
        Pair<String, EncryptionKey> encodingInfo = payloadEncoder.getEncodingInfo();

        for (Event event : eventsIn) {
            ++eventsSeen;
            boolean startNewBatch;
            try {
                // Already-batched events are added unchanged and still count toward eventsSeen.
                if (event.isBatched()) {
                    results.add(event);
                    continue;
                }

                version = event.getVersion();
                // clickMap events are recorded under the userEvent type code; any other type keeps
                // its own code.
                currentEventType = event.getType() == EventType.clickMap ? EventType.userEvent.getCode() : event.getType().getCode();

                if (!sessionId.equals(event.getSessionId())) {
                    sessionChanged = true;
                }

                // A new batch starts on a session change or when the current batch exceeds the limit
                startNewBatch = sessionChanged;
                if (sizeLimiter != null) {
                    // The limit is recomputed for each event from the sorted events starting at
                    // startIndex.
                    int batchLimit = sizeLimiter.getLimit(eventsIn.subList(startIndex, eventsIn.size()));
                    // A split happens once the batch holds the limit. With a limit of 10, ten
                    // events are written and the eleventh starts the new batch.
                    if (batchCount > 0 && batchCount >= batchLimit) {
                        startNewBatch = true;
                    }
                }
            } catch (Exception e) {
                // Any failure while classifying the event drops that event only; the current batch
                // stays open.
                LOGGER.log('e', "Exception when batching event %s", e, event);
                continue;
            }

            if (startNewBatch) {
                try {
                    // With batchCount at 0 nothing has been written yet, so no batch is built and
                    // the streams are only replaced.
                    if (batchCount > 0) {
                        Event batch = buildBatch(sessionStartByteArrayOutputStream, eventListByteArrayOutputStream, eventListGzipOutputStream, version, sessionId, batchCount, encodingInfo);
                        if (batch != null) {
                            results.add(batch);
                        }
                    }
                    closeStreams(sessionStartByteArrayOutputStream, eventListByteArrayOutputStream, eventListGzipOutputStream);
                    sessionId = event.getSessionId();
                    sessionStartByteArrayOutputStream = new ByteArrayOutputStream();
                    eventListByteArrayOutputStream = new ByteArrayOutputStream();
                    eventListGzipOutputStream = new GZIPOutputStream(eventListByteArrayOutputStream);
                    // eventsSeen was already incremented for this event.
                    startIndex = eventsSeen;
                    batchCount = 0;
                } catch (Exception e) {
                    LOGGER.log('e', "Exception when batching event %s", e, event);
                    // Forces the next event to try again to start a fresh batch.
                    sessionChanged = true;
                    continue;
                }
            }

            // Each record: version, event type, JSON metadata length and bytes, payload length and bytes
            try {
                int eventVersion = event.getVersion();
                byte[] payload = event.getPayload() != null ? event.getPayload().getBytes() : null; 
                String encryptionKeyJson = EMPTY_JSON;
                // Only events with a payload get a head record; its metadata is the uuid JSON.
                if (payload != null) {
                    byte[] encryptedBytes = payloadEncoder.encode(payload, encodingInfo.second);
                    writeLength(eventVersion, sessionStartByteArrayOutputStream);
                    writeLength(currentEventType, sessionStartByteArrayOutputStream);
                    encryptionKeyJson = TextUtils.isEmpty(event.getUuid()) ? EMPTY_JSON : String.format(UUID_JSON_FORMAT, event.getUuid());
                    writeLength(encryptionKeyJson.length(), sessionStartByteArrayOutputStream);
                    sessionStartByteArrayOutputStream.write(encryptionKeyJson.getBytes());
                    writeLength(encryptedBytes.length, sessionStartByteArrayOutputStream);
                    sessionStartByteArrayOutputStream.write(encryptedBytes);
                    // The body record then carries the next version: for an event of version 3,
                    // the head record says 3 and the body record says 4.
                    eventVersion++;
                }

                // Every written event needs data; a null here is caught below and the event
                // skipped.
                byte[] eventPayload = event.getData().getBytes();
                writeLength(eventVersion, eventListGzipOutputStream);
                writeLength(currentEventType, eventListGzipOutputStream);
                encryptionKeyJson = TextUtils.isEmpty(event.getEncryptionKey()) ? EMPTY_JSON : String.format(ENCRYPTION_KEY_JSON_FORMAT, event.getEncryptionKey());
                writeLength(encryptionKeyJson.length(), eventListGzipOutputStream);
                eventListGzipOutputStream.write(encryptionKeyJson.getBytes());
                writeLength(eventPayload.length, eventListGzipOutputStream);
                eventListGzipOutputStream.write(eventPayload);
                // batchCount counts only events whose body record was written without error, and
                // it is what the limiter check compares.
                ++batchCount;
                sessionChanged = false;

            } catch (Exception e) {
                LOGGER.log('e', "Exception when batching event %s", e, event);
                // Cleared on failure as well, since any needed batch switch already happened
                // before writing.
                sessionChanged = false;
            }
        }

        // Flushes the last open batch, which is never built inside the loop.
        if (batchCount > 0) {
            Event batch = buildBatch(sessionStartByteArrayOutputStream, eventListByteArrayOutputStream, eventListGzipOutputStream, version, sessionId, batchCount, encodingInfo);
            if (batch != null) {
                results.add(batch);
            }
        }

        // Closes the last streams even when no batch was built from them.
        closeStreams(sessionStartByteArrayOutputStream, eventListByteArrayOutputStream, eventListGzipOutputStream);
        return results;
    }
}
