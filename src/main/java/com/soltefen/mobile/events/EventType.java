/*
 * Each type carries a fixed integer code written into batch records; the lower-case types name
 * record kinds, and the capitalized ones name the user actions that described events carry.
 */
package com.soltefen.mobile.events;

/**
 * The types of the records the SDK sends, each with the code written into a batch record, and the
 * user-action types that described events carry.
 */
public enum EventType {
    userEvent(1),
    clickMap(2),
    pageView(3),
    crash(4),
    batchEvent(5),
    Tap(10),
    DoubleTap(11),
    LongPress(12),
    Scroll(13),
    Swipe(14),
    SetText(15),
    Alert(16),
    Key(17),
    Activity(18),
    Fragment(19),
    AppBackground(20);

    /**
     * Fixed per constant, so reordering the constants does not change the written codes.
     */
    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
