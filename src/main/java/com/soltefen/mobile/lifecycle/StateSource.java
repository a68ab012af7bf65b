package com.soltefen.mobile.lifecycle;

/**
 * The three state constants are consecutive ints starting at 0.
 */
public interface StateSource {
    int STATE_0 = 0;
    int STATE_1 = 1;
    int STATE_2 = 2;

    int getState();
}
