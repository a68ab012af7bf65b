/*
 * Sends GET and POST requests through HttpURLConnection and reports the status, body, timing and
 * payload size. Every public request method opens its connection through openConnection, which
 * sets timeouts, user agent, optional keep-alive and challenge header, request cookie and no-cache
 * headers, then runs the trust adapter. The methods then add caller headers and the referrer, send
 * the request and read the body through the size-limited readResponse. Except in ping, Set-Cookie
 * values go to the cookie store. Each method disconnects in finally, and the lazily fetched
 * challengeKey is the only state that changes between requests.
 */
package com.soltefen.mobile.network.http;

import android.util.Pair;

import com.soltefen.mobile.exceptions.CertificateValidationException;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.network.statistics.RequestStatistics;
import com.soltefen.mobile.service.communication.SSLTrustAdapter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * <p/>
 * Default HTTP Client implementation.
 */
public class DefaultHttpClient implements HttpClient {
    private static final String HEADER_SET_COOKIE = "Set-Cookie";
    private static final String HEADER_COOKIE = "Cookie";
    private static final Logger LOGGER = LogFactory.getLogger(DefaultHttpClient.class);
    private static final String HTTP_POST = "POST";
    private static final String HTTP_GET = "GET";
    public final SSLTrustAdapter sslTrustAdapter;
    private static final int DEFAULT_MAX_RESPONSE_SIZE = 1024*1024;

    private final UrlFactory urlFactory;
    private final ClientConfiguration configuration;
    /**
     * Not final: openConnection copies it from the configuration on first use and keeps it for
     * later challenged requests.
     */
    private String challengeKey;
    private final CookieStore cookieStore;
    /**
     * Upper bound on response characters; readResponse throws SecurityException for any body
     * longer than this.
     */
    private final int maxResponseSize;

    /**
     * openConnection calls this to turn each URL string into a URL; a MalformedURLException there
     * is an IOException, so it is logged and rethrown like other connection failures.
     */
    public interface UrlFactory {
        URL createUrl(String urlSpec) throws MalformedURLException;
    }

    /**
     * <p/>
     * Create an instance of {@link HttpClient} with the supplied arguments.
     *
     * @param aTrustAdapter SSL trust adapter.
     * @param aConfiguration client configuration.
     * @param cookieStore
     * currently used cookie store
     * @param urlFactory
     * factory creating the request URLs.
     */
    public DefaultHttpClient(SSLTrustAdapter aTrustAdapter, ClientConfiguration aConfiguration, CookieStore cookieStore, UrlFactory urlFactory) {
        this(aTrustAdapter, aConfiguration, cookieStore, urlFactory, DEFAULT_MAX_RESPONSE_SIZE);
    }

    /**
     * <p/>
     * Create an instance of {@link HttpClient} with the supplied arguments.
     *
     * @param aTrustAdapter SSL trust adapter.
     * @param aConfiguration client configuration.
     * @param cookieStore
     * currently used cookie store
     * @param urlFactory
     * factory creating the request URLs.
     * @param maxResponseSize
     * maximal number of characters read from a response.
     */
    public DefaultHttpClient(SSLTrustAdapter aTrustAdapter, ClientConfiguration aConfiguration, CookieStore cookieStore, UrlFactory urlFactory, final int maxResponseSize) {
        sslTrustAdapter = aTrustAdapter;
        configuration = aConfiguration;
        this.urlFactory = urlFactory;
        this.cookieStore = cookieStore;
        this.maxResponseSize = maxResponseSize;
    }

    private int writeString(String strData, HttpURLConnection connection) throws IOException {
        OutputStreamWriter osWriter = null;
        int statusCode = -1;
        try {
            // OutputStreamWriter encodes with the platform default charset; getOutputStream
            // connects first if the connection is not yet open.
            osWriter = new OutputStreamWriter(connection.getOutputStream());
            osWriter.write(strData);
            osWriter.flush();
            // getResponseCode returns -1 only if the reply is not valid HTTP; network failures
            // propagate as IOException instead of returning the initial -1.
            statusCode = connection.getResponseCode();
        } finally {
            if (osWriter != null) {
                try {
                    osWriter.close();
                } catch (IOException ex) {
                    LOGGER.log('d', "Failed closing OutputStreamWriter object", ex);
                }
            }
        }
        return statusCode;
    }

    private int writeBytes(byte[] data, HttpURLConnection connection) throws IOException {
        DataOutputStream osWriter = null;
        int statusCode = -1;
        try {
            osWriter = new DataOutputStream(connection.getOutputStream());
            osWriter.write(data);
            // Same sequence as writeString, but the bytes are written without any character
            // encoding; the close in finally flushes them.
            statusCode = connection.getResponseCode();
        } finally {
            if (osWriter != null) {
                try {
                    osWriter.close();
                } catch (IOException ex) {
                    LOGGER.log('d', "Failed closing DataOutPutStream object", ex);
                }
            }
        }
        return statusCode;
    }

    private String readResponse(InputStream inputStream) throws IOException {
        BufferedReader reader = null;
        String result = "";
        try {
            // Decodes with the platform default charset; closing the reader in finally also closes
            // the connection's input stream.
            reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder builder = new StringBuilder();

            int charsRead =0;
            // Reads at most maxResponseSize + 1 characters. With a limit of 1048576, a body of
            // exactly 1048576 characters passes, and 1048577 stops at charsRead = 1048577 and throws.
            for (int c; (charsRead <= maxResponseSize && (c = reader.read()) != -1); charsRead++) {
                builder.append((char)c);
            }

            // charsRead exceeds the limit only when one extra character was read, which proves the
            // body is longer than maxResponseSize.
            if(charsRead > maxResponseSize) {
                // SecurityException is unchecked: get does not catch it, so it leaves get, while
                // post and postJson log it in their catch of Exception.
                throw new SecurityException("Response payload exceed sdk thresholds");
            }

            result = builder.toString();

        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return result;
    }

    /**
     * Throws the IOException when the URL cannot be created or opened, after logging it here.
     */
    private HttpURLConnection openConnection(String strUrl, String strMethod, boolean shouldKeepAlive, boolean withChallenge, String cookie) throws IOException {
        LOGGER.log('d', "Cookie %s", cookie != null ? "set" : "not set");
        HttpURLConnection connection = null;
        try {
            URL url = urlFactory.createUrl(strUrl);
            // Creating the connection object does not contact the server yet, so every setting
            // below is applied before the request goes out.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(configuration.getTimeout());
            connection.setReadTimeout(configuration.getTimeout());
            connection.setRequestProperty("User-Agent", configuration.getUserAgent());
            if (shouldKeepAlive) {
                connection.setRequestProperty("Connection", "Keep-Alive");
            }
            // Only post and postJson ask for the challenge header. The key is fetched from the
            // configuration once and then cached. While the configuration returns null, each
            // challenged request asks again and sends no header.
            if (withChallenge) {
                if (challengeKey == null) {
                    challengeKey = configuration.getChallengeKey();
                }
                if (challengeKey != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.log('i', "using challenge key");
                    }
                    connection.setRequestProperty(HEADER_CHALLENGE, challengeKey);
                }
            }
            if (HTTP_POST.equals(strMethod)) {
                connection.setRequestMethod(HTTP_POST);
                connection.setDoOutput(true);
            }
            if (cookie != null) {
                connection.setRequestProperty(HEADER_COOKIE, cookie);
            }
            // addRequestProperty keeps both values, so the request carries Cache-Control with both
            // no-cache and max-age=0 instead of one replacing the other.
            connection.addRequestProperty("Cache-Control", "no-cache");
            connection.addRequestProperty("Cache-Control", "max-age=0");

            // The trust adapter runs last, on the fully prepared connection, so it can install an
            // SSL socket factory or hostname verifier before anything is sent.
            sslTrustAdapter.adapt(connection);

        } catch (IOException ex) {
            LOGGER.log('e', "Exception when trying to obtain URL connection for URL %s", ex, strUrl);
            throw ex;
        }
        return connection;
    }

    private void disconnect(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * <p/>
     * Set the referrer header.
     *
     * @param connection
     * URL connection.
     * @param requestContext
     * contextual data to be attached to the request,
     */
    private void setReferrerHeader(HttpURLConnection connection, RequestContext requestContext) {
        String referrer = requestContext != null ? requestContext.getReferrer() : null;
        if (referrer != null && referrer.length() > 0) {
            connection.setRequestProperty(HEADER_REFERRER_COOKIE, requestContext.getReferrer());
        }
    }

    /**
     * <p/>
     * Set custom headers.
     *
     * @param connection
     * URL connection.
     * @param headers
     * custom headers.
     */
    private void setHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                // Skipped so that a map entry cannot replace the Cookie header already set from
                // the request context in openConnection.
                if(HEADER_COOKIE.equals(key)) {
                    continue;
                }
                String value = entry.getValue();
                connection.setRequestProperty(key, value);
            }
        }
    }

    /**
     * <p/>
     * Handle a SSL Exception.
     *
     * @param ex
     * security exception.
     */
    private void handleSslException(SSLException ex) {
        if (ex.getCause() instanceof CertificateException) {
            // A certificate failure becomes CertificateValidationException, which escapes the
            // calling request method after its finally disconnects; get and post build no response
            // in this case.
            throw new CertificateValidationException(ex.getCause().getMessage());
        } else {
            // Any other SSL failure is only logged. The caller then returns with the status
            // reached so far, which is -1 if the status was never read.
            LOGGER.log('e', "Security exception when trying to open URL connection", ex);
        }
    }

    /**
     *
     * @param pair
     * the pair of responses
     * @return
     * <tt>true</tt> if any from the pair was successful, <tt>false</tt> the pair was <tt>null</tt> or both from it wasn't successful.
     */
    public static boolean isAnySuccessful(Pair<Response, Response> pair) {
        return pair != null && (isSuccessful(pair.first) || isSuccessful(pair.second));
    }

    /**
     *
     * @param response
     * response
     * @return
     * <tt>true</tt> if the response was successful, <tt>false</tt> the response was <tt>null</tt> or not successful.
     */
    public static boolean isSuccessful(Response response) {
        return (response != null && response.isSuccessful());
    }

    /**
     * Every ";"-separated part becomes an entry, attributes included. "sid=abc; Path=/; HttpOnly"
     * gives {sid=abc, Path=/, HttpOnly=""}. "a=" is stored as "a" with an empty value. A part
     * splits at its first "=" only, so "tok=a=b" gives tok the value "a=b". A later header
     * overwrites an earlier entry with the same key.
     */
    private void storeCookies(HttpURLConnection connection) {
        // all the response header fields
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        if (headerFields == null) {
            LOGGER.log('d', "Response headers are null, can't process");
            return;
        }
        List<String> cookieHeaders = headerFields.get(HEADER_SET_COOKIE);
        if (cookieHeaders == null || cookieHeaders.isEmpty()) { // no cookies were set
            LOGGER.log('d', "No cookie header set by reporting server");
            return;
        }

        HashMap<String, String> cookiesMap = new HashMap<>();
        for (String headerField : cookieHeaders) {
            final String[] cookieParameters = headerField.split(";");
            for (String cookieParameter : cookieParameters) {
                final String[] cookieFields = cookieParameter.split("=", 2);
                if (cookieFields.length == 2) {
                    final String key = cookieFields[0].trim();
                    final String value = cookieFields[1].trim();
                    if (!key.isEmpty()) {
                        cookiesMap.put(key, value);
                    }
                } else if (cookieFields.length == 1) {
                    final String param = cookieFields[0].trim();
                    if (!param.isEmpty()) {
                        cookiesMap.put(param, "");
                    }
                }
            }
        }

        // The store is called at most once per response, with the cookies from all Set-Cookie
        // headers merged into one map.
        if (!cookiesMap.isEmpty()) {
            cookieStore.addCookies(cookiesMap);
        }
    }

    @Override
    public Response get(String strUrl, RequestContext requestContext, Map<String, String> headers) {
        String msg = null;
        int statusCode = -1;
        long requestDuration = 0;
        HttpURLConnection connection = null;
        try {
            // requestContext is dereferenced here, so get, post, ping and postJson need a non-null
            // context even though setReferrerHeader accepts null.
            connection = openConnection(strUrl, HTTP_GET, false, false, requestContext.getCookie());
            setHeaders(connection, headers);
            setReferrerHeader(connection, requestContext);
            long start = System.currentTimeMillis();
            // requestDuration covers only getResponseCode, which sends the request and waits for
            // the status; reading the body is not timed.
            statusCode = connection.getResponseCode();
            requestDuration = System.currentTimeMillis() - start;
            // For error statuses such as 404 or 500, HttpURLConnection throws from getInputStream,
            // so the status is kept while msg stays null.
            msg = readResponse(connection.getInputStream());

            storeCookies(connection);

            LOGGER.log('d', "HTTP response = %d; HTTP message = %s , duration = %s", statusCode, msg, requestDuration);
        } catch (SSLException ex) {
            handleSslException(ex);
        } catch (IOException ex) {
            LOGGER.log('e', "Exception when trying to GET URL connection for URL %s", ex, strUrl);
            // -1 means no status was received, so the body becomes "Network is unreachable"; if a
            // status was received, msg keeps what was read, usually null.
            msg = statusCode == -1 ? "Network is unreachable" : msg;
        } finally {
            disconnect(connection);
        }
        // size is 0 because GET sends no body. After a non-certificate SSL failure, statusCode and
        // msg keep their last values.
        return new HttpResponse( statusCode, msg, requestDuration, 0 );
    }

    @Override
    public Response post(String strUrl, Object dataObject, Map<String, String> headers, RequestContext requestContext, RequestStatistics statistics) {
        HttpURLConnection connection = null;
        String msg = null;
        int statusCode = -1;
        long postDuration = 0;
        long size = 0;
        try {
            // POST requests ask for keep-alive and the challenge header, unlike GET and ping.
            connection = openConnection(strUrl, HTTP_POST, true, true, requestContext.getCookie());
            setReferrerHeader(connection, requestContext);
            setHeaders(connection, headers);
            long startTime = System.currentTimeMillis();
            // dataObject must be a String or a byte[]. Anything else, including null, fails in the
            // cast or the write and ends in the catch of Exception with statusCode still -1.
            statusCode = dataObject instanceof String ? writeString((String) dataObject, connection) : writeBytes((byte[]) dataObject, connection);
            // A String counts its chars, which differs from the bytes sent whenever the default
            // charset encodes a char in more than one byte.
            size = (dataObject instanceof String ? ((String) dataObject).length() : ((byte[]) dataObject).length);
            postDuration = System.currentTimeMillis() - startTime;

            // Unlike get, cookies are stored before the body is read, so they are kept even if
            // reading the body fails.
            storeCookies(connection);

            msg = readResponse(connection.getInputStream());
            LOGGER.log('d', "HTTP response = %d; package data %s; time %d", statusCode, dataObject, postDuration);
        } catch (SSLException ex) {
            handleSslException(ex);
        } catch (Exception ex) {
            // Catches every Exception, including SecurityException from an oversized body and
            // ClassCastException from an unsupported payload; any status already read is kept.
            LOGGER.log('e', "Exception when trying to POST data to URL %s", ex, strUrl);
        } finally {
            disconnect(connection);
        }
        // Statistics are recorded even when the request failed, using the duration and size
        // reached so far; both are 0 if the write never completed.
        if (statistics != null) {
            statistics.recordDuration(postDuration);
            statistics.recordSize(size);
        }

        return new HttpResponse(statusCode, msg, postDuration, size);
    }

    @Override
    public boolean ping(String urlSpec, RequestContext requestContext) {
        HttpURLConnection connection = null;
        int statusCode = -1;
        try {
            // Only the status is read; no body or cookies are handled. SSLException is an
            // IOException, so here it is only logged and never reaches handleSslException.
            connection = openConnection(urlSpec, HTTP_GET, false, false, requestContext.getCookie());

            statusCode = connection.getResponseCode();
        } catch (IOException ex) {
            LOGGER.log('e', "Exception when trying to obtain URL connection for URL %s", ex, urlSpec);
        } finally {
            disconnect(connection);
        }
        // Only exactly 200 counts: 204 or 500 give false, as does -1 after a failure.
        return Response.STATUS_OK == statusCode;
    }

    @Override
    public boolean postJson(String urlSpec, String data, RequestContext requestContext) {
        HttpURLConnection connection = null;
        int statusCode = -1;
        try {
            connection = openConnection(urlSpec, HTTP_POST, true, true, requestContext.getCookie());
            setReferrerHeader(connection, requestContext);
            // Set after the referrer and before writeString, because request headers cannot change
            // once the body stream is opened.
            connection.setRequestProperty("Content-Type", CONTENT_TYPE_JSON);
            statusCode = writeString(data, connection);
            storeCookies(connection);
            readResponse(connection.getInputStream());
            LOGGER.log('d', "HTTP response = %d", statusCode);
        } catch (SSLException ex) {
            handleSslException(ex);
        } catch (Exception ex) {
            LOGGER.log('e', "Exception when trying to POST URL connection for url %s", ex, urlSpec);
        } finally {
            disconnect(connection);
        }
        // Same rule as HttpResponse.isSuccessful: 200 or any status of 500 and above gives true,
        // so 503 returns true while 400 returns false.
        return Response.STATUS_OK == statusCode || statusCode >= HttpClient.Response.STATUS_SERVER_ERROR;
    }
}
