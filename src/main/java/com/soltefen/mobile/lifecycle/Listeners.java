/*
 * Groups two callback interfaces of the lifecycle package. LifecycleTracker is one
 * FragmentListener and forwards each fragment step to its window observer.
 */
package com.soltefen.mobile.lifecycle;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.view.hooks.ViewElement;

/**
 * Listener types of fragment and window events.
 */
public final class Listeners {

    /**
     * Holds only nested interfaces, so it is never instantiated.
     */
    private Listeners() {
    }

    /**
     * Told by ListenerNotifier about the lifecycle of a fragment screen.
     */
    public interface FragmentListener {

        /**
         * The methods that carry EventArgs are the ones LifecycleTracker turns into the observer's
         * fragment-level calls. The name-only methods become its screen-level calls, and pause
         * becomes both.
         */
        void onFragmentResumed(String fragmentName, EventArgs eventArgs);

        void onFragmentCreated(String fragmentName);

        void onFragmentAppeared(String fragmentName, EventArgs eventArgs);

        void onFragmentStarted(String fragmentName);

        void onFragmentPaused(String fragmentName, EventArgs eventArgs);
    }

    /**
     * Told by a window root registry of the input of the windows it hooks.
     */
    public interface ListenerProvider {
        /** Told of each touch on a hooked window before the window handles it. */
        void onTouchEvent(ViewElement element, MotionEvent event);
        /** Told of each key event on a hooked window before the window handles it. */
        void onKeyEvent(ViewElement element, KeyEvent event);
    }
}
