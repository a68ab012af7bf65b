/*
 * Sends events through a channel picked by number: channel 0 copies the events, has the
 * EventBatcher turn them into batch events, and hands each batch's data bytes, version, session id
 * and count to Transport.sendBatch with the caller's callback. The transport, base URL, batcher
 * and callback are captured once at construction and shared by every send.
 */
package com.soltefen.mobile.transport;

import com.soltefen.mobile.events.model.Event;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.transport.callback.ResponseCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Sends pending events over numbered channels. Channel 0 turns them into per-session batches with
 * the EventBatcher and sends each batch with Transport.sendBatch, telling the callback how each
 * send ended.
 */
public class EventSender {

    private static final Logger LOG = LogFactory.getLogger(EventSender.class);

    /**
     * One way of sending events.
     */
    public interface Channel {
        void send(Collection<? extends Event> events);
    }

    private final Channel batchChannel;

    public EventSender(final Transport transport, final String baseUrl, final EventBatcher batcher,
                       final ResponseCallback callback) {
        batchChannel = new Channel() {
            @Override
            public void send(Collection<? extends Event> events) {
                // The batcher sorts its input in place, so it gets its own list.
                List<Event> input = new ArrayList<Event>(events);
                // Every batch is sent even when an earlier one fails; the outcome reaches only the
                // log and the callback, never the caller of send.
                for (Event batch : batcher.transform(input)) {
                    boolean sent = transport.sendBatch(batch.getData().getBytes(), baseUrl, batch.getVersion(),
                            batch.getSessionId(), batch.getBatchCount(), callback);
                    LOG.log('d', "batch of %d events for session %s sent: %b", batch.getBatchCount(), batch.getSessionId(), sent);
                }
            }
        };
    }

    /**
     * Channel 0 is the batching channel; there is no other.
     */
    public Channel getChannel(int channel) {
        // Any other number gives null, so a caller must check the result before calling send.
        return channel == 0 ? batchChannel : null;
    }
}
