/*
 * A checked exception for collector requests, with an optional cause such as an underlying I/O
 * error.
 */
package com.soltefen.mobile.exceptions;

/**
 * A request to the collector got no usable answer.
 */
public class TransportException extends Exception {

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
