/*
 * Declares the window observer that LifecycleTracker drives. Activity calls carry the sender, the
 * activity and its screen name; screen calls carry only a name; fragment calls add the EventArgs
 * of the step.
 */
package com.soltefen.mobile.lifecycle;

import android.app.Activity;

import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.view.ScreenInfo;

/**
 * Observer of window roots, activity and fragment screens and of the monitor's own start and stop.
 */
public interface WindowObserver {

    void onWindowRootsChanged(Object root);

    void onMonitorReady();

    void onPopupChanged(Object root);

    void onDismissed(Object root);

    void onActivityCreated(Object sender, Activity activity, String name);

    void onActivityResumed(Object sender, Activity activity, String name);

    void onActivityPaused(Object sender, Activity activity, String name);

    void onActivityStarted(Object sender, Activity activity, String name);

    void onActivityStopped(Object sender, Activity activity, String name);

    void onActivityDestroyed(Object sender, Activity activity, String name);

    /**
     * Called after onActivityResumed, once the decor view's posted step runs, and before the
     * screen listeners hear of the appearance.
     */
    void onActivityAppeared(Object sender, Activity activity, String name);

    void onScreenCreated(String screenName);

    void onFragmentCreated(String screenName, EventArgs eventArgs);

    void onScreenStarted(String screenName);

    void onFragmentStarted(String screenName, EventArgs eventArgs);

    void onScreenPaused(String screenName);

    /**
     * LifecycleTracker follows this with onScreenPaused for the same name.
     */
    void onFragmentPaused(String screenName, EventArgs eventArgs);

    void onScreenUpdated(ScreenInfo screenInfo);

    void onMonitorStopped();
}
