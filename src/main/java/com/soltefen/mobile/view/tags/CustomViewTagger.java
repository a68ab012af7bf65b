/*
 * Reads a view's tag as text only when it is a CharSequence, so callers can name views by tags the
 * app set; hasTag reports whether such a non-empty text tag exists.
 */
package com.soltefen.mobile.view.tags;

import android.text.TextUtils;
import android.view.View;

/**
 * Custom tags the app gives its views: a view's tag when it is text. A tagged view is a touch
 * target of its own.
 */
public class CustomViewTagger {

    public boolean hasTag(View view) {
        // Example: an Integer tag gives false because getTag returns null for it, and an empty
        // string tag gives false because TextUtils.isEmpty is true for it.
        return !TextUtils.isEmpty(getTag(view));
    }

    /**
     * The view's text tag, or null.
     */
    public String getTag(View view) {
        Object tag = view.getTag();
        return tag instanceof CharSequence ? tag.toString() : null;
    }
}
