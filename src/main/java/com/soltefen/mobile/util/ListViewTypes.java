/*
 * Lists candidate list-view class names in the order ReflectionHelper.resolve tries them, androidx
 * first.
 */
package com.soltefen.mobile.util;

/**
 * Marker for ReflectionHelper.resolve: list views of the support libraries.
 */
public interface ListViewTypes {
    String[] CLASS_NAMES = {"androidx.recyclerview.widget.RecyclerView", "android.support.v7.widget.RecyclerView"};
}
