/*
 * Bundles a transport's collector base URL and report key with a ClientConfiguration built from a
 * timeout; the transport reads the URL parts when it builds request URLs and the cookie store when
 * it builds the Cookie header.
 */
package com.soltefen.mobile.transport;

import com.soltefen.mobile.network.http.ClientConfiguration;
import com.soltefen.mobile.network.http.CookieStore;

/**
 * Holder of the transport's parameters.
 */
public final class TransportSettings {

    private TransportSettings() {
    }

    /**
     * Where a transport reports (collector base URL and report key) and the configuration of its
     * HTTP client: the timeout and the collector's cookies. The user agent and challenge key are
     * left to the client factory.
     */
    public static class Params {
        private final String baseUrl;
        private final String reportKey;
        private final ClientConfiguration configuration;

        public Params(String baseUrl, String reportKey, final int timeoutMillis) {
            this.baseUrl = baseUrl;
            this.reportKey = reportKey;
            // Created once per Params and returned by every getCookieStore call, so every client
            // and transport sharing this Params shares one set of collector cookies.
            final CookieStore cookieStore = new CookieStore();
            this.configuration = new ClientConfiguration() {
                @Override
                public int getTimeout() {
                    // Captured as given; no range is enforced here.
                    return timeoutMillis;
                }

                @Override
                public String getUserAgent() {
                    return null;
                }

                @Override
                public String getChallengeKey() {
                    return null;
                }

                @Override
                public CookieStore getCookieStore() {
                    return cookieStore;
                }
            };
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public String getReportKey() {
            return reportKey;
        }

        public ClientConfiguration getConfiguration() {
            return configuration;
        }
    }
}
