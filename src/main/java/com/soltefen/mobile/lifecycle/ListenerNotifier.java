package com.soltefen.mobile.lifecycle;

import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each listener is called inside its own try, so a throwing listener is logged and the rest are
 * still notified.
 */
public class ListenerNotifier {
    private static final Logger LOG = LogFactory.getLogger(ListenerNotifier.class);

    /**
     * Duplicates are allowed: a listener added twice is notified twice, in registration order.
     * Each notification iterates a snapshot, so listeners may be added or removed meanwhile.
     */
    private final Collection<Listeners.FragmentListener> listeners = new CopyOnWriteArrayList<Listeners.FragmentListener>();

    public void notifyResumed(EventArgs args) {
        for (Listeners.FragmentListener listener : listeners) {
            try {
                listener.onFragmentResumed(args.getScreenName(), args);
            } catch (Throwable t) {
                LOG.log('e', "Exception when notifying listener %s on Fragment: %s resumed event", t, listener, args.getScreenName());
            }
        }
    }

    public void addListener(Listeners.FragmentListener fragmentListener) {
        // Null listeners are ignored on add and remove.
        if (fragmentListener != null) {
            listeners.add(fragmentListener);
        }
    }

    public void notifyCreated(String fragmentName) {
        for (Listeners.FragmentListener listener : listeners) {
            try {
                listener.onFragmentCreated(fragmentName);
            } catch (Throwable t) {
                LOG.log('e', "Exception when notifying listener %s on Fragment: %s created event", t, listener, fragmentName);
            }
        }
    }

    public void notifyAppeared(String fragmentName, EventArgs eventArgs) {
        for (Listeners.FragmentListener listener : listeners) {
            try {
                listener.onFragmentAppeared(fragmentName, eventArgs);
            } catch (Throwable t) {
                LOG.log('e', "Exception when notifying listener %s on Fragment: %s onFragmentAppeared event", t, listener, fragmentName);
            }
        }
    }

    /**
     * Removes one occurrence; a listener added twice stays registered once.
     */
    public void removeListener(Listeners.FragmentListener fragmentListener) {
        if (fragmentListener != null) {
            listeners.remove(fragmentListener);
        }
    }

    public void notifyStarted(String fragmentName) {
        for (Listeners.FragmentListener listener : listeners) {
            try {
                listener.onFragmentStarted(fragmentName);
            } catch (Throwable t) {
                LOG.log('e', "Exception when notifying listener %s on Fragment: %s started event", t, listener, fragmentName);
            }
        }
    }

    public void notifyPaused(String fragmentName, EventArgs args) {
        for (Listeners.FragmentListener listener : listeners) {
            try {
                listener.onFragmentPaused(fragmentName, args);
            } catch (Throwable t) {
                LOG.log('e', "Exception when notifying listener %s on Fragment: %s paused event", t, listener, args.getScreenName());
            }
        }
    }

}
