/*
 * Wraps one private SharedPreferences file, opened once in the constructor, as a plain string get
 * and put by key.
 */
package com.soltefen.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values the SDK keeps between launches, in the app's private SharedPreferences.
 */
public class PreferenceStore {

    private static final String PREFERENCES_NAME = "soltefen_preferences";

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or null when the key was never written.
     */
    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // following get sees the value but the disk write can still be pending.
        preferences.edit().putString(key, value).apply();
    }
}
