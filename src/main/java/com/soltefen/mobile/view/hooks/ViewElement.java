package com.soltefen.mobile.view.hooks;

import android.view.View;

/**
 * One tracked window element.
 */
public interface ViewElement {

    /**
     * @return the element's root view, or null when it has none
     */
    View getRootView();
}
