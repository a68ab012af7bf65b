/*
 * Builds a path-like selector for one view: append the view, then its ancestors nearest first,
 * then call build. Segments accumulate until reset, so one Selector must be reset between views.
 * Once the policy's depth is reached, further appends are ignored, so a depth of 2 keeps only the
 * view and its parent.
 */
package com.soltefen.mobile.event.describe;

import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a view's selector from the view and its ancestors, appended nearest first. Each view
 * gives one segment of its policy attributes joined by ':' (e.g. "login:Button"); the selector
 * lists the segments root first, separated by '/', keeping only the policy's depth of views
 * nearest the first one appended.
 */
public class Selector {

    private final VisitPolicy policy;
    private final List<String> segments = new ArrayList<>();

    private Selector(VisitPolicy policy) {
        this.policy = policy;
    }

    public static Selector create(VisitPolicy policy) {
        return new Selector(policy);
    }

    public void reset() {
        segments.clear();
    }

    public void append(View view) {
        if (segments.size() >= policy.getDepth()) {
            return;
        }
        List<String> values = new ArrayList<>();
        // Only "id" and "class_name" yield values; null or empty ones are skipped, so a view that
        // yields nothing adds an empty segment, as in "/login:Button".
        for (String attribute : policy.getAttributes()) {
            String value = null;
            if ("id".equals(attribute)) {
                value = ViewUtils.getResourceEntryName(view);
            } else if ("class_name".equals(attribute)) {
                value = view.getClass().getSimpleName();
            }
            if (!TextUtils.isEmpty(value)) {
                values.add(value);
            }
        }
        segments.add(TextUtils.join(":", values));
    }

    public String build() {
        StringBuilder builder = new StringBuilder();
        // Walks the segments back to front: appending ["login:Button", "LinearLayout"] builds
        // "LinearLayout/login:Button".
        for (int i = segments.size() - 1; i >= 0; i--) {
            builder.append(segments.get(i));
            if (i > 0) {
                builder.append('/');
            }
        }
        return builder.toString();
    }
}
