/*
 * Walks a view hierarchy in one fixed direction, calling a ViewVisitor for each view with its text
 * tag as alias and a fresh TraversalContext holding the depth, then returns the visitor's
 * buildResult. The direction is fixed at construction, the VisitResult each visit returns steers
 * the walk, and the visitor gathers its findings for buildResult to report. BaseViewVisitor and
 * Outcome let simple visitors ignore alias, policy and masking.
 */
package com.soltefen.mobile.views;

import android.view.View;
import android.view.ViewGroup;

import com.soltefen.mobile.event.describe.VisitPolicy;
import com.soltefen.mobile.traversal.TraversalContext;
import com.soltefen.mobile.view.util.ViewUtils;

/**
 * Walks a view hierarchy and hands each view to a visitor. An upward traverser walks from the view
 * to the root through its parents; a downward one walks the view and its descendants depth first,
 * children in order. Stop ends the walk; IgnoreChildren skips the view's descendants (upwards it
 * acts as Continue).
 */
public class ViewTraverser {

    public enum VisitResult {
        Continue,
        Stop,
        IgnoreChildren
    }

    /**
     * Visits views. The alias is the view's tag when that is text; the selector is null.
     */
    public interface ViewVisitor {

        VisitResult visit(String alias, String selector, View view, TraversalContext ctx);

        VisitPolicy getPolicy();

        Outcome buildResult();
    }

    /**
     * A visitor that needs only the view, with no policy and a plain outcome.
     */
    public abstract static class BaseViewVisitor implements ViewVisitor {

        public abstract VisitResult visit(View view);

        @Override
        public VisitResult visit(String alias, String selector, View view, TraversalContext ctx) {
            return visit(view);
        }

        @Override
        public VisitPolicy getPolicy() {
            return null;
        }

        @Override
        public Outcome buildResult() {
            // Each call builds a fresh, unmasked Outcome.
            return Outcome.Builder.create().build();
        }
    }

    /**
     * What a visitor concluded about a traversal: whether its findings are to be masked.
     */
    public static class Outcome {

        /**
         * Only the Builder's mask sets this, so an Outcome built without calling mask is unmasked.
         */
        private final boolean masked;

        private Outcome(boolean masked) {
            this.masked = masked;
        }

        public static class Builder {

            private boolean masked;

            public static Builder create() {
                return new Builder();
            }

            public Builder mask() {
                masked = true;
                return this;
            }

            public Outcome build() {
                return new Outcome(masked);
            }
        }
    }

    private final boolean upward;

    /**
     * @param upward true to walk from the view to the root, false to walk down its descendants
     */
    public ViewTraverser(boolean upward) {
        this.upward = upward;
    }

    /**
     * Walks from the view and returns the visitor's outcome; a null view is not visited.
     */
    public Outcome traverse(View view, ViewVisitor visitor) {
        // buildResult still runs for a null view, so the caller always gets the visitor's outcome.
        if (view != null) {
            if (upward) {
                // Depth counts the parents climbed: 0 for the view itself, 1 for its parent, and
                // so on up to the root.
                int depth = 0;
                for (View current = view; current != null; current = ViewUtils.getParentView(current)) {
                    // Only Stop ends the upward walk; Continue and IgnoreChildren both move on to
                    // the parent.
                    if (visit(current, visitor, depth++) == VisitResult.Stop) {
                        break;
                    }
                }
            } else {
                walkDown(view, visitor, 0);
            }
        }
        return visitor.buildResult();
    }

    /**
     * Returns false when the visitor stopped the walk.
     */
    private boolean walkDown(View view, ViewVisitor visitor, int depth) {
        // Depth grows by one per level down, from 0 at the view the walk started from.
        VisitResult result = visit(view, visitor, depth);
        if (result == VisitResult.Stop) {
            return false;
        }
        // Pre-order: a view is visited before its children, and IgnoreChildren skips its whole
        // subtree while its later siblings are still visited.
        if (result != VisitResult.IgnoreChildren && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The child count is read again on every pass; null children are skipped, and the
            // recursion goes as deep as the hierarchy does.
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A false from any descendant returns straight up through every level, so nothing
                // after it is visited; for a root A with children B and C, a Stop from B means C
                // is never visited and walkDown(A) returns false.
                if (child != null && !walkDown(child, visitor, depth + 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    private VisitResult visit(View view, ViewVisitor visitor, int depth) {
        Object tag = view.getTag();
        // Same rule as CustomViewTagger.getTag, so a tag that is not text gives a null alias; the
        // selector passed on is always null.
        String alias = tag instanceof CharSequence ? tag.toString() : null;
        // A new TraversalContext for every visit, so a visitor cannot carry state from one view to
        // the next through it.
        return visitor.visit(alias, null, view, new TraversalContext(depth));
    }
}
