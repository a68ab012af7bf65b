/*
 * Chooses the hostname verifier for HTTPS connections from the "httpsHostVerified" setting, which
 * defaults to true. While the setting is true, AcceptSpecificHostVerifier runs the platform
 * default check and writes false to the setting when that check fails. From then on, adapt
 * installs the platform default verifier directly. Non-HTTPS connections are left unchanged.
 */
package com.soltefen.mobile.network.http;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.network.settings.SettingsStore;
import com.soltefen.mobile.service.communication.SSLTrustAdapter;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HostVerifyingSSLTrustAdapter implements SSLTrustAdapter {
    private static final Logger LOGGER = LogFactory.getLogger(HostVerifyingSSLTrustAdapter.class);
    private final SettingsStore settings;

    public HostVerifyingSSLTrustAdapter(SettingsStore settings) {
        this.settings = settings;
    }

    @Override
    public void adapt(HttpURLConnection urlConnection) {
        if (urlConnection instanceof HttpsURLConnection) {
            HostnameVerifier verifier;
                if(settings.getValue("httpsHostVerified", true)) {
                    verifier = new AcceptSpecificHostVerifier(settings);
                } else {
                    verifier = HttpsURLConnection.getDefaultHostnameVerifier();
                }
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(verifier);
        }
    }

    @Override
    public Object getConnectionManager() {
        return null;
    }

    public static class AcceptSpecificHostVerifier implements HostnameVerifier {
        private final SettingsStore settings;

        public AcceptSpecificHostVerifier(SettingsStore settings) {
            this.settings = settings;
        }

        @Override
        public boolean verify(String host, SSLSession session) {
            // A host passes only if the platform default verifier accepts it; this class never
            // accepts a host that the default rejects.
            boolean hostVerified = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
            if(!hostVerified) {
                LOGGER.log('w', "Failed verifying host %s using DefaultHostnameVerifier" +
                        ", switching to AcceptSpecificHostVerifier", host );
                // Persisted, so the switch affects connections adapted after this one; the current
                // check still returns the default verifier's result.
                settings.putValue("httpsHostVerified", false);
            }
            return hostVerified;
        }
    }
}
