package com.soltefen.mobile.transport.cookies;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The app's cookie sources: the java.net cookie handler its own HTTP calls use and, when the device
 * has a WebView, the WebView cookie jar for the local origins hybrid apps serve their pages from.
 */
public final class CookieProviders {

    private static final Logger LOG = LogFactory.getLogger(CookieProviders.class);
    private static final String[] WEB_ORIGINS = {"https://localhost", "http://localhost"};

    private CookieProviders() {
    }

    public static Collection<CookieProvider> create(Context context) {
        List<CookieProvider> providers = new ArrayList<>();
        providers.add(new HttpCookieProvider());
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
            providers.add(new WebViewCookieProvider());
        }
        return providers;
    }

    /**
     * Appends "name=value" for each wanted cookie in a "name=value; ..." cookie string.
     */
    private static void appendNamed(String cookieString, Collection<String> names, StringBuilder out) {
        if (cookieString == null) {
            return;
        }
        for (String part : cookieString.split(";")) {
            String cookie = part.trim();
            int separator = cookie.indexOf('=');
            if (separator > 0 && names.contains(cookie.substring(0, separator).trim())) {
                append(cookie, out);
            }
        }
    }

    private static void append(String cookie, StringBuilder out) {
        if (out.length() > 0) {
            out.append("; ");
        }
        out.append(cookie);
    }

    /**
     * Reads the cookie store of the default java.net.CookieManager, if the app installed one.
     */
    private static class HttpCookieProvider implements CookieProvider {

        @Override
        public String resolve(Collection<String> cookieNames) {
            CookieHandler handler = CookieHandler.getDefault();
            if (!(handler instanceof java.net.CookieManager)) {
                return null;
            }
            StringBuilder out = new StringBuilder();
            for (HttpCookie cookie : ((java.net.CookieManager) handler).getCookieStore().getCookies()) {
                if (cookieNames.contains(cookie.getName())) {
                    append(cookie.getName() + "=" + cookie.getValue(), out);
                }
            }
            return out.length() > 0 ? out.toString() : null;
        }
    }

    /**
     * Reads the WebView cookie jar for the local web origins.
     */
    private static class WebViewCookieProvider implements CookieProvider {

        @Override
        public String resolve(Collection<String> cookieNames) {
            StringBuilder out = new StringBuilder();
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                for (String origin : WEB_ORIGINS) {
                    appendNamed(cookieManager.getCookie(origin), cookieNames, out);
                }
            } catch (RuntimeException e) {
                // Thrown when the WebView provider is missing or being updated.
                LOG.log('w', "could not read WebView cookies", e);
            }
            return out.length() > 0 ? out.toString() : null;
        }
    }
}
