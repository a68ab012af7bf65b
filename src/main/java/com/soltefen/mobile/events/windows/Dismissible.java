/*
 * Pairs a dismissed window's target object with its window id so both travel together; it holds no
 * other state.
 */
package com.soltefen.mobile.events.windows;

/**
 * A dismissed window: its target (e.g. a Dialog, or the window of an activity) and its window id.
 */
public class Dismissible {

    /**
     * Kept as Object because the target can be any kind of window owner.
     */
    private final Object target;
    private final int windowId;

    public Dismissible(Object target, int windowId) {
        this.target = target;
        this.windowId = windowId;
    }

    public Object getTarget() {
        return target;
    }

    public int getWindowId() {
        return windowId;
    }
}
