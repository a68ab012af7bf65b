/*
 * Names the user actions that the privacy settings refer to; isUserAction tells which EventType
 * values count as user actions.
 */
package com.soltefen.mobile.event;

import com.soltefen.mobile.events.EventType;

/**
 * The user actions the privacy settings name. TouchTargetResolver locates Tap, DoubleTap, LongPress
 * and Click by coordinate, Scroll and Swipe by scroll.
 */
public enum PrivacyRules {
    None,
    SetText,
    Tap,
    Key,
    DoubleTap,
    Scroll,
    LongPress,
    Click,
    Swipe;

    public static boolean isUserAction(EventType eventType) {
        if (eventType == null) {
            return false;
        }
        // Only these eight EventType constants give true; any other type, like null, gives false.
        switch (eventType) {
            case Tap:
            case DoubleTap:
            case LongPress:
            case Scroll:
            case Swipe:
            case SetText:
            case Alert:
            case Key:
                return true;
            default:
                return false;
        }
    }
}
