/*
 * Wraps android.util.Log for one tag. It separates an exception from the format arguments, formats
 * the message without ever throwing, and maps a level letter to the matching Log call.
 */
package com.soltefen.mobile.logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes to android.util.Log under the class's tag. Levels are the Log letters v, d, i, w, e; a
 * Throwable among the arguments is logged as the exception and left out of the format arguments.
 */
public class Logger {

    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public boolean isDebugEnabled() {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public void log(char level, String format, Object... args) {
        Throwable thrown = null;
        List<Object> formatArgs = new ArrayList<>();
        for (Object arg : args) {
            // Only the first Throwable is taken as the exception; any later one stays a format
            // argument.
            if (arg instanceof Throwable && thrown == null) {
                thrown = (Throwable) arg;
            } else {
                formatArgs.add(arg);
            }
        }
        String message;
        try {
            // With no arguments, the format is logged verbatim, so a literal % cannot break it.
            // Locale.US keeps number formatting the same on every device.
            message = formatArgs.isEmpty() ? String.valueOf(format) : String.format(Locale.US, format, formatArgs.toArray());
        } catch (RuntimeException e) {
            message = format + " " + formatArgs;
        }
        switch (level) {
            case 'v': Log.v(tag, message, thrown); break;
            case 'd': Log.d(tag, message, thrown); break;
            case 'i': Log.i(tag, message, thrown); break;
            case 'w': Log.w(tag, message, thrown); break;
            // Any letter other than v, d, i or w logs as an error.
            default: Log.e(tag, message, thrown); break;
        }
    }
}
