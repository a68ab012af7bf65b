/*
 * Gives the HTTP client one place to hand each connection it opens for its TLS trust setup.
 */
package com.soltefen.mobile.service.communication;

import java.net.HttpURLConnection;

/**
 * Applies the TLS trust rules to each connection an HTTP client opens.
 */
public interface SSLTrustAdapter {

    void adapt(HttpURLConnection urlConnection);

    Object getConnectionManager();
}
