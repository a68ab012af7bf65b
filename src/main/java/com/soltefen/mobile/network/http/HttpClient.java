package com.soltefen.mobile.network.http;

import com.soltefen.mobile.network.statistics.RequestStatistics;

import java.util.Map;

/**
 * <p>
 * Http Client interface for sending data to target
 */
public interface HttpClient {

    /**
     * Carries the referrer from RequestContext, not a cookie. DefaultHttpClient sets it only when
     * the referrer is non-empty.
     */
    String HEADER_REFERRER_COOKIE = "X-Referrer-Cookie";
    /**
     * DefaultHttpClient sends this only on post and postJson, using a challenge key taken from the
     * configuration and cached once it is non-null.
     */
    String HEADER_CHALLENGE = "X-Glassbox-Challenge";
    /**
     * DefaultHttpClient never sets these three itself. They reach a request only through the
     * headers map given to get or post.
     */
    String HEADER_CLIENT_KEY = "X-Glassbox-Client-Key";
    String HEADER_GROUP_KEY = "X-Glassbox-Group-Key";
    String HEADER_CORRELATION_UUID = "X-Glassbox-Correlation-UUID";
    /**
     * Content types for post payloads. post sets no Content-Type of its own, so the caller must
     * pass one in the headers map.
     */
    String CONTENT_TYPE_JPEG = "image/jpeg";
    String CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    /**
     * postJson sets this on every request. get, post and ping never do.
     */
    String CONTENT_TYPE_JSON = "application/json;charset=utf-8";


    /**
     * <p/>
     * Http client response.
     */
    interface Response {

        /**
         * <p/>
         * Response status code value for success.
         */
        int STATUS_OK = 200;
        /**
         * <p/>
         * Response status code value for server error.
         */
        int STATUS_SERVER_ERROR = 500;
        /**
         * <p/>
         * Response status code if failed creating or partial response.
         */
        int STATUS_UNKNOWN = -1;
        /**
         * <p/>
         * Response status code value for bad request client error.
         */
        int STATUS_BAD_REQUEST = 400;

        /**
         * <p/>
         * Response status code value for HTTP 404 error.
         */
        int STATUS_NOT_FOUND = 404;

        /**
         * <p/>
         * Duration taken to perform the request.
         *
         * @return
         * Duration taken to perform the request, in milli seconds.
         */
        long getDuration();

        /**
         * <p/>
         * Response status.
         *
         * @return True if success, otherwise false.
         */
        boolean isSuccessful();

        /**
         * <p/>
         * Response code.
         *
         * @return Response code.
         */
        int getStatusCode();

        /**
         * <p/>
         * Response body, may be <code>null</code>.
         *
         * @return Response body.
         */
        String getBody();

        /**
         *
         * @return number of bytes of sent data (not including http headers) to the target.
         */
        long size();
    }

    /**
     * <p>
     * contextual data to be attached to the request.
     */
    interface RequestContext {
        /**
         * @return request referrer
         */
        String getReferrer();

        /**
         *
         * @return cookie string needed by the target, usually in the form of "&lt;key&gt;=&lt;value&gt;"
         */
        String getCookie();
    }

    /**
     * <p/>
     * Perform an HTTP GET method.
     *
     * @param url            URL.
     * @param requestContext contextual data to be attached to the request,
     * @param headers        HTTP GET headers.
     * @return HTTP response.
     */
    Response get(String url, HttpClient.RequestContext requestContext, Map<String, String> headers);

    /**
     * <p/>
     * Perform an HTTP POST method.
     *
     * @param url            URL.
     * @param dataObject     HTTP POST payload, supported types byte[]/string.
     * @param headers        HTTP POST headers.
     * @param requestContext contextual data to be attached to the request,
     * @param statistics    request statistics.
     * @return HTTP response.
     */
    Response post(String url, Object dataObject, Map<String, String> headers, HttpClient.RequestContext requestContext, RequestStatistics statistics);

    /**
     * <p/>
     * Ping to the URL indicated.
     *
     * @param url            URL.
     * @param requestContext contextual data to be attached to the request,
     * @return True if success, otherwise false.
     */
    boolean ping(String url, HttpClient.RequestContext requestContext);

    /**
     * <p/>
     * Perform an HTTP POST method with JSON.
     *
     * @param url            URL.
     * @param data           HTTP POST payload JSON Object string.
     * @param requestContext contextual data to be attached to the request,
     * @return true if success , otherwise false.
     */
    boolean postJson(String url, String data,HttpClient.RequestContext requestContext);
}
