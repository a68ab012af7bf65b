/*
 * Finds the view a touch event landed on by walking the view tree from the event's view with a
 * visitor picked by the event's gesture kind, then stores the chosen view and a details map on the
 * event. Both visitors report candidates to one shared ViewSetTracker, where each new candidate
 * replaces the previous one, so the last view tracked during a walk wins. takeResult clears the
 * tracker after every walk, so the next event starts empty. For hybrid views, the masker's
 * sensitivity flag decides whether the event is discarded.
 */
package com.soltefen.mobile.event.describe;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.soltefen.mobile.HybridViewFilter;
import com.soltefen.mobile.event.PrivacyRules;
import com.soltefen.mobile.event.processing.UserEvent;
import com.soltefen.mobile.event.processing.trigger.EventKind;
import com.soltefen.mobile.event.touch.TouchPoint;
import com.soltefen.mobile.exceptions.EventProcessingException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.ViewMasker;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.views.ViewTraverser;
import com.soltefen.mobile.views.ViewTraverser.BaseViewVisitor;
import com.soltefen.mobile.views.ViewTraverser.VisitResult;
import com.soltefen.mobile.views.ViewTraverser.ViewVisitor;
import com.soltefen.mobile.view.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TouchTargetResolver extends ViewDescriberBase {

    /**
     * Event labels, stored under the "event" key of the details map to show which visitor chose
     * the view.
     */
    private static final String COORDINATE_VIEW = "coordinateView";
    private static final String SCROLLABLE_VIEW = "scrollableView";

    /**
     * Rule labels for the coordinate visitor, stored under "viewSet" to record which rule picked
     * the view.
     */
    private static final String TAP_VIEW_SET = "tapViewSet";
    private static final String CHILD_VIEW_INTERSECTS = "childViewIntersects";
    private static final String VIEW_WEB_VIEW = "viewWebView";
    private static final String VIEW_FUNCTIONAL = "viewFunctional";
    private static final String VIEW_TAG = "viewTag";

    /**
     * Rule labels used only by the scrollable visitor.
     */
    private static final String UNIQUE_VIEW_GROUP = "uniqueViewGroup";
    private static final String NON_SCROLLABLE_VIEW = "nonScrollableView";

    private static final Logger LOG = LogFactory.getLogger(TouchTargetResolver.class);
    /**
     * One tracker shared by both visitor kinds; its state lasts from the first track call until
     * takeResult resets it.
     */
    private final ViewSetTracker viewSet = new ViewSetTracker();
    private final ViewTraverser viewTraverser;
    private final CustomViewTagger viewTagger;
    private HybridViewFilter hybridFilter;
    public ViewClassMatcher classMatcher;
    private ViewMasker viewMasker;

    public TouchTargetResolver(HybridViewFilter hybridFilter,
                               ViewTraverser viewTraverser,
                               CustomViewTagger viewTagger,
                               ViewMasker viewMasker) {
        this.hybridFilter = hybridFilter;
        this.viewTraverser = viewTraverser;
        this.viewTagger = viewTagger;
        // The default matcher compares exact classes, so a subclass of FrameLayout, LinearLayout
        // or RelativeLayout does not count as a plain layout.
        classMatcher = new ViewClassMatcher() {
            @Override
            public boolean matches(View v, Class<? extends ViewGroup> groupClass) {
                return groupClass == v.getClass();
            }
        };
        this.viewMasker = viewMasker;
    }

    /**
     * The returned pair's first value is null when the visitor tracked nothing, and the tracker is
     * left empty either way.
     */
    private Pair<View, Map<String, Object>> traverseView(View view, ViewVisitor visitor) {
        viewTraverser.traverse(view, visitor);
        return viewSet.takeResult();
    }

    /**
     * Tap-like gestures measure against the screen rect of the passed view, widened by touch slop;
     * scroll and swipe also need the second touch point as an anchor. Other rules produce a null
     * visitor.
     */
    private ViewVisitor createVisitor(UserEvent evt, View view) {
        int touchSlop = evt.getTouchSlop();
        PrivacyRules rules = evt.getPrivacyRules();
        TouchPoint touch = evt.getTouch();
        TouchPoint scrollableTouch = evt.getScrollableTouch();
        switch (rules) {
            case Tap:
            case DoubleTap:
            case LongPress:
            case Click:
                return new CoordinateViewVisitor(touch.getX(), touch.getY(), view, touchSlop);
            case Scroll:
            case Swipe:
                return new ScrollableViewVisitor(touch.getX(), touch.getY(),
                        scrollableTouch.getX(), scrollableTouch.getY());
        }
        return null;
    }

    @Override
    public ProcessResult process(UserEvent evt, EventKind triggerMethod) throws EventProcessingException {
        // Events from other triggers pass through unchanged.
        if (EventKind.Touch != triggerMethod) {
            LOG.log('d', "Event does not have view skipping");
            return ProcessResult.Processed;
        }

        View view = evt.getView();

        ViewVisitor visitor = createVisitor(evt, view);

        Pair<View, Map<String, Object>> result = traverseView(view, visitor);
        // An empty tracker means no visited view contained the touch point under the visitor's
        // rules.
        if (result.first == null) {
            throw new EventProcessingException(String.format("No view associated with last event %s", evt));
        }

        if (LOG.isDebugEnabled()) {
            LOG.log('i', "User clicked on  %s", result.first.getClass().getSimpleName());
        }

        evt.setTargetView(result.first);
        evt.setViewDetails(result.second);

        // Only the coordinate visitor records a scroll container, so scroll and swipe events leave
        // the scrollable view unset.
        if (visitor instanceof CoordinateViewVisitor) {
            evt.setScrollableView(((CoordinateViewVisitor) visitor).getScrollableRef());
        }

        // A hybrid target whose masking decoration is sensitive drops the event; otherwise the
        // result matches the non-hybrid path.
        if(hybridFilter.isHybridView(result.first)){
            if(viewMasker.getDecoration(result.first).isSensitive()) {
                LOG.log('i', "Discard event in hybrid mode for sensitive WebView event=%s triggerMethod=%s", evt, triggerMethod);
                return ProcessResult.Discard;
            } else {
                LOG.log('d', "View is unmasked, handling it from native side as well as hybrid");
                return ProcessResult.Processed;
            }
        }
        return ProcessResult.Processed;
    }

    @Override
    public String toString() {
        return TAG;
    }

    private static final String TAG = "m0";

    /**
     * Chooses the tapped view by visiting views that contain the touch point. It records the first
     * scroll container it meets, as a weak reference that does not keep the view alive.
     */
    public class CoordinateViewVisitor extends BaseViewVisitor {
        private float touchX;
        private float touchY;
        private Rect rect = new Rect();
        private Rect tapRect;
        private int touchSlop;
        private WeakReference<View> scrollableRef;

        public CoordinateViewVisitor(float touchX, float touchY, View tapView, int touchSlop) {
            this.touchX = touchX;
            this.touchY = touchY;
            this.tapRect = ViewUtils.getScreenRect(tapView);
            this.touchSlop = touchSlop;
        }

        public WeakReference<View> getScrollableRef() {
            return scrollableRef;
        }

        // Whether the second rect is more than half as high and as wide as the first one.
        private boolean fitsWithin(Rect from, Rect to) {
            // Integer halving with strict comparison: for a 100x50 from-rect the halves are 50 and
            // 25, so a 60x30 rect fits but a 50x30 rect does not.
            if ((from.bottom - from.top) / 2 < to.bottom - to.top
                    && ((from.right - from.left) / 2 < to.right - to.left)) {
                return true;
            }
            return false;
        }

        // Whether the touch point lies within touchSlop of the view's bounds.
        private boolean isNear(View v) {
            // Clamps the touch point to the view's rect and compares squared distances, avoiding a
            // square root. Touch (10,5) against a rect with left 20, top 0, right 50, bottom 40
            // clamps to (20,5), giving 100; with slop 8 the limit is 64, so the view is not near.
            Rect viewRect = ViewUtils.getScreenRect(v);
            float nearestX = touchX;
            if (touchX < viewRect.left) {
                nearestX = viewRect.left;
            } else if (touchX > viewRect.right) {
                nearestX = viewRect.right;
            }
            float nearestY = touchY;
            if (touchY < viewRect.top) {
                nearestY = viewRect.top;
            } else if (touchY > viewRect.bottom) {
                nearestY = viewRect.bottom;
            }

            float dx = (nearestX - touchX);
            float dy = (nearestY - touchY);
            int slopSquared = (touchSlop * touchSlop);
            return (dx * dx + dy * dy <= slopSquared);
        }

        private boolean isFunctional(View view) {
            String resName = ViewUtils.getResourceEntryName(view);
            // Needs both a clickable view and a non-empty resource entry name.
            return view.isClickable() && !TextUtils.isEmpty(resName);
        }

        private boolean isVisible(View view) {
            return view.getVisibility() == View.VISIBLE;
        }

        @Override
        public VisitResult visit(View view) {
            if (view == null) {
                return VisitResult.Stop;
            }
            boolean visible = isVisible(view);

            rect = ViewUtils.getScreenRect(view);

            // The touch coordinates are truncated to int, and Rect.contains excludes the right and
            // bottom edges.
            if (visible && rect.contains((int) touchX, (int) touchY)) {
                // Only the first ScrollView or list container met on the touched path is kept,
                // because later ones find the reference already set.
                if (scrollableRef == null && view instanceof ViewGroup) {
                    if ((view instanceof ScrollView) || ViewUtils.isListContainer((ViewGroup) view)) {
                        scrollableRef = new WeakReference<>(view);
                    }
                }

                // Priority: Custom View Tagging
                if (viewTagger.hasTag(view)) {
                    viewSet.track(COORDINATE_VIEW, VIEW_TAG, view);
                    return VisitResult.Stop;
                }

                if (view instanceof ViewGroup) {
                    // WebView is a view extension the following rules are not valid for this class.
                    if (view instanceof WebView) {
                        viewSet.track(COORDINATE_VIEW, VIEW_WEB_VIEW, view);
                        return VisitResult.Stop;
                    }
                    // A functional group is tracked but the walk continues, so a deeper match can
                    // replace it.
                    if (isFunctional(view)) {
                        viewSet.track(COORDINATE_VIEW, VIEW_FUNCTIONAL, view);
                        return VisitResult.Continue;
                    }

                    ViewGroup group = (ViewGroup) view;
                    // A lone leaf child is accepted when it lies within touch slop of the point,
                    // even if the point is just outside the child.
                    if (group.getChildCount() == 1 && !(group.getChildAt(0) instanceof ViewGroup)) {
                        View child = group.getChildAt(0);
                        if (isVisible(child) && isNear(child)) {
                            viewSet.track(COORDINATE_VIEW, CHILD_VIEW_INTERSECTS, child);
                        }
                    }
                    return VisitResult.Continue;
                } else {
                    // Leaf views are tracked; we continue only if the view is large compared to the tapped view.
                    viewSet.track(COORDINATE_VIEW, TAP_VIEW_SET, view);
                    // The leaf is always tracked. The walk continues only when the leaf is more
                    // than half as tall and as wide as the tapped view's rect, so a later view can
                    // still replace it.
                    if (fitsWithin(tapRect, rect)) {
                        return VisitResult.Continue;
                    }
                    return VisitResult.Stop;
                }
            }
            // Invisible views and views not under the touch return IgnoreChildren instead of Stop.
            return VisitResult.IgnoreChildren;
        }
    }

    /**
     * Lets callers replace the rule for deciding whether a view counts as a given layout class.
     */
    public interface ViewClassMatcher {
        boolean matches(View view, Class<? extends ViewGroup> groupClass);
    }

    /**
     * Chooses the target of a scroll or swipe from the first touch point, using the second point
     * only to confirm leaf views.
     */
    public class ScrollableViewVisitor extends BaseViewVisitor {
        private float touchX;
        private float touchY;
        private float anchorX;
        private float anchorY;
        private Rect visibleRect = new Rect();

        private ScrollableViewVisitor(float touchX, float touchY, float anchorX, float anchorY) {
            this.touchX = touchX;
            this.touchY = touchY;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }

        @Override
        public VisitResult visit(View view) {
            if (view == null) {
                return VisitResult.Stop;
            }
            // Invisible views are skipped along with their subtree.
            if (view.getVisibility() != View.VISIBLE) {
                return VisitResult.IgnoreChildren;
            }

            // To be visible means that is on-screen
            visibleRect = ViewUtils.getScreenRect(view);
            if (visibleRect.contains((int) touchX, (int) touchY)) {
                if (view instanceof WebView) {
                    viewSet.track(SCROLLABLE_VIEW, VIEW_WEB_VIEW, view);
                    return VisitResult.Stop;
                }

                boolean isViewGroup = view instanceof ViewGroup;
                // Any group other than an exactly matched plain layout, and any view that
                // ViewUtils reports as an app view, is tracked with Continue, so the deepest match
                // wins.
                if ((isViewGroup && !classMatcher.matches(view, FrameLayout.class) && !classMatcher.matches(view, LinearLayout.class) && !classMatcher.matches(view, RelativeLayout.class))
                        || ViewUtils.isAppView(view)) {
                    // Track view groups other than plain layouts, and app views
                    viewSet.track(SCROLLABLE_VIEW, UNIQUE_VIEW_GROUP, view);
                    return VisitResult.Continue;
                }

                // A leaf view is recorded as a candidate only if nothing was tracked yet
                if (viewSet.isEmpty()) {
                    // Once anything is tracked, later leaves are ignored. A leaf also needs the
                    // anchor point inside its rect: a touch at (5,5) with the anchor at (300,5) on
                    // a 100-pixel-wide leaf is rejected.
                    if (!isViewGroup && visibleRect.contains((int) anchorX, (int) anchorY)) {
                        // should have intersecting anchor point too
                        viewSet.track(SCROLLABLE_VIEW, NON_SCROLLABLE_VIEW, view);
                    }
                    return VisitResult.Continue;
                }
            } else {
                // not on-screen ignore any child
                return VisitResult.IgnoreChildren;
            }
            // Plain layouts that reach this point add nothing, but their children are still
            // visited.
            return VisitResult.Continue;
        }
    }

    /**
     * Holds the latest candidate view and its details between the visitor's track calls and the
     * resolver's takeResult.
     */
    public class ViewSetTracker {
        private View trackedView;
        private int depth = 0;
        private Map<String, Object> details;

        private ViewSetTracker() {
        }

        private Map<String, Object> buildDetails(String event, String viewSet, int depth, View newView) {
            Map<String, Object> details = new HashMap<>();
            details.put("event", event);
            details.put("viewSet", viewSet);
            details.put("depth", depth);
            details.put("viewClass", newView.getClass().getSimpleName());
            return details;
        }

        public int getDepth() {
            return depth;
        }

        public void track(String event, String viewSet, View view) {
            trackedView = view;
            // Pre-increment makes the first tracked view depth 1. The value counts track calls
            // since the last reset, not nesting in the view tree.
            details = buildDetails(event, viewSet, ++depth, view);
        }

        public boolean isEmpty() {
            return trackedView == null;
        }

        public View getView() {
            return trackedView;
        }

        /**
         * Resets every field so the next traversal starts empty, with depth back at 0.
         */
        public Pair<View, Map<String, Object>> takeResult() {
            View view = trackedView;
            Map<String, Object> data = details;

            trackedView = null;
            details = null;
            depth = 0;
            return new Pair<>(view, data);
        }
    }
}
