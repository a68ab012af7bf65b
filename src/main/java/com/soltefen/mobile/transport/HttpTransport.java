/*
 * Sends the SDK's traffic over HTTP: the configuration GET, JSON event posts, and octet-stream
 * batch and payload posts, each at a URL the UrlProvider builds from the base URL, report key, id
 * or session id and configuration version. Every post goes through post, which maps the HTTP
 * answer to a Transport status, tells the callback once and returns true only on success. All
 * requests share one RequestContext, whose cookie header is read from the Params' cookie store at
 * request time, and one RequestStatistics instance.
 */
package com.soltefen.mobile.transport;

import android.util.Base64;

import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.exceptions.TransportException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.network.http.HttpClient;
import com.soltefen.mobile.network.statistics.RequestStatistics;
import com.soltefen.mobile.transport.callback.ResponseCallback;
import com.soltefen.mobile.transport.support.PayloadEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The Transport over an HttpClient: fetches the configuration and posts events and batches to the
 * collector URLs the UrlProvider builds. Requests carry the collector's own cookies as the Cookie
 * header and the app's correlation cookies as the referrer-cookie header.
 */
public class HttpTransport implements Transport {

    private static final Logger LOG = LogFactory.getLogger(HttpTransport.class);

    private final HttpClient httpClient;
    private final TransportSettings.Params params;
    private final UrlProvider urlProvider;
    private final String correlationCookies;
    /**
     * A single instance is handed to every post and printed after each answer, so all posts of
     * this transport report into it.
     */
    private final RequestStatistics statistics = new RequestStatistics();
    private final HttpClient.RequestContext requestContext = new HttpClient.RequestContext() {
        @Override
        public String getReferrer() {
            return correlationCookies;
        }

        @Override
        public String getCookie() {
            // Read on every request rather than once, so each request carries whatever the shared
            // cookie store holds at that moment.
            return params.getConfiguration().getCookieStore().getCookieHeader();
        }
    };

    /**
     * The payloads given to this transport arrive already encoded (EventBatcher encodes batches),
     * so the encoder is not applied again here.
     */
    public HttpTransport(HttpClient httpClient, TransportSettings.Params params, UrlProvider urlProvider,
                         PayloadEncoder payloadEncoder, String correlationCookies) {
        this.httpClient = httpClient;
        this.params = params;
        this.urlProvider = urlProvider;
        this.correlationCookies = correlationCookies;
    }

    @Override
    public String fetchConfig() throws ConnectException, TransportException {
        return fetchConfigWithHeaders(null);
    }

    /**
     * GETs the configuration. No answer at all raises ConnectException; any status but 200, or a
     * rejected certificate, raises TransportException.
     */
    @Override
    public String fetchConfigWithHeaders(Map<String, String> requestProperties) throws TransportException, ConnectException {
        String url = urlProvider.configurationUrl(params.getBaseUrl(), params.getReportKey());
        HttpClient.Response response;
        try {
            response = httpClient.get(url, requestContext, requestProperties);
        } catch (RuntimeException e) {
            // A runtime failure inside the client is wrapped, so callers see only the two declared
            // exceptions.
            throw new TransportException("configuration request to " + url + " failed", e);
        }
        // Checked before the 200 test because STATUS_UNKNOWN would otherwise fall into the generic
        // non-200 case and be raised as a TransportException instead of a ConnectException; the
        // body, when present, becomes its message.
        if (response.getStatusCode() == HttpClient.Response.STATUS_UNKNOWN) {
            throw new ConnectException(response.getBody() != null ? response.getBody() : "no response from " + url);
        }
        if (response.getStatusCode() != HttpClient.Response.STATUS_OK) {
            throw new TransportException("configuration request to " + url + " returned " + response.getStatusCode());
        }
        return response.getBody();
    }

    @Override
    public boolean sendJson(String baseUrl, Object resources, Map<String, String> headers, String reportKey,
                            ResponseCallback callback) {
        // A fresh map leaves the caller's headers unchanged, and putting Content-Type last makes
        // the JSON type win over any Content-Type the caller passed.
        Map<String, String> allHeaders = new HashMap<>();
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        allHeaders.put("Content-Type", HttpClient.CONTENT_TYPE_JSON);
        // No id goes into this URL, and this is the only call here that passes true as
        // shouldCollectData.
        String url = urlProvider.reportUrlWithoutVersion(baseUrl, reportKey, null, true);
        // String.valueOf turns a null resources into the text null and anything else into its
        // toString, such as a JSONObject's JSON text.
        return post(url, String.valueOf(resources), allHeaders, callback);
    }

    @Override
    public boolean sendEvent(String baseUrl, String reportKey, int configurationVersion, EventType eventType,
                             UUID id, String diagnosisModules, ResponseCallback callback) {
        // The event's UUID fills the URL slot that batches fill with the session id, and the
        // report key is the one passed in rather than the Params' key.
        String url = urlProvider.reportUrl(baseUrl, reportKey, String.valueOf(id), configurationVersion, false);
        return postEventJson(url, eventType, id, diagnosisModules, null, null, callback);
    }

    @Override
    public boolean sendEncryptedEvent(byte[] encryptionKey, String baseUrl, int configurationVersion,
                                      EventType eventType, String encryptedString, UUID id,
                                      String diagnosisModules, ResponseCallback callback) {
        // Unlike sendEvent, the report key always comes from the Params.
        String url = urlProvider.reportUrl(baseUrl, params.getReportKey(), String.valueOf(id), configurationVersion, false);
        // NO_WRAP keeps the Base64 key on one line with no trailing newline, so it goes into the
        // JSON body as a plain string; a null key stays null and is left out of the body.
        String key = encryptionKey != null ? Base64.encodeToString(encryptionKey, Base64.NO_WRAP) : null;
        return postEventJson(url, eventType, id, diagnosisModules, key, encryptedString, callback);
    }

    /**
     * Posts to the versioned report URL with the session id as the _cls_s query.
     */
    @Override
    public boolean sendBatch(byte[] payload, String baseUrl, int version, String sessionId, int countOfEvents,
                             ResponseCallback callback) {
        LOG.log('d', "sending batch of %d events for session %s", countOfEvents, sessionId);
        // countOfEvents is used only by the log line above; the URL gets the session id and
        // version, and no correlation header is added.
        String url = urlProvider.reportUrl(baseUrl, params.getReportKey(), sessionId, version, false);
        return post(url, payload, octetStreamHeaders(null), callback);
    }

    @Override
    public boolean sendBatchWithId(byte[] payload, String baseUrl, int version, String sessionId, UUID id,
                                   ResponseCallback callback) {
        String url = urlProvider.reportUrl(baseUrl, params.getReportKey(), sessionId, version, false);
        // Same URL as sendBatch, with the UUID added as the correlation header.
        return post(url, payload, octetStreamHeaders(id), callback);
    }

    /**
     * Posts to the unversioned report URL, which carries the id as its query.
     */
    @Override
    public boolean sendPayloadById(byte[] payload, String baseUrl, int version, UUID id, ResponseCallback callback) {
        String url = urlProvider.reportUrlWithoutVersion(baseUrl, params.getReportKey(), String.valueOf(id), false);
        // The id goes both into the URL and into the correlation header.
        return post(url, payload, octetStreamHeaders(id), callback);
    }

    /**
     * True when the configuration URL answers 200.
     */
    @Override
    public boolean isConnected() {
        try {
            // Runtime failures of the ping are logged and count as not connected rather than
            // reaching the caller.
            return httpClient.ping(urlProvider.configurationUrl(params.getBaseUrl(), params.getReportKey()), requestContext);
        } catch (RuntimeException e) {
            LOG.log('w', "ping failed", e);
            return false;
        }
    }

    private Map<String, String> octetStreamHeaders(UUID id) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", HttpClient.CONTENT_TYPE_OCTET_STREAM);
        if (id != null) {
            headers.put(HttpClient.HEADER_CORRELATION_UUID, id.toString());
        }
        return headers;
    }

    private boolean postEventJson(String url, EventType eventType, UUID id, String diagnosisModules,
                                  String encryptionKey, String data, ResponseCallback callback) {
        String body;
        try {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is put as null, so a missing event type, id, key or
            // data leaves that field out of the body instead of writing null.
            json.put("type", eventType != null ? eventType.name() : null);
            json.put("code", eventType != null ? eventType.getCode() : null);
            json.put("uuid", id != null ? id.toString() : null);
            json.put("diagnosisModules", diagnosisModules);
            json.put("encryptionKey", encryptionKey);
            json.put("data", data);
            body = json.toString();
        } catch (JSONException e) {
            LOG.log('e', "could not build event body", e);
            // A body that can't be built is reported as STATUS_FAILED without any request, so the
            // callback still hears exactly one outcome.
            notify(callback, STATUS_FAILED);
            return false;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", HttpClient.CONTENT_TYPE_JSON);
        return post(url, body, headers, callback);
    }

    /**
     * Status 200 is STATUS_OK, no answer at all is STATUS_RETRY and any other status is
     * STATUS_FAILED. Returns true only for STATUS_OK.
     */
    private boolean post(String url, Object body, Map<String, String> headers, ResponseCallback callback) {
        int status;
        try {
            HttpClient.Response response = httpClient.post(url, body, headers, requestContext, statistics);
            int statusCode = response.getStatusCode();
            if (statusCode == HttpClient.Response.STATUS_OK) {
                status = STATUS_OK;
            } else if (statusCode == HttpClient.Response.STATUS_UNKNOWN) {
                status = STATUS_RETRY;
            } else {
                status = STATUS_FAILED;
            }
            LOG.log('d', "POST %s answered %d (%s)", url, statusCode, statistics);
        } catch (RuntimeException e) {
            // An exception from the client is treated like an error status, STATUS_FAILED, not
            // like a missing answer.
            LOG.log('e', "POST %s failed", e, url);
            status = STATUS_FAILED;
        }
        // Notifying before returning means every path, whether success, error status or exception,
        // reaches the callback exactly once.
        notify(callback, status);
        return status == STATUS_OK;
    }

    private void notify(ResponseCallback callback, int status) {
        // Callers may pass a null callback; the outcome is then known only from the return value.
        if (callback != null) {
            callback.onResponse(status);
        }
    }
}
