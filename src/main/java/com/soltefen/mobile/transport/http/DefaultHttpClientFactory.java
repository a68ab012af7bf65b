/*
 * Builds each HttpClient from the caller's ClientConfiguration, wrapped so that a missing user
 * agent falls back to the factory's and a missing challenge key falls back to the stored
 * "challengeKey" value. The trust adapter is chosen from the stored state at creation time, and
 * every client gets the same connection factory.
 */
package com.soltefen.mobile.transport.http;

import android.content.Context;
import android.text.TextUtils;

import com.soltefen.mobile.network.http.AssetSslTrustAdapter;
import com.soltefen.mobile.network.http.ClientConfiguration;
import com.soltefen.mobile.network.http.CookieStore;
import com.soltefen.mobile.network.http.DefaultHttpClient;
import com.soltefen.mobile.network.http.HostVerifyingSSLTrustAdapter;
import com.soltefen.mobile.network.http.HttpClient;
import com.soltefen.mobile.network.settings.SettingsStore;
import com.soltefen.mobile.service.communication.SSLTrustAdapter;
import com.soltefen.mobile.transport.support.DeviceStateProvider;
import com.soltefen.mobile.transport.support.StateStore;

/**
 * Creates DefaultHttpClients with the SDK's user agent. TLS trust is the certificate the
 * "certificate" setting names in the app assets, or else host verification per the settings.
 * The challenge key is the "challengeKey" setting once the configuration provides one.
 */
public class DefaultHttpClientFactory implements HttpClientFactory {

    private static final String CERTIFICATE_KEY = "certificate";
    private static final String CHALLENGE_KEY = "challengeKey";

    private final String userAgent;
    private final ConnectionFactory connectionFactory;
    private final Context context;
    /**
     * Read for the certificate name when a client is created, and for the challenge key whenever a
     * client asks for it.
     */
    private final StateStore state;

    /**
     * The device state provider is accepted for the registry's wiring; these clients do not use it.
     */
    public DefaultHttpClientFactory(String userAgent, ConnectionFactory connectionFactory, Context context,
                                    DeviceStateProvider deviceStateProvider, StateStore state) {
        this.userAgent = userAgent;
        this.connectionFactory = connectionFactory;
        this.context = context;
        this.state = state;
    }

    /**
     * HttpURLConnection follows redirects itself, within the platform's own limit, so maxRedirect
     * is not applied here.
     */
    @Override
    public HttpClient create(int maxRedirect, final ClientConfiguration configuration) {
        ClientConfiguration clientConfiguration = new ClientConfiguration() {
            @Override
            public int getTimeout() {
                return configuration.getTimeout();
            }

            @Override
            public String getUserAgent() {
                String configured = configuration.getUserAgent();
                // TransportSettings.Params always answers null here, so clients built from it send
                // the factory's user agent.
                return configured != null ? configured : userAgent;
            }

            @Override
            public String getChallengeKey() {
                String configured = configuration.getChallengeKey();
                // Looked up on each call rather than at creation, so a key stored by a later
                // configuration load reaches clients already built.
                return configured != null ? configured : state.get(CHALLENGE_KEY, (String) null);
            }

            @Override
            public CookieStore getCookieStore() {
                return configuration.getCookieStore();
            }
        };
        // The cookie store handed over separately is the same one the wrapped configuration
        // returns.
        return new DefaultHttpClient(createTrustAdapter(), clientConfiguration,
                configuration.getCookieStore(), connectionFactory);
    }

    private SSLTrustAdapter createTrustAdapter() {
        // Read once per create: a certificate setting that changes afterwards only affects clients
        // created later.
        String certificate = state.get(CERTIFICATE_KEY, (String) null);
        // TextUtils.isEmpty treats both null and the empty string as no certificate, so both lead
        // to host verification.
        if (!TextUtils.isEmpty(certificate)) {
            return new AssetSslTrustAdapter(context, certificate);
        }
        // This path requires the state to also be a SettingsStore, as Settings is; any other
        // StateStore fails with ClassCastException here.
        return new HostVerifyingSSLTrustAdapter((SettingsStore) state);
    }
}
