/*
 * A checked exception carrying only a message about unreadable window roots.
 */
package com.soltefen.mobile.exceptions;

/**
 * Thrown when the window roots can't be read from the window manager.
 */
public class RootStackException extends Exception {

    public RootStackException(String message) {
        super(message);
    }
}
