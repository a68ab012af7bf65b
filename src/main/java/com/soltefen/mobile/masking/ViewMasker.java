/*
 * Reduces the full visibility flags of a view to the one answer masking needs: whether the view is
 * sensitive.
 */
package com.soltefen.mobile.masking;

import android.view.View;

import com.soltefen.mobile.lifecycle.VisibilityResolver;

/**
 * Gives the masking decoration of a view, as the visibility rules make it.
 */
public class ViewMasker {

    private final VisibilityResolver visibilityResolver;

    public ViewMasker(VisibilityResolver visibilityResolver) {
        this.visibilityResolver = visibilityResolver;
    }

    public Decoration getDecoration(View view) {
        // No selector is passed, so only the resource entry names of the view and its ancestors,
        // plus the default text-input rule, decide.
        return new Decoration(visibilityResolver.getVisibilityFlags(view, null, true).isSensitive());
    }

    /**
     * How a view is masked.
     */
    public static class Decoration {

        private final boolean sensitive;

        Decoration(boolean sensitive) {
            this.sensitive = sensitive;
        }

        public boolean isSensitive() {
            return sensitive;
        }
    }
}
