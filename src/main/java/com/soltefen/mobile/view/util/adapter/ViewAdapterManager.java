/*
 * Attaches adapters to the views of the shown activity. When views are ready it walks the root
 * view and offers each view to every adapter that supports its class. adapt picks only the first
 * supporting adapter in list order, while attach bypasses the list and records the view in the
 * default adapter. isTracked asks every adapter, and when an activity disappears the focused
 * view's adapter is told to detach so pending reports go out. A settings change can drop the edit
 * text adapter from the shared list.
 */
package com.soltefen.mobile.view.util.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.event.PrivacyRules;
import com.soltefen.mobile.lifecycle.LifecycleTracker;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ScreenTracker;
import com.soltefen.mobile.transport.config.Settings;
import com.soltefen.mobile.transport.config.SettingsListener;
import com.soltefen.mobile.view.util.ViewHierarchyScanner;
import com.soltefen.mobile.view.util.ViewUtils;
import com.soltefen.mobile.view.util.filter.ElementFilter;
import com.soltefen.mobile.views.ViewTraverser.BaseViewVisitor;
import com.soltefen.mobile.views.ViewTraverser.VisitResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Attaches view adapters to the views of the shown activity and tracks adapted views.
 */
public class ViewAdapterManager implements ViewTracker, LifecycleTracker.ActivityListener, LifecycleTracker.ScreenListener, ViewAttacher, SettingsListener {

    private static final Logger LOG = LogFactory.getLogger(ViewAdapterManager.class);

    /**
     * Also appended to the list; with the first constructor it is a ViewHashAdapter, which
     * supports no class, so only attach and isTracked ever reach it.
     */
    private ViewAdapter defaultAdapter;

    private ScanListener scanListener = new ScanListener();

    private Collection<ViewAdapter> adapters;

    /**
     * @param unpredictableElementFilter dynamically filtered elements.
     */
    public ViewAdapterManager(EventDispatcher eventSink, Settings settings, ElementFilter unpredictableElementFilter, ScreenTracker screenTracker) {
        // Order matters: adapt takes the first adapter that supports a class, so the edit text
        // adapter wins over the filtered one for any view both support.
        adapters = new ArrayList<>();
        adapters.add(new EditTextAdapter(eventSink, screenTracker));
        adapters.add(new FilteredViewAdapter(unpredictableElementFilter, settings));
        this.defaultAdapter = new ViewHashAdapter();
        adapters.add(defaultAdapter);
    }

    /**
     * Appends defaultAdapter to the passed collection itself, so that collection must be
     * modifiable, and the caller shares it with this manager.
     */
    public ViewAdapterManager(Collection<ViewAdapter> adapters, ViewAdapter defaultAdapter) {
        this.adapters = adapters;
        adapters.add(defaultAdapter);
        this.defaultAdapter = defaultAdapter;
    }

    private ViewAdapter findAdapter(Class<?> clazz) {
        for (ViewAdapter adapter : adapters) {
            if (adapter.supportsClass(clazz)) {
                return adapter;
            }
        }
        return null;
    }

    private void scanView(View view) {
        ViewHierarchyScanner.getInstance().getTraverser().traverse(view, scanListener);
    }

    /**
     * Removes the edit text adapter when text actions are excluded.
     */
    @Override
    public void onSettingsChanged(Settings settings) {
        // Removal is one way: nothing in this class adds the edit text adapter back when the
        // exclusion is lifted, and views already proxied keep their focus listeners.
        Set excluded = settings.get("excludedActions", Collections.emptySet());
        if (excluded.contains(PrivacyRules.SetText)) {
            Iterator<ViewAdapter> iter = adapters.iterator();
            while (iter.hasNext()) {
                ViewAdapter adapter = iter.next();
                if (adapter instanceof EditTextAdapter) {
                    iter.remove();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Object controller, Activity activity, String state) {

    }

    /**
     * Attaches the first adapter that supports the view's class.
     *
     * @param view the view to adapt
     * @return true if the view was adapted
     */
    @Override
    public boolean adapt(View view) {
        // Returns false when no adapter supports the class or the chosen one declines, for example
        // an edit text that already carries a proxy.
        ViewAdapter adapter = findAdapter(view.getClass());
        if ((adapter != null) && adapter.attach(view)) {
            LOG.log('i', "view adapted type:%s hash:%d", view.getClass().getSimpleName(), view.hashCode());
            return true;
        }
        return false;
    }

    @Override
    public void onActivityStarted(Object controller, Activity activity, String state) {

    }

    @Override
    public boolean isTracked(View view) {
        for (ViewAdapter adapter : adapters) {
            if (adapter.isTracked(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void attach(View view) {
        defaultAdapter.attach(view);
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onActivityResumed(Object controller, Activity activity, String state) {

    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onActivityAppear(Object controller, Activity activity, String state) {
        LOG.log('d', "onActivityAppear");
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onViewsReady(Object controller, Activity activity, String state) {
        // Only a ViewGroup root is scanned; a null window or a plain-view root leaves the screen
        // unscanned.
        View decorView = ViewUtils.getRootView(activity.getWindow());
        if (decorView instanceof ViewGroup) {
            LOG.log('i', "begin views scanning started at %d", System.currentTimeMillis());
            scanView(decorView);
            LOG.log('i', "view scanning ended at %d", System.currentTimeMillis());
        }
    }

    @Override
    public void onActivityStopped(Object controller, Activity activity, String state) {

    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public Collection<Integer> getMonitoredTypes() {
        return Settings.MONITORED_TYPES;
    }

    @SuppressWarnings("WeakerAccess")
    @Override
    public void onActivityDisappear(Object controller, Activity activity, String state) {
        // Only the view holding focus is detached, which lets the edit text adapter send a pending
        // focus-loss report for it before the screen goes away.
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            ViewAdapter adapter = findAdapter(focused.getClass());
            if (adapter != null) {
                adapter.detach(focused);
            }
        }
    }

    public class ScanListener extends BaseViewVisitor {

        @Override
        public VisitResult visit(View view) {
            // Unlike adapt, every supporting adapter is attached, not just the first; the result
            // is Continue for every view, whatever the adapters did.
            Iterator<ViewAdapter> iterator = adapters.iterator();
            while (iterator.hasNext()) {
                ViewAdapter adapter = iterator.next();
                if (adapter.supportsClass(view.getClass())) {
                    if (adapter.attach(view)) {
                        LOG.log('i', "View adapted type:%s hash:%d", view.getClass().getSimpleName(), view.hashCode());
                    }
                }
            }
            return VisitResult.Continue;
        }
    }
}
