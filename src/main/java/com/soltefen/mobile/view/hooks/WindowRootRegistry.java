/*
 * Installs and removes hooks on window roots and fans events out to two listener lists. For
 * activities, dialogs and windows it replaces the Window.Callback with a HookedCallback that keeps
 * the original, so getOriginalCallback, isHooked and removeCallback can recognise and undo it.
 * Popups get a touch interceptor and a detach listener instead, and are tracked in a weak set.
 * Touch and key events go to the listener providers, while detaches and popup dismissals go to the
 * observers. watchRoots makes each window-manager addition post a rescan to the main thread.
 */
package com.soltefen.mobile.view.hooks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.PopupWindow;

import com.soltefen.mobile.events.windows.Dismissible;
import com.soltefen.mobile.exceptions.RootStackException;
import com.soltefen.mobile.lifecycle.ListenerNotifier;
import com.soltefen.mobile.lifecycle.Listeners;
import com.soltefen.mobile.lifecycle.WindowObserver;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.ReflectionHelper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hooks window roots (activities, windows, dialogs, popups) and tells its observers about window
 * changes. Hooking a window wraps its Window.Callback in a HookedCallback that hands each touch and
 * key event to the listener providers and forwards everything to the original callback; a popup
 * gets a touch interceptor instead. While watching, each window the window manager adds makes the
 * observers rescan the roots.
 */
public class WindowRootRegistry {

    private static final Logger LOG = LogFactory.getLogger(WindowRootRegistry.class);

    private final WindowManagerResolver windowManagerResolver;
    /**
     * Copy-on-write, so events can iterate the providers while another thread adds one without a
     * ConcurrentModificationException.
     */
    private final List<Listeners.ListenerProvider> providers = new CopyOnWriteArrayList<>();
    /**
     * Read by rootsChanged, the popup detach listener and every HookedCallback, so an observer
     * added later still hears from windows hooked earlier.
     */
    private final List<WindowObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Marks popups already hooked so that a second hook doesn't chain another interceptor; the
     * weak keys don't keep a popup alive, and the synchronized wrapper serialises add and remove.
     */
    private final Set<PopupWindow> hookedPopups = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<PopupWindow, Boolean>()));
    /**
     * Bound to the main looper so observers always hear of root changes on the main thread,
     * whichever thread added the window.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable rootsChanged = new Runnable() {
        @Override
        public void run() {
            for (WindowObserver observer : observers) {
                // Passes null, so observers learn only that the roots changed, not which ones.
                observer.onWindowRootsChanged(null);
            }
        }
    };

    public WindowRootRegistry(WindowManagerResolver windowManagerResolver) {
        this.windowManagerResolver = windowManagerResolver;
    }

    /**
     * The callback a window had before it was hooked, or its callback when it is not hooked.
     */
    public static Window.Callback getOriginalCallback(Window window) {
        final Window.Callback callback = window.getCallback();
        // Unwraps one level only, which is enough because hook never wraps a HookedCallback; for
        // example, a window whose callback is a HookedCallback over an activity gives the
        // activity.
        return callback instanceof HookedCallback ? ((HookedCallback) callback).original : callback;
    }

    /**
     * Hooks the window of an activity or dialog, a window, or a popup. Hooking an already hooked
     * root only gives it the new element.
     *
     * @return true when the root was hooked now, false when it was already hooked
     * @throws HookException when the root is of no kind that can be hooked
     */
    public boolean hook(Object root, ViewElement viewElement, ListenerNotifier listenerNotifier) {
        // Popups are checked first because a PopupWindow has no Window to hook.
        if (root instanceof PopupWindow) {
            return hookPopup((PopupWindow) root, viewElement);
        }
        // Anything else, such as a plain View root, leaves window null and ends in HookException.
        final Window window = root instanceof Activity ? ((Activity) root).getWindow()
                : root instanceof Dialog ? ((Dialog) root).getWindow()
                : root instanceof Window ? (Window) root : null;
        if (window == null || window.getCallback() == null) {
            throw new HookException("Can't hook " + root + ": no window callback");
        }
        final Window.Callback callback = window.getCallback();
        // Hooking again keeps the original callback and swaps in only the element, so a window is
        // never wrapped twice and later touches carry the newest element.
        if (callback instanceof HookedCallback) {
            ((HookedCallback) callback).element = viewElement;
            return false;
        }
        // The callback in place now becomes the original, and getOriginalCallback and
        // removeCallback later read it back from the wrapper.
        window.setCallback(new HookedCallback(callback, viewElement));
        return true;
    }

    public boolean isHooked(Activity activity) {
        // Only a HookedCallback set directly on the activity's window counts; if the app has put
        // its own callback on top, this is false.
        return activity != null && activity.getWindow() != null
                && activity.getWindow().getCallback() instanceof HookedCallback;
    }

    /**
     * Puts the original callback back.
     *
     * @return true when a hook was removed from the window
     */
    public boolean removeCallback(Window window) {
        if (window == null || !(window.getCallback() instanceof HookedCallback)) {
            return false;
        }
        // The element goes away with the wrapper, so a later hook starts a fresh HookedCallback.
        window.setCallback(((HookedCallback) window.getCallback()).original);
        return true;
    }

    /**
     * @return the scope that owns the root: the dialog of a dialog's window, else the root itself
     * (an activity's window stands for its activity)
     */
    public Object getOwner(Object root) {
        // A dialog sets itself as its window's callback, so an original callback that is a Dialog
        // marks a dialog window; an activity's window is returned as it is.
        if (root instanceof Window && getOriginalCallback((Window) root) instanceof Dialog) {
            return getOriginalCallback((Window) root);
        }
        return root;
    }

    /**
     * The activity the window belongs to (its own, or the one its dialog was shown in); empty
     * when there is none.
     */
    public Iterable<Activity> getActivities(Window window) {
        // The original callback is tried as the owner first, then the window's context is
        // unwrapped; for example, a dialog window shown from an activity yields that activity
        // through its context.
        final Activity activity = ViewElement.activityOf(getOriginalCallback(window), window.getContext());
        return activity != null ? Collections.singletonList(activity) : Collections.<Activity>emptyList();
    }

    public void addListenerProvider(Listeners.ListenerProvider listenerProvider) {
        providers.add(listenerProvider);
    }

    public void addObserver(WindowObserver observer) {
        observers.add(observer);
    }

    /**
     * Tells the observers on the main thread, after each window the window manager adds, that the
     * roots changed. A failure is logged and leaves nothing watched.
     */
    public void watchRoots() {
        setRootsWatcher(rootsChanged);
    }

    public void unwatchRoots() {
        setRootsWatcher(null);
    }

    private void setRootsWatcher(final Runnable task) {
        try {
            // The real task is wrapped so that onAdded, which runs on whatever thread the window
            // manager adds from, only posts it to the main thread; a null task removes the
            // watcher.
            windowManagerResolver.watchViews(windowManagerResolver.getGlobalInstance(), task == null ? null : new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(task);
                }
            });
        } catch (RootStackException | IllegalStateException e) {
            // Both failures are only logged, so callers of watchRoots and unwatchRoots never see
            // an exception.
            LOG.log('e', "Could not watch the window roots", e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean hookPopup(final PopupWindow popup, final ViewElement viewElement) {
        // add returns false for a popup already in the set, which stops a second interceptor from
        // being chained onto the first.
        if (!hookedPopups.add(popup)) {
            return false;
        }
        View.OnTouchListener interceptor;
        try {
            // The current interceptor is read by reflection so the new one can chain to it; any
            // failure counts as having no previous interceptor.
            interceptor = (View.OnTouchListener) ReflectionHelper.getInstance()
                    .getFieldValue(popup, PopupWindow.class.getName(), "mTouchInterceptor");
        } catch (ReflectiveOperationException | RuntimeException e) {
            interceptor = null;
        }
        final View.OnTouchListener previous = interceptor;
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                notifyTouch(viewElement, event);
                // The touch counts as consumed only when the previous interceptor consumes it;
                // with none set this returns false and the popup handles the touch as usual.
                return previous != null && previous.onTouch(view, event);
            }
        });
        // Without a content view there is no root to listen on, so the popup stays in hookedPopups
        // until its weak key is cleared.
        final View root = popup.getContentView() != null ? popup.getContentView().getRootView() : null;
        if (root != null) {
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Dropping the listener and forgetting the popup lets the popup be hooked
                    // afresh if it is shown again.
                    view.removeOnAttachStateChangeListener(this);
                    hookedPopups.remove(popup);
                    for (WindowObserver observer : observers) {
                        observer.onPopupChanged(popup);
                        observer.onDismissed(popup);
                    }
                }
            });
        }
        return true;
    }

    private void notifyTouch(ViewElement element, MotionEvent event) {
        for (Listeners.ListenerProvider provider : providers) {
            try {
                // Each provider is isolated: a throw is logged and the remaining providers still
                // get the event, so one provider that throws can't break the app's touch handling.
                provider.onTouchEvent(element, event);
            } catch (Throwable t) {
                LOG.log('e', "Listener provider %s failed on a touch", t, provider);
            }
        }
    }


    /**
     * Forwards every call to the window's original callback, telling the listener providers of
     * touch and key events first and the observers when the window is detached (a dialog
     * dismissed, an activity's window gone).
     */
    public class HookedCallback implements Window.Callback {

        /**
         * The callback in place at hook time; getOriginalCallback and removeCallback read it
         * through the outer class.
         */
        private final Window.Callback original;
        /**
         * volatile because hook may replace it on a window that is already hooked while events are
         * being dispatched.
         */
        private volatile ViewElement element;

        HookedCallback(Window.Callback original, ViewElement element) {
            this.original = original;
            this.element = element;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            notifyTouch(element, event);
            // Providers see the touch before the app does, and the app's return value is passed
            // back unchanged.
            return original.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            for (Listeners.ListenerProvider provider : providers) {
                try {
                    // The same per-provider isolation as notifyTouch, written inline for key
                    // events.
                    provider.onKeyEvent(element, event);
                } catch (Throwable t) {
                    LOG.log('e', "Listener provider %s failed on a key event", t, provider);
                }
            }
            return original.dispatchKeyEvent(event);
        }

        @Override
        public void onDetachedFromWindow() {
            // The original runs first, so the app finishes its own detach work before the
            // observers hear of the dismissal, which carries the element's owner and window id.
            original.onDetachedFromWindow();
            final Dismissible dismissible = new Dismissible(element.getOwner(), element.getWindowId());
            for (WindowObserver observer : observers) {
                observer.onDismissed(dismissible);
            }
        }

        /**
         * The remaining methods only forward, so the app sees them as if no hook were there; any
         * Window.Callback method not overridden here runs the interface's default instead of
         * reaching the original.
         */
        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return original.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return original.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return original.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return original.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return original.onCreatePanelView(featureId);
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return original.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return original.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return original.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return original.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            original.onWindowAttributesChanged(attrs);
        }

        @Override
        public void onContentChanged() {
            original.onContentChanged();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            original.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void onAttachedToWindow() {
            original.onAttachedToWindow();
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            original.onPanelClosed(featureId, menu);
        }

        @Override
        public boolean onSearchRequested() {
            return original.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return original.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return original.onWindowStartingActionMode(callback);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return original.onWindowStartingActionMode(callback, type);
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            original.onActionModeStarted(mode);
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            original.onActionModeFinished(mode);
        }

        @Override
        public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
            original.onProvideKeyboardShortcuts(data, menu, deviceId);
        }

        @Override
        public void onPointerCaptureChanged(boolean hasCapture) {
            original.onPointerCaptureChanged(hasCapture);
        }
    }
}
