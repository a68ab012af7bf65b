/*
 * Keeps the server's cookies by name and rebuilds the Cookie header from them on each call. Both
 * methods lock the store, so cookies can be added from one thread while a header is built on
 * another.
 */
package com.soltefen.mobile.network.http;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Cookies the collector set on its responses, kept to be sent back as one Cookie header value.
 */
public class CookieStore {

    /**
     * Set-Cookie attributes, which DefaultHttpClient stores next to the cookies but which are not
     * cookies themselves.
     */
    private static final Set<String> ATTRIBUTES = new HashSet<>(Arrays.asList(
            "path", "domain", "expires", "max-age", "secure", "httponly", "samesite", "priority"));

    /**
     * Insertion-ordered, so replacing a name keeps its first position.
     */
    private final Map<String, String> cookies = new LinkedHashMap<>();

    /**
     * Adds or replaces each cookie by name.
     */
    public synchronized void addCookies(Map<String, String> newCookies) {
        cookies.putAll(newCookies);
    }

    /**
     * "name=value; name2=value2" in the order first stored, attributes left out, or null when
     * there are no cookies.
     */
    public synchronized String getCookieHeader() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            // Attribute names are matched case-insensitively, so "Path" and "Max-Age" are skipped.
            // Example: sid=a, Path=/, lang=en gives "sid=a; lang=en".
            if (ATTRIBUTES.contains(entry.getKey().toLowerCase(Locale.US))) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // The result is also null when every stored name is an attribute.
        return builder.length() > 0 ? builder.toString() : null;
    }
}
