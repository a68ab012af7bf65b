package com.soltefen.mobile.lifecycle;

import android.util.Pair;
import android.view.View;

import com.soltefen.mobile.VisibilityFlags;

import java.lang.ref.WeakReference;

/**
 * Applies the masking settings to views: the flags of a view, and the masking rule of a screen or
 * dialog identifier.
 */
public interface VisibilityResolver {

    /**
     * The view the flags apply to (weakly held) with its flags, or null when nothing resolves.
     */
    Pair<WeakReference<View>, VisibilityFlags> resolve(View view, String selector);

    MaskingRule getMaskingRule(String identifier);

    VisibilityFlags getVisibilityFlags(View view, String selector, boolean useDefaults);
}
