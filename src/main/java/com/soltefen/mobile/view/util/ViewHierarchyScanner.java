/*
 * Holds one process-wide downward ViewTraverser, created when the class loads, so every caller
 * that scans a hierarchy from a root reuses the same instance.
 */
package com.soltefen.mobile.view.util;

import com.soltefen.mobile.views.ViewTraverser;

/**
 * The one scanner of view hierarchies: a downward traverser that visits every view below a root.
 */
public final class ViewHierarchyScanner {

    private static final ViewHierarchyScanner INSTANCE = new ViewHierarchyScanner();

    /**
     * false selects the downward walk; the traverser keeps nothing but its direction, so each
     * walk's state lives on its caller's stack and concurrent callers can share it.
     */
    private final ViewTraverser traverser = new ViewTraverser(false);

    private ViewHierarchyScanner() {
    }

    public static ViewHierarchyScanner getInstance() {
        return INSTANCE;
    }

    public ViewTraverser getTraverser() {
        return traverser;
    }
}
