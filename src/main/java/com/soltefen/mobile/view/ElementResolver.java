/*
 * Turns a scope pair into a new ViewElement. It first unwraps a Window to the owner behind its
 * callback, then picks the screen type, window, root view and window id by the owner's kind. Each
 * call builds a fresh element and nothing is cached.
 */
package com.soltefen.mobile.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.view.hooks.ViewElement;
import com.soltefen.mobile.view.hooks.WindowRootRegistry;

/**
 * Resolves a scope and its flutter view id (-1 for none) to the element tracking it. A window
 * scope stands for its owner (the activity or dialog behind its callback, or the activity whose
 * window it is). Activity elements are keyed by their window's hash code, dialogs and popups by
 * their own.
 */
public class ElementResolver {

    /**
     * @return the element, or null when the scope is null or of no known kind
     */
    public ViewElement resolve(Pair<Object, Integer> scope) {
        Object owner = scope.first;
        if (owner instanceof Window) {
            final Window window = (Window) owner;
            // getOriginalCallback looks past a HookedCallback, so a window that is already hooked
            // still resolves to its activity or dialog.
            owner = WindowRootRegistry.getOriginalCallback(window);
            // An app may wrap the callback in its own: the activity owning this very window owns it.
            if (!(owner instanceof Activity || owner instanceof Dialog) && window.getContext() instanceof Activity
                    && ((Activity) window.getContext()).getWindow() == window) {
                owner = window.getContext();
            }
        }
        // A missing flutter view id becomes -1; for example, a Pair of (window, null) resolves
        // with flutterViewId -1.
        final int flutterViewId = scope.second != null ? scope.second : -1;
        if (owner instanceof Activity) {
            final Window window = ((Activity) owner).getWindow();
            // peekDecorView doesn't create the decor view, so the root view is null for an
            // activity whose window has no decor yet.
            return new ViewElement(Screen.Type.Activity, owner, window, window.peekDecorView(), window.hashCode(), flutterViewId);
        }
        if (owner instanceof Dialog) {
            final Window window = ((Dialog) owner).getWindow();
            // A dialog may have no window here, so both the window and the root view can be null
            // while the id still comes from the dialog itself.
            return new ViewElement(Screen.Type.Dialog, owner, window, window != null ? window.peekDecorView() : null,
                    owner.hashCode(), flutterViewId);
        }
        if (owner instanceof PopupWindow) {
            final View content = ((PopupWindow) owner).getContentView();
            // A popup has no Window of its own; its root is the content view's root, or null when
            // no content view is set.
            return new ViewElement(Screen.Type.Popup, owner, null, content != null ? content.getRootView() : null,
                    owner.hashCode(), flutterViewId);
        }
        // Any other owner, including a window whose callback is neither an activity nor a dialog
        // and which no activity owns, yields null.
        return null;
    }
}
