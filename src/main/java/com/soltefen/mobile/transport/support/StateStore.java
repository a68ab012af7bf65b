package com.soltefen.mobile.transport.support;

/**
 * Read access to stored SDK state by key.
 */
public interface StateStore {

    <T> T get(String key, T defaultValue);
}
