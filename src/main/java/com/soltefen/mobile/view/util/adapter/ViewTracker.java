/*
 * Adapts a view when possible and reports whether a view is tracked.
 */
package com.soltefen.mobile.view.util.adapter;

import android.view.View;

public interface ViewTracker {

    boolean adapt(View view);

    boolean isTracked(View view);
}
