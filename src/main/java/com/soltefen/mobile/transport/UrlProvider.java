/*
 * Turns a base URL, report key and id, session or configuration data into collector URLs;
 * HttpTransport passes a session id or event UUID text as the compressed argument.
 */
package com.soltefen.mobile.transport;

/**
 * Builds the collector URLs a transport uses.
 */
public interface UrlProvider {

    String reportUrl(String baseUrl, String reportKey, String compressed, int configurationVersion, boolean shouldCollectData);

    String secondaryReportUrl(String context, String canaryId, String compressed, int configurationVersion, boolean shouldCollectData);

    String reportUrlWithoutVersion(String baseUrl, String reportKey, String id, boolean shouldCollectData);

    String configurationUrl(String url, String reportKey);

    String keyUrl(String url, String reportKey);
}
