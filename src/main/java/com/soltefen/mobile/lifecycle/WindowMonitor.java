package com.soltefen.mobile.lifecycle;

import android.app.Activity;
import android.app.Dialog;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.GlassboxFullscreenFlutterView;
import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.events.windows.Dismissible;
import com.soltefen.mobile.exceptions.RootStackException;
import com.soltefen.mobile.exceptions.ScheduleException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.scheduling.Scheduler;
import com.soltefen.mobile.transport.config.Settings;
import com.soltefen.mobile.transport.config.SettingsListener;
import com.soltefen.mobile.utils.ScreenNames;
import com.soltefen.mobile.view.ElementResolver;
import com.soltefen.mobile.view.Screen;
import com.soltefen.mobile.view.ScreenInfo;
import com.soltefen.mobile.view.ScreenTracker;
import com.soltefen.mobile.view.hooks.HookException;
import com.soltefen.mobile.view.hooks.ViewElement;
import com.soltefen.mobile.view.hooks.WindowListener;
import com.soltefen.mobile.view.hooks.WindowManagerResolver;
import com.soltefen.mobile.view.hooks.WindowRootRegistry;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;

/**
 * Hooking and current-element updates for activities and fragments run under one shared lock. Once
 * onMonitorStopped clears the monitoring flag, nothing in this class sets it back to true.
 */
public class WindowMonitor implements WindowObserver, SettingsListener {
    /**
     * The WindowMonitor class monitors windows events and is responsible for hooking discovered windows.
     */

    private static final Logger LOG = LogFactory.getLogger(WindowMonitor.class);

    private final WindowRootRegistry windowRoots;
    private final WindowManagerResolver windowManagerResolver;
    private final ScreenTracker activityTracker;
    private final SensitivityChecker sensitivityChecker;
    private final EventDispatcher eventDispatcher;
    private final Scheduler scheduler;
    private final WindowListener windowListener;
    private final ElementResolver elementResolver;
    private final ListenerNotifier listeners;
    /**
     * Volatile because lifecycle and window callbacks read it while onMonitorStopped may clear it.
     */
    private volatile boolean monitoring = true;
    private final Object lock = new Object();

    /**
     * Returns (null, -1) when the event has no view or the view's context is not an Activity.
     * Otherwise the activity's window is paired with the event's flutter view id.
     */
    private Pair<Object, Integer> resolvePair(EventArgs eventArgs) {
        final View view = eventArgs.getView();
        if (view == null || !(view.getContext() instanceof Activity)) {
            return new Pair<>(null, -1);
        }
        final Activity activity = (Activity) view.getContext();
        final Window window = activity.getWindow();
        return toPairWithId(window, window, eventArgs.getFlutterViewId());
    }

    private Pair<Object, Integer> toPair(Object root, Object scope) {
        return toPairWithId(root, scope, -1);
    }

    /**
     * The pair's first element is always scope, never root. Root is only used to look for a
     * flutter view id, and a flutter view's own id replaces the id passed in.
     */
    private Pair<Object, Integer> toPairWithId(Object root, Object scope, int id) {
        // A window belonging to an activity is checked through its activity for a flutter view id
        Object actualRoot = root;
        if (root instanceof Window && ((Window) root).getContext() instanceof Activity) {
            final Window window = (Window) root;
            actualRoot = window.getContext();
        }
        int flutterId = id;
        if (actualRoot instanceof GlassboxFullscreenFlutterView) {
            final GlassboxFullscreenFlutterView flutterView = (GlassboxFullscreenFlutterView) actualRoot;
            flutterId = flutterView.flutterViewId();
        }
        return new Pair<>(scope, flutterId);
    }

    /**
     * Returns null when the resolver fails, and callers then skip the whole pass.
     */
    private Iterable<Object> getWindowRoots() {
        try {
            return windowManagerResolver.getRoots(windowManagerResolver.getGlobalInstance());
        } catch (RootStackException e) {
            LOG.log('e', e.getMessage(), e);
        } catch (IllegalStateException e) {
            LOG.log('e', "Exception when trying to obtain Window root stack from WindowManagerGlobal resolver", e);
        }
        return null;
    }


    /**
     * An activity with a sensitive screen name is not hooked, but it still becomes the listener's
     * activity and the tracker's current element.
     */
    private void hookActivity(Activity activity) {
        if(shouldHook(activity))
        {
            synchronized (lock) {
                final ViewElement viewElement = elementResolver.resolve(toPair(activity, activity.getWindow()));
                if (viewElement != null) {
                    if (!isSensitiveScreen(activity.getLocalClassName())) {
                        windowRoots.hook(activity, viewElement, listeners);
                    }
                    windowListener.setActivity(activity);
                    activityTracker.setCurrentElement(viewElement);
                }
            }
        }
    }

    /**
     * A scheduling failure is only logged, so the task never runs.
     */
    private void schedule(Scheduler.ScheduleType scheduleType, Runnable task) {
        try {
            scheduler.schedule(task, scheduleType);
        } catch (ScheduleException s) {
            LOG.log('e', "Could not schedule task for token %s due to exception", s, scheduleType);
        }
    }

    /**
     * The tracker's flutter id is used only when it is positive. For example, 3 gives (scope, 3),
     * while 0 or -1 gives (scope, -1), unless root resolves to a flutter view with its own id.
     */
    private Pair<Object, Integer> toPairWithTrackedId(Object root, Object scope) {
        final int flutterViewId = activityTracker.getFlutterViewId();
        return flutterViewId > 0 ? toPairWithId(root, scope, flutterViewId) : toPair(root, scope);
    }

    /**
     * Skips the monitoring and sensitivity checks, so callers gate it with needsRehook. It also
     * leaves the window listener and tracker unchanged.
     */
    private void rehookActivity(Activity activity)
    {
        synchronized (lock) {
            ViewElement viewElement = elementResolver.resolve(toPair(activity, activity.getWindow()));
            if (viewElement != null)
                windowRoots.hook(activity, viewElement, listeners);
            else
                LOG.log('e', "Attempting to hook Activity %s failed, viewElement is NULL", activity.getClass().getSimpleName());
        }
    }

    /**
     * True only when the activity is not hooked, monitoring is on and its screen is not sensitive.
     * While monitoring is off, shouldHook also removes the activity's window callback.
     */
    private boolean needsRehook(Activity activity)
    {
        return !windowRoots.isHooked(activity) && shouldHook(activity) && !isSensitiveScreen(activity.getLocalClassName());
    }

    /**
     * Returns the resolved element even when hook reports false, so an already hooked root still
     * counts in verifyNewRoots. Sensitive roots return null.
     */
    private ViewElement hookRoot(Object root) {
        if (isSensitiveRoot(root)) {
            LOG.log('i', "Scope %s is sensitive, avoiding hooking", root);
            return null;
        }
        final Object scope = windowRoots.getOwner(root);
        ViewElement viewElement = elementResolver.resolve(toPairWithTrackedId(root, scope));

        if (viewElement != null && windowRoots.hook(root, viewElement, listeners)) {
            LOG.log('i', "Successfully hooked %s of owner %s", root, scope);
        }

        else LOG.log('i', "Root %s for scope %s is already hooked", root, scope);

        return viewElement;
    }




    /**
     * The window listener is told about the fragment before the null check, so it learns of it
     * even when no element resolves.
     */
    private void hookFragment(String fragmentName, EventArgs eventArgs) {
        if (monitoring) {
            synchronized (lock) {
                final Pair<Object, Integer> pair = resolvePair(eventArgs);
                ViewElement viewElement = elementResolver.resolve(pair);
                windowListener.setFragment(fragmentName, eventArgs);

                if (viewElement != null) {
                    if (!isSensitiveScreen(eventArgs.getScreenName())) {
                        windowRoots.hook(pair.first, viewElement, listeners);
                    }
                    activityTracker.setCurrentElement(viewElement);
                }
            }
        }
    }

    /**
     * Only a level of exactly 5 counts; any other level is treated as not sensitive.
     */
    private boolean isSensitiveScreen(String screenName) {
        // a sensitivity level of 5 marks the screen as sensitive
        final boolean isSensitive = sensitivityChecker.getSensitivity(screenName) == 5;
        if (isSensitive) {
            LOG.log('d', "Screen %s mark as sensitive", screenName);
        }
        return isSensitive;
    }

    /**
     * Side effect: while monitoring is off, this detaches the window callback from the activity it
     * is given.
     */
    private boolean shouldHook(Activity activity) {
        if (activity == null) {
            LOG.log('d', "activity is null");
            return false;
        }
        if (!monitoring) {
            if (windowRoots.removeCallback(activity.getWindow())) {
                LOG.log('d', "Soltefen monitoring is down, soltefen window callback removed from activity %s", activity.getLocalClassName());
            }
            return false;
        }
        return true;
    }

    /**
     * Non-window roots are never sensitive. A window is sensitive when any activity registered for
     * it has a sensitive name.
     */
    private boolean isSensitiveRoot(Object root) {
        if (!(root instanceof Window)) {
            return false;
        }
        final Window window = (Window) root;
        for (Activity activity : windowRoots.getActivities(window)) {
            if (isSensitiveScreen(activity.getLocalClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only changes through onSettingsChanged or setRecovering.
     */
    private boolean recovering = false;

    /**
     * The registry gets this object as an observer. The ActivityLoaded listener hooks only when
     * the loaded activity differs from the tracker's current one, so repeated loads of the same
     * activity are not hooked again.
     */
    public WindowMonitor(ScreenTracker activityTracker,
                         WindowRootRegistry windowRootStack,
                         WindowManagerResolver windowManagerResolver,
                         Listeners.ListenerProvider windowListenerProvider,
                         WindowListener windowListener,
                         SensitivityChecker sensitivityChecker,
                         EventDispatcher eventDispatcher,
                         Scheduler scheduler,
                         ElementResolver elementResolver,
                         ListenerNotifier listenerNotifier) {
        windowRoots = windowRootStack;
        this.windowManagerResolver = windowManagerResolver;
        this.activityTracker = activityTracker;
        this.windowListener = windowListener;
        this.sensitivityChecker = sensitivityChecker;
        this.eventDispatcher = eventDispatcher;
        this.scheduler = scheduler;
        windowRootStack.addListenerProvider(windowListenerProvider);
        windowRootStack.addObserver(this);
        this.elementResolver = elementResolver;
        this.listeners = listenerNotifier;

        eventDispatcher.addListener(EventDispatcher.EventType.ActivityLoaded, new EventDispatcher.Listener() {
            @Override
            public void onEvent(EventArgs eventArgs) {
                Activity activity = (Activity) eventArgs.getData().get("ActivityLoaded");
                Activity currentActivity = activityTracker.getCurrentActivity();

                if(currentActivity == null || !(currentActivity.equals(activity))) {
                    hookActivity(activity);
                }
            }
        });
    }

    public static EventDispatcher getEventDispatcher(final WindowMonitor monitor) {
        return monitor.eventDispatcher;
    }

    public static ScreenTracker getActivityTracker(final WindowMonitor monitor) {
        return monitor.activityTracker;
    }



    /**
     * The id is captured when the task is created, so removal later on the scheduler uses the hash
     * code from dismissal time.
     */
    public class WindowRemovalTask implements Runnable {
        private int id;

        public WindowRemovalTask(int hashCode) {
            id = hashCode;
        }

        @Override
        public void run() {
            activityTracker.removeWindow(id);
        }
    }

    /**
     * The root argument is ignored; every root is rescanned with no exclusions.
     */
    @Override
    public void onWindowRootsChanged(Object root) {
        if (monitoring) {
            verifyNewRoots(Collections.emptySet());
        }
    }

    /**
     * Hooks allowed Window Roots.
     *
     * @param excludedWindows - window roots which should not be hooked.
     *                        The windows appear in last level of the WindowManager stack and their root callback was changed
     */

    public void verifyNewRoots(Collection<Object> excludedWindows) {
        LOG.log('v', "In verifyNewRoots: %s", excludedWindows);
        final Iterable<Object> roots = getWindowRoots();
        if (roots != null) {
            // push adds to the front, so the elements end up in reverse of root iteration order,
            // with the last hooked root at the head.
            final ArrayDeque<ViewElement> elements = new ArrayDeque<>();
            for (Object root : roots) {
                if (excludedWindows.contains(root)) {
                    LOG.log('d', "Object %s marked as excluded from hooking, ignoring", root);
                    continue;
                }

                // A HookException skips only this root; the rest are still hooked.
                try {
                    final ViewElement viewElement = hookRoot(root);
                    if (viewElement != null) {
                        elements.push(viewElement);
                    }
                } catch (HookException h) {
                    LOG.log('e', "Exception when trying to hook object %s", h, root);
                }
            }
            // Replaces the tracker's elements even when the deque is empty, e.g. when every root
            // was excluded or sensitive.
            activityTracker.setElements(elements);
            // The dialog event is dispatched later on the scheduler. It is dropped when the top
            // element has no root view.
            if (activityTracker.getScreenType().equals(Screen.Type.Dialog)) {
                final View dialogRoot = activityTracker.getTopElement().getRootView();
                if(dialogRoot != null) {
                    schedule(Scheduler.ScheduleType.Event, new Runnable() {
                        @Override
                        public void run() {
                            eventDispatcher.dispatch(EventDispatcher.EventType.DialogPopup, EventArgs.forView(dialogRoot));
                        }
                    });
                } else {
                        LOG.log('e', "Failed extracting root view from dialog , dropping dialog event");
                }
            }
        }
    }


    @Override
    public void onSettingsChanged(Settings settings) {
        // Defaults to false when the setting is absent. Nothing happens unless the value actually
        // changes.
        final Boolean newState = settings.getValue("recoverFromWindowOverwrite", Boolean.FALSE);
        if (recovering != newState) {
            setRecovering(newState);
            // Turning recovery on starts watching the current activity at once instead of waiting
            // for its next appearance.
            if (recovering) {
                monitorWindowOverwrite(activityTracker.getCurrentActivity());
            } else {
                windowListener.stopMonitoring();
            }
        }
    }

    public void setRecovering(boolean recovering) {
        this.recovering = recovering;
    }

    @Override
    public void onMonitorReady() {

    }



    @Override
    public void onPopupChanged(Object root) {
        // Clears the popup only when the current screen is a popup; the root argument is not used.
        if (activityTracker.getScreenType().equals(Screen.Type.Popup)) {
            activityTracker.clearPopup();
        }
    }

    /**
     * Dialog removal is scheduled and keyed by the dialog's hash code. Other dismissibles are
     * removed at once by their window id.
     */
    @Override
    public void onDismissed(Object root) {
        LOG.log('v', "In onDismissed, sender: %s", root);

        if(root instanceof Dismissible) {
            Dismissible dismissible = (Dismissible)root;
            if(dismissible.getTarget() instanceof Dialog) {
                schedule(Scheduler.ScheduleType.Event, new WindowRemovalTask(dismissible.getTarget().hashCode()));
            }
            else {
                activityTracker.removeWindow(dismissible.getWindowId());
            }
        } else if (root instanceof PopupWindow) {
            // The popup is excluded from the rescan, since it may still be listed among the window
            // roots.
            activityTracker.removeWindow(root.hashCode());
            if (monitoring) {
                verifyNewRoots(Collections.singleton(root));
            }
        }
    }


    @Override
    public void onActivityCreated(Object sender, Activity activity, String name) {

    }

    @Override
    public void onActivityResumed(Object sender, Activity activity, String name) {
        hookActivity(activity);
    }

    @Override
    public void onActivityPaused(Object sender, Activity activity, String name) {
    }

    @Override
    public void onActivityStarted(Object sender, Activity activity, String name) {

    }

    @Override
    public void onActivityStopped(Object sender, Activity activity, String name) {

    }

    @Override
    public void onActivityDestroyed(Object sender, Activity activity, String name) {
        // Window ids are hash codes, matching the ids used on dismissal.
        if (activity.getWindow() != null) {
            activityTracker.removeWindow(activity.getWindow().hashCode());
        }
    }

    @Override
    public void onScreenCreated(String screenName) {

    }

    @Override
    public void onFragmentCreated(String screenName, EventArgs eventArgs) {
        hookFragment(screenName, eventArgs);
    }

    @Override
    public void onScreenStarted(String screenName) {

    }

    /**
     * Needs both the event args and their root view. If either is null, the call is logged and
     * nothing is watched.
     */
    public void monitorFragment(String fragmentName, EventArgs eventArgs) {
        if (eventArgs == null) {
            LOG.log('e', "Starting monitoring fragment for window overwrite failed. EventArgs is NULL");
            return;
        }
        if (eventArgs.getRootView() == null) {
            LOG.log('e', "Starting monitoring fragment for window overwrite failed. EventArgs rootView is NULL");
            return;
        }
        windowListener.monitor(eventArgs.getRootView(), fragmentName);
    }

    /**
     * Watches the decor view under the activity's screen name. A missing window or decor view only
     * logs.
     */
    public void monitorWindowOverwrite(Activity activity) {
        if (activity == null) {
            LOG.log('e', "Starting monitoring activity for window overwrite failed. activity is NULL");
            return;
        }
        if (activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            LOG.log('e', "Starting monitoring activity for window overwrite failed. DecorView is NULL");
            return;
        }
        windowListener.monitor(activity.getWindow().getDecorView(), ScreenNames.getActivityName(activity));
    }

    @Override
    public void onFragmentStarted(String screenName, EventArgs eventArgs) {
        if (recovering) {
            monitorFragment(screenName, eventArgs);
        }
    }

    @Override
    public void onActivityAppeared(Object sender, Activity activity, String name) {
        LOG.log('d', "onActivityAppear");
        // Restores the hook first, then starts overwrite monitoring when recovery is on.
        if(needsRehook(activity))
        {
            rehookActivity(activity);
        }

        if (recovering) {
            monitorWindowOverwrite(activity);
        }
    }

    @Override
    public void onScreenPaused(String screenName) {
        // Rehooks the current activity when its window callback is no longer hooked by the time a
        // screen pauses.
        Activity activity = activityTracker.getCurrentActivity();
        if (needsRehook(activity)) {
            LOG.log('e', "Window callback was overriden on screen %s, rehooking window to last activity %s", screenName, activity.getClass().getSimpleName());
            rehookActivity(activity);
        }
    }

    @Override
    public void onFragmentPaused(String screenName, EventArgs eventArgs) {
    }

    @Override
    public void onScreenUpdated(ScreenInfo screenInfo) {

    }

    @Override
    public void onMonitorStopped() {
        LOG.log('d', "Monitor stops");

        // Only the current activity's callback is removed here. Others are detached when
        // shouldHook next sees them with monitoring off.
        Activity currentActivity = activityTracker.getCurrentActivity();
        if(currentActivity != null) {
            windowRoots.removeCallback(currentActivity.getWindow());
        }

        monitoring = false;
    }

    @Override
    public Collection<Integer> getMonitoredTypes() {
        return Settings.MONITORED_TYPES;
    }
}
