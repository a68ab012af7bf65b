/*
 * Holds the SDK's settings as a flat key map plus named child sections, each itself a Settings,
 * filled by putValue or by loading a configuration JSON. Reads go through getValue, which falls
 * back to the caller's default when a key is absent or holds a value of another type. Registered
 * listeners receive this object after every putValue and after each complete load.
 */
package com.soltefen.mobile.transport.config;

import com.soltefen.mobile.event.PrivacyRules;
import com.soltefen.mobile.network.settings.SettingsStore;
import com.soltefen.mobile.transport.support.StateStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's one settings object: defaults, then the values of the fetched configuration. Named
 * sections hold their own values. Listeners are told after every change.
 */
public class Settings implements StateStore, SelectorSettings, SettingsStore {

    /**
     * The configuration types a listener of the whole settings watches.
     */
    public static final Collection<Integer> MONITORED_TYPES = Collections.singletonList(0);

    /**
     * ConcurrentHashMap refuses null values, which is why putValue turns a null into a removal.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Settings> sections = new ConcurrentHashMap<>();
    /**
     * Copy-on-write iteration lets a listener add or remove listeners during notifyListeners
     * without a ConcurrentModificationException; the loop sees the list as it was when notifying
     * began.
     */
    private final List<SettingsListener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue(String key, T defaultValue) {
        Object value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Example: with default 3 a stored Integer 5 gives 5, but a stored String "5" or a
            // Long gives 3; a null default returns whatever is stored; a Collection default
            // accepts any stored Collection, such as the LinkedHashSet that load builds from a
            // JSON array.
            return defaultValue == null || defaultValue.getClass().isInstance(value)
                    || (defaultValue instanceof Collection && value instanceof Collection) ? (T) value : defaultValue;
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    @Override
    public <T> T get(String key, T defaultValue) {
        return getValue(key, defaultValue);
    }

    /**
     * Never null: an absent section is created empty, so its getValue gives the defaults.
     */
    public Settings getSection(String name) {
        // A missing section is created on first request and kept, so a later load into the same
        // name fills the object callers already hold.
        Settings section = sections.get(name);
        if (section == null) {
            section = new Settings();
            sections.put(name, section);
        }
        return section;
    }

    @Override
    public void putValue(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        notifyListeners();
    }

    /**
     * Takes the values of a configuration, a JSON object: objects become sections, arrays become
     * sets, and the "excludedActions" names become PrivacyRules. The listeners are told once.
     */
    public void load(String configuration) throws JSONException {
        // A malformed string throws JSONException before any value changes, so listeners are not
        // told.
        load(new JSONObject(configuration));
        notifyListeners();
    }

    /**
     * Only adds and overwrites: keys absent from the configuration keep their old values, and
     * section contents are not reported to the section's own listeners.
     */
    private void load(JSONObject configuration) throws JSONException {
        Iterator<String> keys = configuration.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = configuration.get(key);
            if (value instanceof JSONObject) {
                getSection(key).load((JSONObject) value);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // Example: ["a","b","a"] becomes the set {a, b}, with duplicates dropped and
                // first-seen order kept.
                Collection<Object> items = new LinkedHashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add("excludedActions".equals(key) ? PrivacyRules.valueOf(array.getString(i)) : array.get(i));
                }
                values.put(key, items);
            } else {
                values.put(key, value);
            }
        }
    }

    public void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SettingsListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        for (SettingsListener listener : listeners) {
            listener.onSettingsChanged(this);
        }
    }
}
