/*
 * Value holder for one request's outcome, returned by DefaultHttpClient's get and post; its public
 * fields can be read or changed directly as well as through the getters.
 */
package com.soltefen.mobile.network.http;

public class HttpResponse implements HttpClient.Response {

    public int statusCode;
    public String body;
    public long duration;
    public long contentLength;

    public HttpResponse(int aStatusCode) {
        this(aStatusCode, null, 0, 0);
    }


    public HttpResponse(int aStatusCode, String aBodyMessage, long aDuration, long aContentLength) {
        this.statusCode = aStatusCode;
        this.body = aBodyMessage;
        this.duration = aDuration;
        this.contentLength = aContentLength;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public boolean isSuccessful() {
        // 200 or any status from 500 upward counts as successful: 503 gives true, while 404 and
        // the -1 failure status give false.
        return HttpClient.Response.STATUS_OK == statusCode || statusCode >= HttpClient.Response.STATUS_SERVER_ERROR;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public long size() {
        return contentLength;
    }


}
