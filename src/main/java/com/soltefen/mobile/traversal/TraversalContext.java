/*
 * Carries one immutable depth value, set at construction, for code that visits views during a
 * traversal.
 */
package com.soltefen.mobile.traversal;

/**
 * Where a traversal is when it visits a view: the number of steps from the view it started at.
 */
public class TraversalContext {

    private final int depth;

    public TraversalContext(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }
}
