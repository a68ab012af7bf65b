/*
 * Keeps one single-thread scheduled executor per ScheduleType, created up front and kept until
 * shutdown. scheduleTask hands a task to the executor of its type and runs it once or repeatedly
 * with a fixed delay; for a one-off task it can block the caller until the task finishes. schedule
 * is the run-now, no-wait shortcut. Failures of the executor or of an awaited task come back as
 * ScheduleException.
 */
package com.soltefen.mobile.scheduling;

import com.soltefen.mobile.exceptions.ScheduleException;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs tasks off the caller's thread, each schedule type on its own single background thread, so
 * tasks of one type run in the order they were scheduled.
 */
public class Scheduler {

    public enum ScheduleType {
        Custom,
        Event
    }

    private final Map<ScheduleType, ScheduledExecutorService> executors = new EnumMap<>(ScheduleType.class);

    public Scheduler() {
        for (final ScheduleType type : ScheduleType.values()) {
            // Daemon threads do not keep the JVM from exiting. Each thread is named after its
            // type, for example "Soltefen-Event".
            executors.put(type, Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "Soltefen-" + type);
                thread.setDaemon(true);
                return thread;
            }));
        }
    }

    /**
     * Runs the task after the delay (in unit), once or then again every delay. With
     * waitForCompletion, the caller waits for a run-once task up to timeout seconds.
     *
     * @throws ScheduleException when the scheduler is shut down, or the awaited task failed or
     *                           did not finish in time
     */
    public void scheduleTask(Runnable task, ScheduleType type, boolean runOnce, long delay, boolean waitForCompletion,
                             TimeUnit unit, long timeout) throws ScheduleException {
        try {
            ScheduledExecutorService executor = executors.get(type);
            Future<?> future = runOnce ? executor.schedule(task, delay, unit)
                    : executor.scheduleWithFixedDelay(task, delay, Math.max(delay, 1), unit);
            if (runOnce && waitForCompletion) {
                // The timeout is always in seconds, whatever unit the delay used. Repeating tasks
                // are never awaited, so their failures are not reported here.
                future.get(timeout, TimeUnit.SECONDS);
            }
        } catch (RejectedExecutionException | ExecutionException | TimeoutException e) {
            // A RejectedExecutionException means shutdown has already run; an ExecutionException
            // wraps the task's own failure.
            throw new ScheduleException("Task could not run on " + type + ": " + e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the interruption cleared, so the caller's thread
            // still sees it.
            Thread.currentThread().interrupt();
            throw new ScheduleException("Interrupted while waiting for a task on " + type);
        }
    }

    public void schedule(Runnable task, ScheduleType type) throws ScheduleException {
        scheduleTask(task, type, true, 0L, false, TimeUnit.MILLISECONDS, 0L);
    }

    public void shutdown() {
        for (ScheduledExecutorService executor : executors.values()) {
            // shutdownNow interrupts running tasks and drops queued ones. Any later scheduling is
            // rejected and surfaces as ScheduleException.
            executor.shutdownNow();
        }
    }
}
