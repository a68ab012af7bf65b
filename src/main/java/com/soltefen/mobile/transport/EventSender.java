package com.soltefen.mobile.transport;

import com.soltefen.mobile.events.model.Event;

import java.util.Collection;

/**
 * Sends pending events over numbered channels; channel 0 batches them and sends each batch.
 */
public interface EventSender {

    Channel getChannel(int channel);

    /**
     * One way of sending events.
     */
    interface Channel {

        void send(Collection<? extends Event> events);
    }
}
