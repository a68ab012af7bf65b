/*
 * An immutable value holding what ElementResolver found for one window scope. The tracker and the
 * hooks read it. Only getActivity does any work: it finds the activity either from the owner or by
 * unwrapping the window's or root view's context.
 */
package com.soltefen.mobile.view.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.Window;

import com.soltefen.mobile.view.Screen;

/**
 * One tracked window element: the scope that owns a window (activity, dialog or popup), its
 * window and root view, its screen type, its window id (the hash code the owner is removed by)
 * and its flutter view id (-1 for none).
 */
public class ViewElement {

    private final Screen.Type type;
    private final Object owner;
    private final Window window;
    private final View rootView;
    /**
     * ScreenTracker compares this to replace or remove entries, so two elements with the same id
     * stand for the same window.
     */
    private final int windowId;
    private final int flutterViewId;

    public ViewElement(Screen.Type type, Object owner, Window window, View rootView, int windowId, int flutterViewId) {
        this.type = type;
        this.owner = owner;
        this.window = window;
        this.rootView = rootView;
        this.windowId = windowId;
        this.flutterViewId = flutterViewId;
    }

    public Screen.Type getType() {
        return type;
    }

    public Object getOwner() {
        return owner;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * @return the element's root view, or null when it has none
     */
    public View getRootView() {
        return rootView;
    }

    public int getWindowId() {
        return windowId;
    }

    public int getFlutterViewId() {
        return flutterViewId;
    }

    /**
     * The owning activity, or the activity the window's or root view's context wraps; null when
     * there is none.
     */
    public Activity getActivity() {
        // The window's context is preferred; the root view's context is used only for an element
        // without a window, such as a popup.
        return activityOf(owner, window != null ? window.getContext() : rootView != null ? rootView.getContext() : null);
    }

    /**
     * The owner when it is an activity, else the activity the context wraps, or null.
     */
    public static Activity activityOf(Object owner, Context context) {
        if (owner instanceof Activity) {
            return (Activity) owner;
        }
        // Unwraps ContextWrapper layers until an Activity or a non-wrapper is reached. For
        // example, a ContextThemeWrapper around an activity yields the activity, while an
        // application context or a null context yields null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    @Override
    public String toString() {
        return "ViewElement{" + type + ", owner=" + owner + ", id=" + windowId + "}";
    }
}
