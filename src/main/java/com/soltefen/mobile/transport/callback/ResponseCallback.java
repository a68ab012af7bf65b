/*
 * HttpTransport calls it once for every send, even one that fails before any request.
 */
package com.soltefen.mobile.transport.callback;

/**
 * Told how a send ended: one of the Transport STATUS constants.
 */
public interface ResponseCallback {

    void onResponse(int status);
}
