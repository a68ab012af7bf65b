/*
 * Lets an HTTPS connection accept a host name by comparing it with one fixed name rather than with
 * the certificate.
 */
package com.soltefen.mobile.network.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts exactly the one host it was made for, whatever the certificate names.
 */
public class LocalhostHostVerifier implements HostnameVerifier {

    private final String host;

    public LocalhostHostVerifier(String host) {
        this.host = host;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The comparison ignores case: a verifier made with "localhost" accepts "LOCALHOST" and
        // rejects any other name.
        return host.equalsIgnoreCase(hostname);
    }
}
