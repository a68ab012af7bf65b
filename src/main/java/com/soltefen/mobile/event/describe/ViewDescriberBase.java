/*
 * Defines the contract each stage of the user-event chain follows: process reads the shared
 * UserEvent and fills it in according to the trigger kind, then returns whether the chain
 * continues.
 */
package com.soltefen.mobile.event.describe;

import com.soltefen.mobile.event.processing.UserEvent;
import com.soltefen.mobile.event.processing.trigger.EventKind;
import com.soltefen.mobile.exceptions.EventProcessingException;
import com.soltefen.mobile.service.ServiceRegistry;

/**
 * One processor of the user-event chain; Discard drops the event.
 */
public abstract class ViewDescriberBase {

    /**
     * Processed lets the next processor run, and Discard stops the chain so that the event is
     * never handed on.
     */
    public enum ProcessResult {
        Processed,
        Discard
    }

    protected ServiceRegistry services;

    /**
     * Throwing EventProcessingException ends the chain in the same way as returning Discard.
     */
    public abstract ProcessResult process(UserEvent userEvent, EventKind kind) throws EventProcessingException;
}
