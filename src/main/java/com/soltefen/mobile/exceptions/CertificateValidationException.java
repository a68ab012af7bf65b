/*
 * Reports a rejected server certificate as an unchecked exception carrying only a message, so it
 * passes up through callers without a throws clause.
 */
package com.soltefen.mobile.exceptions;

/**
 * The server's certificate was rejected while opening a connection.
 */
public class CertificateValidationException extends RuntimeException {

    public CertificateValidationException(String message) {
        super(message);
    }
}
