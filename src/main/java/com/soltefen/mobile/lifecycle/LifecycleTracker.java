/*
 * Turns the Android activity callbacks into the SDK's own notifications. Each one is sent with
 * this tracker as the sender and the screen name from ScreenNames. Every callback tells the window
 * observer first and then the registered listeners, except pause, where the screen listeners hear
 * of the disappearance before the observer does. Resume posts a second step to the decor view,
 * which reports the appearance, views ready and ActivityLoaded in that order. A count of started
 * activities, kept across callbacks on the main thread, decides when AppBackground is sent.
 * Fragment events come back through the FragmentListener methods.
 */
package com.soltefen.mobile.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.utils.ScreenNames;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's activity lifecycle hub, registered with the application. It tells the window observer
 * and the activity and screen listeners of each activity step (the screen appears and its views are
 * ready once its window is laid out after resume, and disappears on pause), registers a
 * FragmentLifecycleTracker on each activity's FragmentManager, carries the ListenerNotifier's
 * fragment events on to the window observer, dispatches ActivityLoaded when an activity finished
 * loading and AppBackground when the app's last started activity stops.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks, Listeners.FragmentListener {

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

    /**
     * Receives ActivityLoaded once per resume, and AppBackground when the started count drops to
     * zero.
     */
    private final EventDispatcher eventDispatcher;
    /**
     * Used here only to build each activity's FragmentLifecycleTracker.
     */
    private final ListenerNotifier listenerNotifier;
    /**
     * Told of every activity step, including destroy, which the listeners never hear of.
     */
    private final WindowObserver windowObserver;
    /**
     * Copy-on-write, so a listener may be added from any thread even while a callback iterates;
     * each loop runs over the list as it was when the loop began.
     */
    private final List<ActivityListener> activityListeners = new CopyOnWriteArrayList<>();
    private final List<ScreenListener> screenListeners = new CopyOnWriteArrayList<>();
    /**
     * Activities started and not yet stopped. It is touched only from the lifecycle callbacks,
     * which Android delivers on the main thread, so it needs no lock.
     */
    private int startedActivities;

    public LifecycleTracker(EventDispatcher eventDispatcher, ListenerNotifier listenerNotifier, WindowObserver windowObserver) {
        this.eventDispatcher = eventDispatcher;
        this.listenerNotifier = listenerNotifier;
        this.windowObserver = windowObserver;
    }

    public void addActivityListener(ActivityListener listener) {
        activityListeners.add(listener);
    }

    public void addScreenListener(ScreenListener listener) {
        screenListeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        final String name = ScreenNames.getActivityName(activity);
        // registerFragmentLifecycleCallbacks on the platform FragmentManager exists from Android O
        // (API 26), so older devices report no fragment events. The final true makes the callbacks
        // cover nested child fragments too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(
                    new FragmentLifecycleTracker(listenerNotifier, true), true);
        }
        // The observer is told before the activity listeners, and the same order holds for start,
        // resume and stop.
        windowObserver.onActivityCreated(this, activity, name);
        for (ActivityListener listener : activityListeners) {
            listener.onActivityCreated(this, activity, name);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counted before anyone is told, so the count already includes this activity while its
        // start is reported.
        startedActivities++;
        final String name = ScreenNames.getActivityName(activity);
        windowObserver.onActivityStarted(this, activity, name);
        for (ActivityListener listener : activityListeners) {
            listener.onActivityStarted(this, activity, name);
        }
    }

    /**
     * The screen appears once the activity's window is laid out: the decor view runs the step
     * after its first layout.
     */
    @Override
    public void onActivityResumed(final Activity activity) {
        final String name = ScreenNames.getActivityName(activity);
        windowObserver.onActivityResumed(this, activity, name);
        for (ActivityListener listener : activityListeners) {
            listener.onActivityResumed(this, activity, name);
        }
        // Posting to the decor view queues this step on the main thread behind the pending layout,
        // so the resume callback returns before the screen counts as appeared.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                windowObserver.onActivityAppeared(LifecycleTracker.this, activity, name);
                for (ScreenListener listener : screenListeners) {
                    listener.onActivityAppear(LifecycleTracker.this, activity, name);
                    // Each screen listener gets appear and then views ready back to back, before
                    // the next listener is told.
                    listener.onViewsReady(LifecycleTracker.this, activity, name);
                }
                // Sent once all screen listeners have run, with the activity itself as the value
                // under "ActivityLoaded".
                eventDispatcher.dispatch(EventDispatcher.EventType.ActivityLoaded,
                        new EventArgs("ActivityLoaded").put("ActivityLoaded", activity));
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        final String name = ScreenNames.getActivityName(activity);
        // Screen listeners hear that the screen disappears before the observer hears of the pause,
        // which is the reverse of the resume order.
        for (ScreenListener listener : screenListeners) {
            listener.onActivityDisappear(this, activity, name);
        }
        windowObserver.onActivityPaused(this, activity, name);
    }

    /**
     * When no started activity is left, the app went to the background: AppBackground carries the
     * time it began ("backgroundStartTime", epoch milliseconds).
     */
    @Override
    public void onActivityStopped(Activity activity) {
        final String name = ScreenNames.getActivityName(activity);
        windowObserver.onActivityStopped(this, activity, name);
        for (ActivityListener listener : activityListeners) {
            listener.onActivityStopped(this, activity, name);
        }
        // The guard keeps a stop without a counted start, such as an activity started before this
        // tracker was registered, from driving the count negative. Example: A starts (1), B starts
        // (2), A stops (1), B stops (0), and AppBackground is sent once.
        if (startedActivities > 0 && --startedActivities == 0) {
            eventDispatcher.dispatch(EventDispatcher.EventType.AppBackground,
                    new EventArgs("AppBackground").put("backgroundStartTime", System.currentTimeMillis()));
        }
    }

    /**
     * Nothing is saved, since the tracker keeps no state per activity.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the observer hears of destruction; the listener interfaces have no destroy step.
        windowObserver.onActivityDestroyed(this, activity, ScreenNames.getActivityName(activity));
    }

    // Fragment events from the ListenerNotifier, in the window observer's shapes: a fragment's
    // view exists from resume on, so a resume is when the observer hooks and watches it.

    @Override
    public void onFragmentCreated(String fragmentName) {
        // Fragment creation reaches the observer in its screen-level form, by name only.
        windowObserver.onScreenCreated(fragmentName);
    }

    @Override
    public void onFragmentStarted(String fragmentName) {
        windowObserver.onScreenStarted(fragmentName);
    }

    @Override
    public void onFragmentResumed(String fragmentName, EventArgs eventArgs) {
        // A resume is reported as fragment created and then fragment started, both with the same
        // EventArgs.
        windowObserver.onFragmentCreated(fragmentName, eventArgs);
        windowObserver.onFragmentStarted(fragmentName, eventArgs);
    }

    @Override
    public void onFragmentAppeared(String fragmentName, EventArgs eventArgs) {
        // An appearance is passed on as a further fragment start.
        windowObserver.onFragmentStarted(fragmentName, eventArgs);
    }

    @Override
    public void onFragmentPaused(String fragmentName, EventArgs eventArgs) {
        // The fragment-level pause goes first, then the screen-level pause by name.
        windowObserver.onFragmentPaused(fragmentName, eventArgs);
        windowObserver.onScreenPaused(fragmentName);
    }
}
