/*
 * A checked exception declared by ViewDescriberBase.process; UserEventProcessor catches it and
 * logs its message at debug level.
 */
package com.soltefen.mobile.exceptions;

/**
 * Thrown by an event processor when the event cannot be processed; the processor chain drops it.
 */
public class EventProcessingException extends Exception {

    public EventProcessingException(String message) {
        super(message);
    }
}
