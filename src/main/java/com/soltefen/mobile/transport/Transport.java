/*
 * Declares the calls a transport offers: fetching configuration, with or without extra request
 * properties, and sending JSON, single events, encrypted events, batches and payloads. Each send
 * takes a base URL and a ResponseCallback and returns a boolean.
 */
package com.soltefen.mobile.transport;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.exceptions.TransportException;
import com.soltefen.mobile.transport.callback.ResponseCallback;

import java.net.ConnectException;
import java.util.Map;
import java.util.UUID;

public interface Transport {
    /**
     * Four status codes, 0 to 3, as plain int constants; no method here takes or returns them.
     */
    int STATUS_NONE = 0;
    int STATUS_OK = 1;
    int STATUS_RETRY = 2;
    int STATUS_FAILED = 3;

    /**
     * Both checked exceptions must be handled or declared by callers.
     */
    String fetchConfig() throws ConnectException, TransportException;

    String fetchConfigWithHeaders(Map<String, String> requestProperties) throws TransportException, ConnectException;

    boolean sendJson(
            String baseUrl,
            Object resources,
            Map<String, String> headers,
            String reportKey,
            ResponseCallback callback);
    
    boolean sendEvent(
            String baseUrl,
            String reportKey,
            int configurationVersion,
            EventType eventType,
            UUID id,
            String diagnosisModules,
            ResponseCallback callback);
    
    boolean sendEncryptedEvent(
            byte[] encryptionKey,
            String baseUrl,
            int configurationVersion,
            EventType eventType,
            String encryptedString,
            UUID id,
            String diagnosisModules,
            ResponseCallback callback);

    /**
     * Takes the number of events in the batch alongside the session id.
     */
    boolean sendBatch(
            byte[] payload,
            String baseUrl,
            int version,
            String sessionId,
            int countOfEvents,
            ResponseCallback callback);
    
    /**
     * Same as sendBatch, but a UUID takes the place of the event count.
     */
    boolean sendBatchWithId(
            byte[] payload,
            String baseUrl,
            int version,
            String sessionId,
            UUID id,
            ResponseCallback callback);

    /**
     * Sends by UUID only, without a session id.
     */
    boolean sendPayloadById(
            byte[] payload,
            String baseUrl,
            int version,
            UUID id,
            ResponseCallback callback);

    boolean isConnected();

}
