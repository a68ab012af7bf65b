/*
 * Accumulates request counts, durations and sizes under one lock, so concurrent requests can
 * record into the same totals.
 */
package com.soltefen.mobile.network.statistics;

/**
 * Running totals of the requests an HTTP client sent: how many, their summed duration and their
 * summed payload size.
 */
public class RequestStatistics {

    private long count;
    private long totalDuration;
    private long totalSize;

    /**
     * Each request records its duration once, so this also counts the requests.
     */
    public synchronized void recordDuration(long durationMillis) {
        count++;
        totalDuration += durationMillis;
    }

    public synchronized void recordSize(long size) {
        totalSize += size;
    }

    @Override
    public synchronized String toString() {
        // Example: two requests of 100 and 250 ms with sizes summing to 2048 print "requests=2,
        // duration=350ms, size=2048".
        return "requests=" + count + ", duration=" + totalDuration + "ms, size=" + totalSize;
    }
}
