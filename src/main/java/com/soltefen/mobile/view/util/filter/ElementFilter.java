/*
 * Decides per view, under the current Settings, whether FilteredViewAdapter should track it.
 */
package com.soltefen.mobile.view.util.filter;

import android.view.View;

import com.soltefen.mobile.transport.config.Settings;

/**
 * Decides, under the current settings, which views are tracked.
 */
public interface ElementFilter {

    boolean accept(View view, Settings settings);
}
