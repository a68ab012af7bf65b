/*
 * Measures milliseconds since the last start on SystemClock.elapsedRealtime, which keeps counting
 * through deep sleep and ignores wall-clock changes.
 */
package com.soltefen.mobile.util;

import android.os.SystemClock;

/**
 * Stopwatch on the monotonic elapsed-realtime clock; it counts from its creation until first
 * started.
 */
public class SimpleStopwatch implements Stopwatch {

    private long startTime = SystemClock.elapsedRealtime();

    @Override
    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public long elapsed() {
        return SystemClock.elapsedRealtime() - startTime;
    }
}
