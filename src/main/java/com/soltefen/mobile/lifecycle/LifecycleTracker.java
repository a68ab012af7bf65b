package com.soltefen.mobile.lifecycle;

import android.app.Activity;

/**
 * Listener types told about the activity lifecycle: the lifecycle steps and the showing of an
 * activity's screen.
 */
public final class LifecycleTracker {

    private LifecycleTracker() {
    }

    /**
     * Told about the lifecycle steps of an activity.
     */
    public interface ActivityListener {

        void onActivityCreated(Object controller, Activity activity, String state);

        void onActivityStarted(Object controller, Activity activity, String state);

        void onActivityResumed(Object controller, Activity activity, String state);

        void onActivityStopped(Object controller, Activity activity, String state);
    }

    /**
     * Told when an activity's screen appears, when its views are ready and when it disappears.
     */
    public interface ScreenListener {

        void onActivityAppear(Object controller, Activity activity, String state);

        void onViewsReady(Object controller, Activity activity, String state);

        void onActivityDisappear(Object controller, Activity activity, String state);
    }
}
