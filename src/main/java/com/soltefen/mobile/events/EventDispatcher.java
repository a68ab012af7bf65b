/*
 * Routes events by type to listeners registered in an EnumMap, in registration order. Registration
 * takes the dispatcher lock, while dispatch takes it only to fetch the list and then calls the
 * listeners outside it. Copy-on-write lists let listeners be added or removed during a dispatch
 * without breaking the running loop.
 */
package com.soltefen.mobile.events;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each dispatched event to the listeners registered for its type, in registration order. A
 * throwing listener is logged and the others still run.
 */
public class EventDispatcher {

    private static final Logger LOG = LogFactory.getLogger(EventDispatcher.class);

    public enum EventType {
        ActivityLoaded,
        ViewFocusedChanged,
        DialogPopup,
        Crash,
        HandledException,
        AppBackground
    }

    public interface Listener {
        void onEvent(EventArgs eventArgs);
    }

    /**
     * Guarded by this; each list is created on first registration for its type.
     */
    private final Map<EventType, List<Listener>> listeners = new EnumMap<>(EventType.class);

    public synchronized void addListener(EventType type, Listener listener) {
        List<Listener> list = listeners.get(type);
        if (list == null) {
            // Copy-on-write, so a dispatch iterates a snapshot: a listener added mid-dispatch is
            // first called on the next dispatch.
            list = new CopyOnWriteArrayList<>();
            listeners.put(type, list);
        }
        // Duplicates are kept, so registering one listener twice makes it run twice per event.
        list.add(listener);
    }

    public synchronized void removeListener(EventType type, Listener listener) {
        List<Listener> list = listeners.get(type);
        if (list != null) {
            // Removes only the first occurrence of a listener registered more than once.
            list.remove(listener);
        }
    }

    public void dispatch(EventType type, EventArgs eventArgs) {
        List<Listener> list;
        synchronized (this) {
            // With no registration for the type, an empty list makes the dispatch a no-op.
            list = listeners.containsKey(type) ? listeners.get(type) : new ArrayList<Listener>();
        }
        for (Listener listener : list) {
            try {
                listener.onEvent(eventArgs);
            } catch (Throwable t) {
                LOG.log('e', "Listener %s failed on event %s", t, listener, type);
            }
        }
    }
}
