/*
 * Lists the triggers passed with each UserEvent; UserEventProcessor sends the Activity and
 * Fragment kinds as page views and all the others as user events.
 */
package com.soltefen.mobile.event.processing.trigger;

/**
 * What triggered a user event; each processor decides by kind what it does with the event.
 */
public enum EventKind {
    Touch,
    View,
    Dialog,
    Key,
    Activity,
    Fragment,
    PageUnload,
    Tilt,
    AppBackground,
    Web,
    Debug,
    PayLoad
}
