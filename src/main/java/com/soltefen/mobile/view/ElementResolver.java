package com.soltefen.mobile.view;

import android.util.Pair;

import com.soltefen.mobile.view.hooks.ViewElement;

/**
 * Resolves a scope and its flutter view id (-1 for none) to the element tracking it.
 */
public interface ElementResolver {

    /**
     * @return the element, or null when none resolves
     */
    ViewElement resolve(Pair<Object, Integer> scope);
}
