package com.soltefen.mobile;

import android.view.View;

/**
 * Tells which views show hybrid (web) content that the web side reports as well.
 */
public interface HybridViewFilter {

    boolean isHybridView(View view);
}
