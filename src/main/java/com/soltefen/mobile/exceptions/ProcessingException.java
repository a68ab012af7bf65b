/*
 * Wraps the cause of a failed pending-event run in an unchecked exception.
 */
package com.soltefen.mobile.exceptions;

/**
 * Processing pending events failed.
 */
public class ProcessingException extends RuntimeException {

    public ProcessingException(Throwable cause) {
        super(cause);
    }
}
