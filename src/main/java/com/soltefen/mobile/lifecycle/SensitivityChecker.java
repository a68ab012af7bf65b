/*
 * Maps a screen name to a sensitivity level by looking it up in the settings' list of sensitive
 * screens, read again on every call.
 */
package com.soltefen.mobile.lifecycle;

import com.soltefen.mobile.transport.config.Settings;

import java.util.Collection;
import java.util.Collections;

/**
 * Gives the sensitivity level of a screen by its name: level 5 (sensitive) for the names in the
 * settings' "sensitiveScreens", 0 for any other.
 */
public class SensitivityChecker {

    private final Settings settings;

    public SensitivityChecker(Settings settings) {
        this.settings = settings;
    }

    public int getSensitivity(String screenName) {
        final Collection<?> sensitive = settings.getValue("sensitiveScreens", Collections.emptySet());
        // A null name is never looked up and gives 0; any other name must equal a listed entry to
        // get 5.
        return screenName != null && sensitive.contains(screenName) ? 5 : 0;
    }
}
