package com.soltefen.mobile.view;

/**
 * The kinds of screen a window can show.
 */
public final class Screen {

    private Screen() {
    }

    public enum Type {
        Activity,
        Dialog,
        Popup
    }
}
