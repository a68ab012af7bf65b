package com.soltefen.mobile.event;

import com.soltefen.mobile.events.EventType;

/**
 * The user actions the privacy settings name. TouchTargetResolver picks its visitor by ordinal:
 * 2, 4, 6 and 7 locate by coordinate, 5 and 8 by scroll.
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
