/*
 * Bundles what a dispatched event carries to its listeners. Each constructor fills a different
 * subset of the fields and leaves the rest null, while the named-value map always exists and grows
 * through put. Listeners read the entries they expect by key and cast them themselves.
 */
package com.soltefen.mobile.events;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * The data of one dispatched event: a name or the activity and screen it happened on, the views it
 * concerns, and named values.
 */
public class EventArgs {

    /**
     * Never null; getData returns this map itself, so a listener's changes are seen by the
     * listeners that run after it.
     */
    private final Map<String, Object> data = new HashMap<>();
    private String name;
    private Class<?> activityClass;
    private String screenName;
    private String activityName;
    private View rootView;
    private View view;

    public EventArgs(String name) {
        this.name = name;
    }

    public EventArgs(View view) {
        this.view = view;
        // The root is derived from the view, and both stay null when no view is given.
        this.rootView = view != null ? view.getRootView() : null;
    }

    public EventArgs(Class<?> activityClass, String screenName, String activityName, View rootView, View view) {
        this.activityClass = activityClass;
        this.screenName = screenName;
        this.activityName = activityName;
        this.rootView = rootView;
        this.view = view;
    }

    public static EventArgs forView(View view) {
        return new EventArgs(view);
    }

    /**
     * Returns this for chaining; putting the same key again replaces the earlier value.
     */
    public EventArgs put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getName() {
        return name;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getActivityName() {
        return activityName;
    }

    public View getRootView() {
        return rootView;
    }

    public View getView() {
        return view;
    }

    public int getFlutterViewId() {
        Object id = data.get("flutterViewId");
        // Only an Integer counts: a missing entry, or one stored as a Long, gives -1.
        return id instanceof Integer ? (Integer) id : -1;
    }

    @Override
    public String toString() {
        return "EventArgs{name=" + name + ", screen=" + screenName + ", data=" + data + "}";
    }
}
