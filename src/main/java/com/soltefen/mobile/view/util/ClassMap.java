/*
 * Maps classes to values, with lookups that fall back along the superclass chain, so one entry for
 * a base class serves every subclass that has no entry of its own.
 */
package com.soltefen.mobile.view.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values by class; a class without an entry takes that of its nearest superclass.
 */
public class ClassMap<V> {

    /**
     * Concurrent, so puts and lookups from different threads need no lock; ConcurrentHashMap
     * rejects nulls, so put with a null class or value throws NullPointerException.
     */
    private final Map<Class<?>, V> values = new ConcurrentHashMap<>();

    public void put(Class<?> clazz, V value) {
        values.put(clazz, value);
    }

    /**
     * Null when neither the class nor any superclass has an entry.
     */
    public V get(Class<?> clazz) {
        // Walks superclasses only, never interfaces, and an exact entry wins over an inherited
        // one; with an entry only for View, get(Button.class) checks Button, then TextView, then
        // View and returns View's value, while a null class skips the loop and yields null.
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            V value = values.get(current);
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
