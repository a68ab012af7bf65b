/*
 * Holds an immutable pair of float screen coordinates; UserEventProcessor builds one from the raw
 * down and up positions to measure how far a touch moved.
 */
package com.soltefen.mobile.event.touch;

/**
 * A touch position in screen coordinates.
 */
public class TouchPoint {

    private final float x;
    private final float y;

    public TouchPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
