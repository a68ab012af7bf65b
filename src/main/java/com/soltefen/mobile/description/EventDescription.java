/*
 * Builds user event descriptions: each setter stores one named value, and a null removes the name
 * instead, so absent values never appear in the map. build() copies the builder's map and toMap()
 * copies it again, so a built description never changes and one builder can produce several. The
 * two apply methods pull the target view's details and bounds from a UserEvent.
 */
package com.soltefen.mobile.description;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.description.model.ViewDescription;
import com.soltefen.mobile.event.processing.UserEvent;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.view.util.ViewInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The description of a user event: what happened, where, and to which element. Values left null
 * are not described.
 */
public class EventDescription implements ViewDescription {

    private final Map<String, Object> values;

    private EventDescription(Map<String, Object> values) {
        this.values = values;
    }

    public static EventDescriptionBuilder builder() {
        return new EventDescriptionBuilder();
    }

    /**
     * Starts a builder with the two fields every event carries; a null screen name is left out.
     */
    public static EventDescriptionBuilder forEvent(EventType eventType, String screenName) {
        return builder().setEventType(eventType).setScreenName(screenName);
    }

    @Override
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String toString() {
        return "EventDescription" + values;
    }

    public static class EventDescriptionBuilder {

        private final Map<String, Object> values = new LinkedHashMap<>();

        /**
         * Every setter goes through here: setName("ok") followed by setName(null) leaves no name
         * key at all.
         */
        private EventDescriptionBuilder set(String key, Object value) {
            if (value != null) {
                values.put(key, value);
            } else {
                values.remove(key);
            }
            return this;
        }

        public EventDescriptionBuilder setEventType(EventType eventType) {
            return set("eventType", eventType);
        }

        public EventDescriptionBuilder setScreenName(String screenName) {
            return set("screenName", screenName);
        }

        /**
         * Primitive values are boxed and never null, so a timestamp of 0 or an index of -1 is
         * still described.
         */
        public EventDescriptionBuilder setTimestamp(long timestamp) {
            return set("timestamp", timestamp);
        }

        public EventDescriptionBuilder setScreenChanged(boolean screenChanged) {
            return set("screenChanged", screenChanged);
        }

        public EventDescriptionBuilder setLocation(Point location) {
            // A null point removes both x and y; otherwise Point(120, 480), for example, gives x
            // 120 and y 480.
            return set("x", location != null ? location.x : null).set("y", location != null ? location.y : null);
        }

        public EventDescriptionBuilder setIndex(int index) {
            return set("index", index);
        }

        public EventDescriptionBuilder setName(String name) {
            return set("name", name);
        }

        public EventDescriptionBuilder setType(String type) {
            return set("type", type);
        }

        public EventDescriptionBuilder setClassName(String className) {
            return set("className", className);
        }

        public EventDescriptionBuilder setValue(String value) {
            return set("value", value);
        }

        public EventDescriptionBuilder setContent(String content) {
            return set("content", content);
        }

        public EventDescriptionBuilder setContentDescription(String contentDescription) {
            return set("contentDescription", contentDescription);
        }

        public EventDescriptionBuilder setViewId(String viewId) {
            return set("viewId", viewId);
        }

        public EventDescriptionBuilder setHierarchy(String hierarchy) {
            return set("hierarchy", hierarchy);
        }

        public EventDescriptionBuilder setParentId(String parentId) {
            return set("parentId", parentId);
        }

        public EventDescriptionBuilder setVisibleNames(Collection<String> visibleNames) {
            // The names are copied into a new list, so later changes to the caller's collection
            // don't reach the description.
            return set("visibleNames", visibleNames != null ? new ArrayList<>(visibleNames) : null);
        }

        public EventDescriptionBuilder setFragment(boolean fragment) {
            return set("fragment", fragment);
        }

        public EventDescriptionBuilder setEntityId(String entityId) {
            return set("entityId", entityId);
        }

        public EventDescriptionBuilder setBackgroundTime(long backgroundTime) {
            return set("backgroundTime", backgroundTime);
        }

        public EventDescriptionBuilder setUrl(String url) {
            return set("url", url);
        }

        public EventDescriptionBuilder setPath(String path) {
            return set("path", path);
        }

        /**
         * How the target view was found and identified: the touch processor's details, the view's
         * hash and the class of the scroll container holding it.
         */
        public EventDescriptionBuilder applyEventDetails(UserEvent userEvent) {
            // Each of the three values is removed when its source is null, so a reused builder
            // keeps no stale details.
            View scrollable = userEvent.getScrollableView();
            set("details", userEvent.getViewDetails());
            set("scrollableClass", scrollable != null ? scrollable.getClass().getSimpleName() : null);
            ViewInfo viewInfo = userEvent.getViewInfo();
            return set("viewHash", viewInfo != null ? viewInfo.getHashCode() : null);
        }

        /**
         * The measures of the target view: its screen bounds and its progress, if any.
         */
        public EventDescriptionBuilder applyEventMetrics(UserEvent userEvent) {
            ViewInfo viewInfo = userEvent.getViewInfo();
            // Without view info the builder comes back untouched: any rect and progress set
            // earlier stay.
            if (viewInfo == null) {
                return this;
            }
            // flattenToString gives "left top right bottom", for example "0 200 1080 360"; a null
            // rect removes the key.
            Rect rect = viewInfo.getScreenRect();
            set("rect", rect != null ? rect.flattenToString() : null);
            // A null progress removes the key.
            return set("progress", viewInfo.getProgress());
        }

        public EventDescription build() {
            // Copies the map, so further setter calls on this builder don't change the built
            // description.
            return new EventDescription(new LinkedHashMap<>(values));
        }
    }
}
