/*
 * Builds loggers tagged with "Soltefen." and the class's simple name, cut to 23 characters; for
 * example, EventReporterFactory becomes "Soltefen.EventReporterF".
 */
package com.soltefen.mobile.logging;

public final class LogFactory {

    private static final String PREFIX = "Soltefen.";

    private LogFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        String tag = PREFIX + clazz.getSimpleName();
        // android.util.Log tags are limited to 23 characters.
        return new Logger(tag.length() > 23 ? tag.substring(0, 23) : tag);
    }
}
