package com.soltefen.mobile.scheduling;

import com.soltefen.mobile.exceptions.ScheduleException;

import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the caller's thread, on the queue of their schedule type.
 */
public interface Scheduler {

    enum ScheduleType {
        Custom,
        Event
    }

    void scheduleTask(Runnable task, ScheduleType type, boolean runOnce, long delay, boolean waitForCompletion,
                      TimeUnit unit, long timeout) throws ScheduleException;

    void schedule(Runnable task, ScheduleType type) throws ScheduleException;
}
