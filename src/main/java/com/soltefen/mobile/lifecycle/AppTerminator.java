package com.soltefen.mobile.lifecycle;

/**
 * Starts the application termination flow.
 */
public interface AppTerminator {

    /**
     * @return true when the termination flow was started
     */
    boolean terminate();
}
