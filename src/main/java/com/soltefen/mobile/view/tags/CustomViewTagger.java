package com.soltefen.mobile.view.tags;

import android.view.View;

/**
 * Custom tags the app gives its views; a tagged view is a touch target of its own.
 */
public interface CustomViewTagger {

    boolean hasTag(View view);

    String getTag(View view);
}
