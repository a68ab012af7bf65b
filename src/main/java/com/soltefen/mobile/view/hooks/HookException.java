/*
 * An unchecked exception, so callers of hook are not forced to catch it.
 */
package com.soltefen.mobile.view.hooks;

/**
 * Thrown when a window root can't be hooked.
 */
public class HookException extends RuntimeException {

    public HookException(String message) {
        super(message);
    }
}
