/*
 * A checked exception carrying only a message about a failed schedule.
 */
package com.soltefen.mobile.exceptions;

/**
 * Thrown when a task can't be scheduled.
 */
public class ScheduleException extends Exception {

    public ScheduleException(String message) {
        super(message);
    }
}
