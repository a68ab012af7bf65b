/*
 * Records views by hash code only: attach returns true the first time a hash is seen, and views
 * sharing a hash count as one. Since it supports no class, only direct calls reach it.
 */
package com.soltefen.mobile.view.util.adapter;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class ViewHashAdapter implements ViewAdapter {

    public Set<Integer> trackedHashes = new HashSet<>();

    @Override
    public boolean attach(View view) {
        return trackedHashes.add(view.hashCode());
    }

    @Override
    public boolean supportsClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean detach(View view) {
        return false;
    }

    @Override
    public boolean isTracked(View view) {
        return trackedHashes.contains(view.hashCode());
    }
}
