package com.soltefen.mobile.lifecycle;

import com.soltefen.mobile.events.EventArgs;

/**
 * Listener types of fragment and window events.
 */
public final class Listeners {

    private Listeners() {
    }

    /**
     * Told by ListenerNotifier about the lifecycle of a fragment screen.
     */
    public interface FragmentListener {

        void onFragmentResumed(String fragmentName, EventArgs eventArgs);

        void onFragmentCreated(String fragmentName);

        void onFragmentAppeared(String fragmentName, EventArgs eventArgs);

        void onFragmentStarted(String fragmentName);

        void onFragmentPaused(String fragmentName, EventArgs eventArgs);
    }

    /**
     * Provides the listeners a window root registry installs on the windows it hooks.
     */
    public interface ListenerProvider {
    }
}
