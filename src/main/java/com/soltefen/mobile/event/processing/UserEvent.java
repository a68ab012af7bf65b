/*
 * Carries one user action through the processor chain as a mutable record. The creator fixes the
 * type, screen and timestamp and sets trigger data through chained setters. The processors then
 * set the target view, its details, its ViewInfo and the description. UserEventProcessor reads the
 * timestamp and the description once the last processor has run.
 */
package com.soltefen.mobile.event.processing;

import android.graphics.Point;
import android.view.View;

import com.soltefen.mobile.description.model.ViewDescription;
import com.soltefen.mobile.event.PrivacyRules;
import com.soltefen.mobile.event.touch.TouchPoint;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.view.util.ViewInfo;
import com.soltefen.mobile.view.web.WebInfo;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

/**
 * One user event on its way through the processors. Its creator sets what happened; the
 * processors add the target view, its ViewInfo and finally the description. The view is the one
 * the event happened on until the touch processor replaces it with the touched view.
 */
public class UserEvent {

    /**
     * The touch point of a view whose touches are not reported.
     */
    public static final Point NO_TOUCH_POINT = new Point(-1, -1);

    private final EventType eventType;
    private final String screenName;
    /**
     * Taken when the object is created, so the model event carries the moment the action was seen,
     * not the moment processing finished.
     */
    private final long timestamp = System.currentTimeMillis();
    /**
     * Stays None unless setTouch supplies Tap or Scroll rules.
     */
    private PrivacyRules privacyRules = PrivacyRules.None;
    private TouchPoint touch;
    /**
     * For touches, UserEventProcessor stores the down point here and the up point in touch.
     */
    private TouchPoint scrollableTouch;
    /**
     * The scaled touch slop in pixels, read from ViewConfiguration by UserEventProcessor.
     */
    private int touchSlop;
    private View view;
    private Map<String, Object> viewDetails;
    /**
     * Held weakly, so a kept event does not keep the scroll container alive; once it is collected,
     * getScrollableView returns null.
     */
    private WeakReference<View> scrollableView;
    private View dialogView;
    private String dialogIdentifier;
    private String previousIdentifier;
    private Class<?> targetClass;
    private String entityId;
    private String fragmentTag;
    private String fragmentName;
    private int orientation;
    private long backgroundTime;
    private WebInfo webInfo;
    private Collection<QueuedEvent> queuedEvents;
    private String debugCategory;
    private String debugMessage;
    private String debugData;
    private int debugLevel;
    private Map<String, Object> debugAttributes;
    private ViewInfo viewInfo;
    /**
     * Integer screen coordinates; UserEventProcessor truncates the raw float up point into it.
     */
    private Point touchLocation;
    /**
     * Null until a processor sets it; a null here after the chain means UserEventProcessor sends
     * nothing.
     */
    private ViewDescription description;

    /**
     * The screen name may be null if no activity or fragment has been seen yet.
     */
    public UserEvent(EventType eventType, String screenName) {
        this.eventType = eventType;
        this.screenName = screenName;
    }

    /**
     * A touch of the given rule: the touch point, the point a scroll started at, and the slop
     * within which a view counts as touched.
     */
    public UserEvent setTouch(PrivacyRules rules, TouchPoint touch, TouchPoint scrollableTouch, int touchSlop) {
        this.privacyRules = rules;
        this.touch = touch;
        this.scrollableTouch = scrollableTouch;
        this.touchSlop = touchSlop;
        return this;
    }

    /**
     * previousIdentifier is the screen name current when the dialog appeared.
     */
    public UserEvent setDialog(View dialogView, String dialogIdentifier, String previousIdentifier) {
        this.dialogView = dialogView;
        this.dialogIdentifier = dialogIdentifier;
        this.previousIdentifier = previousIdentifier;
        return this;
    }

    /**
     * The activity or fragment class of a screen event, and the entity it shows.
     */
    public UserEvent setTarget(Class<?> targetClass, String entityId) {
        this.targetClass = targetClass;
        this.entityId = entityId;
        return this;
    }

    public UserEvent setFragment(String fragmentTag, String fragmentName) {
        this.fragmentTag = fragmentTag;
        this.fragmentName = fragmentName;
        return this;
    }

    public UserEvent setBackgroundTime(long backgroundTime) {
        this.backgroundTime = backgroundTime;
        return this;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getScreenName() {
        return screenName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public PrivacyRules getPrivacyRules() {
        return privacyRules;
    }

    public TouchPoint getTouch() {
        return touch;
    }

    public TouchPoint getScrollableTouch() {
        return scrollableTouch;
    }

    public int getTouchSlop() {
        return touchSlop;
    }

    public View getView() {
        return view;
    }

    /**
     * UserEventProcessor passes the window root for touches and keys, and the changed view itself
     * for text changes.
     */
    public void setTargetView(View view) {
        this.view = view;
    }

    /**
     * How the touched view was found.
     */
    public Map<String, Object> getViewDetails() {
        return viewDetails;
    }

    public void setViewDetails(Map<String, Object> viewDetails) {
        this.viewDetails = viewDetails;
    }

    /**
     * The scroll container holding the touched view, or null.
     */
    public View getScrollableView() {
        // Returns null both when no container was set and when the weakly held one has been
        // collected.
        return scrollableView != null ? scrollableView.get() : null;
    }

    public void setScrollableView(WeakReference<View> scrollableView) {
        this.scrollableView = scrollableView;
    }

    public View getDialogView() {
        return dialogView;
    }

    public String getDialogIdentifier() {
        return dialogIdentifier;
    }

    public String getPreviousIdentifier() {
        return previousIdentifier;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public int getOrientation() {
        return orientation;
    }

    public long getBackgroundTime() {
        return backgroundTime;
    }

    public WebInfo getWebInfo() {
        return webInfo;
    }

    public Collection<QueuedEvent> getQueuedEvents() {
        return queuedEvents;
    }

    public String getDebugCategory() {
        return debugCategory;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public String getDebugData() {
        return debugData;
    }

    public int getDebugLevel() {
        return debugLevel;
    }

    public Map<String, Object> getDebugAttributes() {
        return debugAttributes;
    }

    public ViewInfo getViewInfo() {
        return viewInfo;
    }

    public void setViewInfo(ViewInfo viewInfo) {
        this.viewInfo = viewInfo;
    }

    /**
     * Where the event is reported to have happened on screen; null leaves it to the view.
     */
    public Point getTouchLocation() {
        return touchLocation;
    }

    /**
     * Stores the value read by getTouchLocation.
     */
    public void setTouchPoint(Point touchLocation) {
        this.touchLocation = touchLocation;
    }

    public ViewDescription getDescription() {
        return description;
    }

    public void setDescription(ViewDescription description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Used in the chain's debug log lines to name the dropped event.
        return "UserEvent[" + eventType + " on " + screenName + " at " + timestamp + "]";
    }
}
