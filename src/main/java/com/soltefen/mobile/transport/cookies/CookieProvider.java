package com.soltefen.mobile.transport.cookies;

import java.util.Collection;

/**
 * A source of the app's cookies, asked for the correlation cookies by name.
 */
public interface CookieProvider {

    /**
     * The named cookies this source holds as "name=value; name2=value2", or null when it holds
     * none of them.
     */
    String resolve(Collection<String> cookieNames);
}
