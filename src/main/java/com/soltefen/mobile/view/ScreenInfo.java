package com.soltefen.mobile.view;

/**
 * Describes an updated screen.
 */
public interface ScreenInfo {
}
