/*
 * Reports the id of the full-screen Flutter view its implementer shows.
 */
package com.soltefen.mobile;

/**
 * Implemented by a Flutter fragment or activity that shows a full-screen Flutter view.
 */
public interface GlassboxFullscreenFlutterView {

    int flutterViewId();
}
