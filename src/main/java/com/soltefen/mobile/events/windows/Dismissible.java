package com.soltefen.mobile.events.windows;

/**
 * A dismissed window: its target (e.g. a Dialog) and its window id.
 */
public interface Dismissible {

    Object getTarget();

    int getWindowId();
}
