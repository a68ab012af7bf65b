/*
 * Bundles the per-request values an HTTP client reads; of these, only the cookie store carries
 * state that responses change.
 */
package com.soltefen.mobile.network.http;

/**
 * What an HTTP client needs to know for each request: timeout, user agent, challenge key and the
 * store of the cookies the server set.
 */
public interface ClientConfiguration {

    /**
     * Connect and read timeout in milliseconds.
     */
    int getTimeout();

    String getUserAgent();

    /**
     * Null until a challenge key is known.
     */
    String getChallengeKey();

    CookieStore getCookieStore();
}
