package com.soltefen.mobile.transport.http;

import com.soltefen.mobile.network.http.DefaultHttpClient;

/**
 * Creates the URLs the HTTP client opens its connections from (registry slot 15).
 */
public interface ConnectionFactory extends DefaultHttpClient.UrlFactory {
}
