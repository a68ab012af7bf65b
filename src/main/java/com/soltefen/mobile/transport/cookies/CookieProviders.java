/*
 * Builds the cookie sources used to look up correlation cookies by name; the only source reads the
 * store of the process-wide default CookieManager at each call.
 */
package com.soltefen.mobile.transport.cookies;

import android.content.Context;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.Collection;
import java.util.Collections;

/**
 * The app's cookie sources for the correlation cookies: the cookie store of the java.net
 * CookieManager the app installed as its default cookie handler.
 */
public final class CookieProviders {

    private CookieProviders() {
    }

    public static Collection<CookieProvider> create(Context context) {
        return Collections.<CookieProvider>singletonList(new HttpCookieProvider());
    }

    /**
     * Gives the named cookies of the default CookieManager's store as "name=value; ...".
     */
    private static class HttpCookieProvider implements CookieProvider {

        @Override
        public String resolve(Collection<String> cookieNames) {
            CookieHandler handler = CookieHandler.getDefault();
            // No default handler, or one that is not a CookieManager, gives null rather than an
            // empty string.
            if (!(handler instanceof CookieManager)) {
                return null;
            }
            StringBuilder out = new StringBuilder();
            for (HttpCookie cookie : ((CookieManager) handler).getCookieStore().getCookies()) {
                if (cookieNames.contains(cookie.getName())) {
                    if (out.length() > 0) {
                        out.append("; ");
                    }
                    // Example: names {sid, trk} over a store holding sid=1, x=2 and trk=3 give
                    // "sid=1; trk=3", in the store's order.
                    out.append(cookie.getName()).append('=').append(cookie.getValue());
                }
            }
            return out.length() > 0 ? out.toString() : null;
        }
    }
}
