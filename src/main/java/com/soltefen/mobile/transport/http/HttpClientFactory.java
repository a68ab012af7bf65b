/*
 * Lets the transport wiring choose how HTTP clients are built from a redirect limit and a client
 * configuration.
 */
package com.soltefen.mobile.transport.http;

import com.soltefen.mobile.network.http.ClientConfiguration;
import com.soltefen.mobile.network.http.HttpClient;

/**
 * Creates the HTTP client a transport sends with.
 */
public interface HttpClientFactory {

    HttpClient create(int maxRedirect, ClientConfiguration configuration);
}
