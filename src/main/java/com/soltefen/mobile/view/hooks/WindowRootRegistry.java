package com.soltefen.mobile.view.hooks;

import android.app.Activity;
import android.view.Window;

import com.soltefen.mobile.lifecycle.ListenerNotifier;
import com.soltefen.mobile.lifecycle.Listeners;
import com.soltefen.mobile.lifecycle.WindowObserver;

/**
 * Hooks window roots (activities, windows, dialogs, popups) and tells its observers about window
 * changes.
 */
public interface WindowRootRegistry {

    /**
     * @return true when the root was hooked now, false when it was already hooked
     */
    boolean hook(Object root, ViewElement viewElement, ListenerNotifier listenerNotifier);

    boolean isHooked(Activity activity);

    /**
     * @return true when a hook was removed from the window
     */
    boolean removeCallback(Window window);

    /**
     * @return the scope (activity, dialog, popup...) that owns the root
     */
    Object getOwner(Object root);

    Iterable<Activity> getActivities(Window window);

    void addListenerProvider(Listeners.ListenerProvider listenerProvider);

    void addObserver(WindowObserver observer);
}
