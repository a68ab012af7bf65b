/*
 * Contract for class-specific adapters that attach to, detach from and track views.
 */
package com.soltefen.mobile.view.util.adapter;

import android.view.View;

public interface ViewAdapter {

    boolean attach(View view);

    boolean supportsClass(Class<?> clazz);

    boolean detach(View view);

    boolean isTracked(View view);
}
