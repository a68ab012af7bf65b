package com.soltefen.mobile.view.hooks;

import com.soltefen.mobile.exceptions.RootStackException;

/**
 * Reads the window roots of the process-wide window manager.
 */
public interface WindowManagerResolver {

    Object getGlobalInstance();

    Iterable<Object> getRoots(Object windowManager) throws RootStackException;
}
