/*
 * Timing contract: start resets, and elapsed reads without resetting.
 */
package com.soltefen.mobile.util;

/**
 * Measures the time since it was last started.
 */
public interface Stopwatch {

    void start();

    /**
     * @return milliseconds since the last start
     */
    long elapsed();
}
