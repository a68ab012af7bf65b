/*
 * Receives the Settings after each change and names the configuration types it follows.
 */
package com.soltefen.mobile.transport.config;

import java.util.Collection;

/**
 * Told by the settings whenever their values change.
 */
public interface SettingsListener {

    void onSettingsChanged(Settings settings);

    Collection<Integer> getMonitoredTypes();
}
