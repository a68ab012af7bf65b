/*
 * Keyed settings access where the default's type also sets the returned type, and putValue writes
 * under a key.
 */
package com.soltefen.mobile.network.settings;

/**
 * Settings the network layer reads and updates.
 */
public interface SettingsStore {

    <T> T getValue(String key, T defaultValue);

    void putValue(String key, Object value);
}
