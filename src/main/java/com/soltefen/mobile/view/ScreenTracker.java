package com.soltefen.mobile.view;

import android.app.Activity;

import com.soltefen.mobile.view.hooks.ViewElement;

import java.util.Collection;

/**
 * Keeps the elements of the shown windows and tells which screen is current.
 */
public interface ScreenTracker {

    void setCurrentElement(ViewElement viewElement);

    Activity getCurrentActivity();

    /**
     * Replaces the tracked elements; the first element is the top one.
     */
    void setElements(Collection<ViewElement> elements);

    Screen.Type getScreenType();

    ViewElement getTopElement();

    void clearPopup();

    /**
     * @param windowId the window's hash code
     */
    void removeWindow(int windowId);

    int getFlutterViewId();

    String getContextName();
}
