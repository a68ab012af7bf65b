package com.soltefen.mobile.lifecycle;

/**
 * Gives the sensitivity level of a screen by its name; level 5 marks a sensitive screen.
 */
public interface SensitivityChecker {

    int getSensitivity(String screenName);
}
