/*
 * Returns the fixed Locale.US on every call, whatever the device's default locale is.
 */
package com.soltefen.mobile.utils;

import java.util.Locale;

/**
 * The locale the SDK formats numbers and report URLs with, so that they never depend on the
 * device's language.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    public static Locale getLocale() {
        return Locale.US;
    }
}
