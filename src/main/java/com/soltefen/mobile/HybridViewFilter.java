/*
 * Counts WebView instances, subclasses included, as hybrid views; any other view, or null, is not.
 */
package com.soltefen.mobile;

import android.view.View;
import android.webkit.WebView;

/**
 * Tells which views show hybrid (web) content that the web side reports as well: the WebViews.
 */
public class HybridViewFilter {

    public boolean isHybridView(View view) {
        return view instanceof WebView;
    }
}
