/*
 * One predicate over items; true keeps the item.
 */
package com.soltefen.mobile.util;

/**
 * Decides whether an item is accepted.
 */
public interface Filter<T> {

    boolean accept(T item);
}
