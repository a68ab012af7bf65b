/*
 * Registers with its base class for View, so it covers every view class, and keeps a weak set of
 * the views its ElementFilter accepted under the given Settings. attach filters and adds, detach
 * removes and isTracked checks membership; an entry drops out by itself once its view is garbage
 * collected.
 */
package com.soltefen.mobile.view.util.adapter;

import android.view.View;

import com.soltefen.mobile.transport.config.Settings;
import com.soltefen.mobile.view.util.filter.ElementFilter;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Supports every view class and attaches the views its filter accepts, tracking them weakly until
 * detached.
 */
public class FilteredViewAdapter extends BaseViewAdapter {

    private final ElementFilter filter;
    private final Settings settings;
    /**
     * Backed by a WeakHashMap so tracked views are not kept alive, and wrapped as synchronized so
     * attach and detach can run on different threads; membership uses the view's equals and
     * hashCode.
     */
    private final Set<View> trackedViews = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));

    public FilteredViewAdapter(ElementFilter filter, Settings settings) {
        super(View.class);
        this.filter = filter;
        this.settings = settings;
    }

    /**
     * False for a null view, a view the filter rejects or one already tracked.
     */
    @Override
    public boolean attach(View view) {
        // A null filter rejects every view, so the adapter then tracks nothing.
        if (view == null || filter == null || !filter.accept(view, settings)) {
            return false;
        }
        // add returns false for a view already in the set, so of two attaches of one view only the
        // first reports true.
        return trackedViews.add(view);
    }

    @Override
    public boolean detach(View view) {
        return view != null && trackedViews.remove(view);
    }

    @Override
    public boolean isTracked(View view) {
        return view != null && trackedViews.contains(view);
    }
}
