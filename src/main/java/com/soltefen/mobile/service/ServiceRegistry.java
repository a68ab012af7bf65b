/*
 * Holds services in a concurrent map keyed by slot number, so any thread may register or look one
 * up.
 */
package com.soltefen.mobile.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * The SDK's services by numeric slot: 6 the application Context, 7 VisibilityResolver, 11 the
 * settings, 15 ConnectionFactory, 16 CustomViewTagger, 18 DeviceStateProvider, 20 PayloadEncoder.
 */
public class ServiceRegistry {

    /**
     * ConcurrentHashMap rejects null values, so registering null throws NullPointerException.
     */
    private final Map<Integer, Object> services = new ConcurrentHashMap<>();

    public ServiceRegistry register(int slot, Object service) {
        services.put(slot, service);
        // Returns itself so registrations can be chained; a second register on the same slot
        // replaces the first.
        return this;
    }

    public Object getService(int slot) {
        // Null for a slot where nothing was registered.
        return services.get(slot);
    }
}
