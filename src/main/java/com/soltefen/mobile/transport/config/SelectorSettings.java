package com.soltefen.mobile.transport.config;

/**
 * The settings that shape view selectors ("selectorDepth", "selectorAttributes").
 */
public interface SelectorSettings {

    <T> T getValue(String key, T defaultValue);
}
