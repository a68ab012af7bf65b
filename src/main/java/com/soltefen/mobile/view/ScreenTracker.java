/*
 * setCurrentElement pushes an element to the front and makes it current, and setElements replaces
 * the whole list. The queries read the front of the list, falling back to the current element when
 * the list is empty. Removing a window id clears it from both the list and the current element.
 */
package com.soltefen.mobile.view;

import android.app.Activity;

import com.soltefen.mobile.utils.ScreenNames;
import com.soltefen.mobile.view.hooks.ViewElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the elements of the shown windows, top first, and the current (last hooked activity or
 * fragment) element, and tells which screen is current. Called from the main thread and the
 * scheduler's, so every method holds the tracker's lock.
 */
public class ScreenTracker {

    /**
     * Index 0 is the top. setCurrentElement leaves at most one entry per window id, but
     * setElements copies whatever it is given, duplicates included.
     */
    private final List<ViewElement> elements = new ArrayList<>();
    /**
     * Kept apart from the list, so it survives setElements and clearPopup; only setCurrentElement
     * replaces it and only removeWindow drops it.
     */
    private ViewElement currentElement;

    /**
     * The element becomes current and the top one, replacing any element of the same window.
     */
    public synchronized void setCurrentElement(ViewElement viewElement) {
        currentElement = viewElement;
        // Removing first keeps a window from appearing twice; for example, [A(7), B(9)] plus a new
        // C with id 7 becomes [C(7), B(9)].
        removeById(viewElement.getWindowId());
        elements.add(0, viewElement);
    }

    /**
     * The current element's activity, or null when there is none.
     */
    public synchronized Activity getCurrentActivity() {
        return currentElement != null ? currentElement.getActivity() : null;
    }

    /**
     * Replaces the tracked elements; the first element is the top one.
     */
    public synchronized void setElements(Collection<ViewElement> elements) {
        this.elements.clear();
        // The references are copied into this list, so later changes to the caller's collection
        // don't reach the tracker.
        this.elements.addAll(elements);
    }

    /**
     * The top element's type; Activity when nothing is tracked.
     */
    public synchronized Screen.Type getScreenType() {
        final ViewElement top = getTopElement();
        return top != null ? top.getType() : Screen.Type.Activity;
    }

    /**
     * The first element, or the current one when no element is tracked.
     */
    public synchronized ViewElement getTopElement() {
        // With an empty list the current element still serves as the top; when both are empty the
        // result is null.
        return elements.isEmpty() ? currentElement : elements.get(0);
    }

    public synchronized void clearPopup() {
        final Iterator<ViewElement> iterator = elements.iterator();
        while (iterator.hasNext()) {
            // Only popups are dropped from the list; the current element is left as it is.
            if (iterator.next().getType() == Screen.Type.Popup) {
                iterator.remove();
            }
        }
    }

    /**
     * Forgets the elements of the window, and the current element when it is that window's.
     *
     * @param windowId the window's hash code
     */
    public synchronized void removeWindow(int windowId) {
        removeById(windowId);
        // The current element is cleared only when its own id matches, so removing a dialog's id
        // leaves the activity below it current.
        if (currentElement != null && currentElement.getWindowId() == windowId) {
            currentElement = null;
        }
    }

    /**
     * The top element's flutter view id, -1 when there is none.
     */
    public synchronized int getFlutterViewId() {
        final ViewElement top = getTopElement();
        return top != null ? top.getFlutterViewId() : -1;
    }

    /**
     * The current activity's screen name, null when there is none.
     */
    public synchronized String getContextName() {
        return ScreenNames.getActivityName(getCurrentActivity());
    }

    private void removeById(int windowId) {
        final Iterator<ViewElement> iterator = elements.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getWindowId() == windowId) {
                iterator.remove();
            }
        }
    }
}
