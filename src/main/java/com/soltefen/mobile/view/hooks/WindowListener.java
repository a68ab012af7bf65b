/*
 * Holds the current activity weakly, along with the names used for logging, and registers one
 * global layout listener on a single watched view at a time. Each layout pass re-checks the
 * activity's window. If its callback is no longer a HookedCallback, it resolves a fresh element
 * and hooks the window again. No check runs until monitor has been called, and stopMonitoring
 * removes the listener.
 */
package com.soltefen.mobile.view.hooks;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewTreeObserver;

import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.lifecycle.SensitivityChecker;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ElementResolver;

import java.lang.ref.WeakReference;

/**
 * Follows the current activity and fragment and watches one view at a time: after each layout of
 * the watched view it checks that the current activity's window callback is still hooked, and
 * hooks it again when the app put its own callback in place, unless the activity's screen is
 * sensitive.
 */
public class WindowListener {

    private static final Logger LOG = LogFactory.getLogger(WindowListener.class);

    private final WindowRootRegistry windowRoots;
    private final ElementResolver elementResolver;
    private final SensitivityChecker sensitivityChecker;
    /**
     * Weak so that a finished activity can still be collected; volatile because the layout
     * listener reads it without taking the lock.
     */
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);
    private volatile String fragmentName;
    private View watchedView;
    private volatile String screenName;

    /**
     * One shared listener instance, so removeOnGlobalLayoutListener in stopMonitoring finds the
     * same object that monitor added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener check = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final Activity current = activity.get();
            if (current != null && !windowRoots.isHooked(current)
                    && sensitivityChecker.getSensitivity(current.getLocalClassName()) != 5) {
                // Resolving from the window with -1 lets ElementResolver fall back from the app's
                // callback to the activity that owns this window.
                final ViewElement element = elementResolver.resolve(new Pair<Object, Integer>(current.getWindow(), -1));
                if (element != null) {
                    // A null notifier is passed; hook wraps whatever callback is now in place,
                    // keeping the app's callback as the original.
                    windowRoots.hook(current, element, null);
                    LOG.log('w', "Window callback of screen %s (fragment %s) was overwritten, rehooked", screenName, fragmentName);
                }
            }
        }
    };

    public WindowListener(WindowRootRegistry windowRoots, ElementResolver elementResolver,
                          SensitivityChecker sensitivityChecker) {
        this.windowRoots = windowRoots;
        this.elementResolver = elementResolver;
        this.sensitivityChecker = sensitivityChecker;
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public synchronized void setFragment(String fragmentName, EventArgs eventArgs) {
        this.fragmentName = fragmentName;
    }

    public synchronized void stopMonitoring() {
        if (watchedView != null) {
            watchedView.getViewTreeObserver().removeOnGlobalLayoutListener(check);
            watchedView = null;
        }
    }

    /**
     * Watches the view in place of the one watched before.
     */
    public synchronized void monitor(View view, String screenName) {
        // Detaching from the old view first keeps at most one view watched.
        stopMonitoring();
        this.screenName = screenName;
        watchedView = view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(check);
    }
}
