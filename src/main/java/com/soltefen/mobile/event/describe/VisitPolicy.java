/*
 * Fixes how selectors are built from settings: a depth and an ordered list of attribute names.
 * fromSettings falls back to a depth of 5 and the attributes "id" and "class_name" when no
 * settings object is given, or when a setting is absent.
 */
package com.soltefen.mobile.event.describe;

import com.soltefen.mobile.transport.config.SelectorSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The shape of a selector: how many views, nearest first, it names and which of their attributes
 * ("id", "class_name") it uses.
 */
public class VisitPolicy {

    private static final int DEFAULT_DEPTH = 5;
    private static final List<String> DEFAULT_ATTRIBUTES = Arrays.asList("id", "class_name");

    private final int depth;
    private final List<String> attributes;

    /**
     * The attributes are copied into a new ArrayList, so a set read from settings becomes a list
     * in its iteration order, and later changes to the caller's collection do not reach the
     * policy.
     */
    public VisitPolicy(int depth, Collection<String> attributes) {
        this.depth = depth;
        this.attributes = new ArrayList<>(attributes);
    }

    /**
     * Reads "selectorDepth" and "selectorAttributes"; missing settings give the defaults.
     */
    public static VisitPolicy fromSettings(SelectorSettings settings) {
        // Without a settings object both defaults apply at once, and no key is read.
        if (settings == null) {
            return new VisitPolicy(DEFAULT_DEPTH, DEFAULT_ATTRIBUTES);
        }
        Integer depth = settings.getValue("selectorDepth", DEFAULT_DEPTH);
        // A configured list is loaded as a set, so it is read as any collection.
        Collection<String> attributes = settings.<Collection<String>>getValue("selectorAttributes", DEFAULT_ATTRIBUTES);
        // The Integer depth is unboxed here into the int field.
        return new VisitPolicy(depth, attributes);
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Returns the internal list itself, so a caller that changes it also changes this policy.
     */
    public List<String> getAttributes() {
        return attributes;
    }
}
