/*
 * A single-method interface, so a lambda can supply any one-way conversion.
 */
package com.soltefen.mobile.utils;

/**
 * Turns one value into another.
 */
public interface Transformer<I, O> {

    O transform(I input);
}
