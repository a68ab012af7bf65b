/*
 * Declares only a constant: a list of fully qualified class names to look up by reflection.
 */
package com.soltefen.mobile.utils;

/**
 * Marker for ReflectionHelper.resolve: Flutter's fragment class.
 */
public interface FlutterViewMarker {
    String[] CLASS_NAMES = {"io.flutter.embedding.android.FlutterFragment"};
}
