/*
 * Builds HttpTransport instances and the strings they need: a user agent from device properties, a
 * correlation cookie string, and report, configuration and key URLs. createTransportFromRegistry
 * gathers its collaborators from a ServiceRegistry and builds a DefaultHttpClientFactory with the
 * user agent. It then resolves cookies from the names saved in the StateStore and hands everything
 * to createTransport. URL_BUILDER formats each URL with the locale from LocaleUtils and appends
 * the query from cookieQuery.
 */
package com.soltefen.mobile.transport;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.soltefen.mobile.R;
import com.soltefen.mobile.device.DeviceInfo;
import com.soltefen.mobile.device.DeviceProperties;
import com.soltefen.mobile.service.ServiceRegistry;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.transport.cookies.CookieProvider;
import com.soltefen.mobile.transport.cookies.CookieProviders;
import com.soltefen.mobile.transport.http.ConnectionFactory;
import com.soltefen.mobile.transport.http.DefaultHttpClientFactory;
import com.soltefen.mobile.transport.http.HttpClientFactory;
import com.soltefen.mobile.transport.support.DeviceStateProvider;
import com.soltefen.mobile.transport.support.PayloadEncoder;
import com.soltefen.mobile.transport.support.StateStore;
import com.soltefen.mobile.utils.LocaleUtils;
import com.soltefen.mobile.utils.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;

public class TransportFactory {
    private static final String  USER_AGENT_FORMAT = "ExampleSDK/%s %s/%s Android/%s %s DeviceType/%s";
    private static final String DEVICE_MOBILE = "mobile";
    private static final String DEVICE_TABLET = "tablet";
    private static final String UNKNOWN_VALUE = "unknown";

    private static final String  CONFIG_URL_FORMAT = "%s/thickclient/configuration/%s";
    /**
     * Appended to report URLs when data collection is off; see buildCookieQuery.
     */
    private static final String  CLS_QUERY_FORMAT = "?_cls_s=%s";
    private static final String  KEY_URL_FORMAT = "%s/thickclient/key/%s";

    private static final Logger LOGGER = LogFactory.getLogger(TransportFactory.class);


    /**
     * Any exception while creating the HTTP client or the transport is logged and null returned,
     * so callers must check for null.
     */
    public static Transport createTransport(TransportSettings.Params transportParams, HttpClientFactory httpFactory, UrlProvider urlBuilder, PayloadEncoder transportPayloadEncoder, int maxRedirect, String correlationCookies) {
        try {
            return new HttpTransport(httpFactory.create(maxRedirect, transportParams.getConfiguration()), transportParams, urlBuilder, transportPayloadEncoder, correlationCookies);
        } catch (Exception e) {
            LOGGER.log('e',e.getMessage(), e);
        }
        return null;
    }

    public static Transport createTransportFromRegistry(TransportSettings.Params transportParams,
                                                        ServiceRegistry registry) {
        // Services are looked up by numeric id and cast; a registry entry of another type throws
        // ClassCastException here.
        StateStore state = (StateStore) registry.getService(11);
        ConnectionFactory httpFactory = (ConnectionFactory) registry.getService(15);
        DeviceStateProvider deviceStateProvider = (DeviceStateProvider) registry.getService(18);
        Context context = (Context) registry.getService(6);
        PayloadEncoder payloadEncoder = (PayloadEncoder) registry.getService(20);
        final DefaultHttpClientFactory httpClientFactory = new DefaultHttpClientFactory(buildUserAgent(context), 
                httpFactory, context, deviceStateProvider, state);
        // Cookie names come from the state under "correlationCookies" and default to an empty set.
        Collection<String> cookieNames = state.get("correlationCookies", Collections.<String> emptySet());
        // Cookie providers are created only when at least one name is stored; otherwise no lookup
        // happens and the cookie string is null.
        Collection<CookieProvider> providers = cookieNames.isEmpty() ? Collections.<CookieProvider> emptyList() : CookieProviders.create(context);
        String correlationCookies = resolveCookieString(providers, cookieNames);
        return createTransport(transportParams,
                            httpClientFactory,
                                URL_BUILDER,
                                payloadEncoder,
                                10000,
                                correlationCookies);
    }

    /**
     * Public and non-final, so it can be replaced; createTransportFromRegistry reads it on each
     * call. Example: reportUrl("B", "K", "Z", 5, false) gives "B/thickclient/report/K/5?_cls_s=Z",
     * and with shouldCollectData true it gives "B/thickclient/report/K/5".
     */
    public static UrlProvider URL_BUILDER = new UrlProvider() {
        private final static String ENDPOINT_FORMAT = "%s/thickclient/report/%s/%d%s";
        private final static String ENDPOINT_UNSENT_FORMAT = "%s/thickclient/report/%s%s";
        
        @Override
		public String reportUrl(String baseUrl, String reportKey, String compressed, int configurationVersion, boolean shouldCollectData) {
            // Formatting uses the locale from LocaleUtils, which decides how %d renders the
            // configuration version.
            return String.format(LocaleUtils.getLocale(), ENDPOINT_FORMAT, baseUrl, reportKey, configurationVersion, cookieQuery(shouldCollectData, compressed));
        }

        @Override
		public String secondaryReportUrl(String context, String canaryId, String compressed, int configurationVersion, boolean shouldCollectData) {
            // Same format as reportUrl, with context and canaryId in the base and key positions.
            return String.format(LocaleUtils.getLocale(), ENDPOINT_FORMAT, context, canaryId, configurationVersion, cookieQuery(shouldCollectData, compressed));
        }

        @Override
		public String reportUrlWithoutVersion(String baseUrl, String reportKey, String id, boolean shouldCollectData) {
            // The id is used as the cookie query value: "B/thickclient/report/K?_cls_s=ID" when
            // shouldCollectData is false, and just "B/thickclient/report/K" when it is true.
            return String.format(LocaleUtils.getLocale(), ENDPOINT_UNSENT_FORMAT, baseUrl, reportKey, cookieQuery(shouldCollectData, id));
        }

        @Override
        public String configurationUrl(String url, String reportKey) {
            return String.format(LocaleUtils.getLocale(), CONFIG_URL_FORMAT, url, reportKey);
        }

        @Override
        public String keyUrl(String url, String reportKey) {
            return String.format(LocaleUtils.getLocale(), KEY_URL_FORMAT, url, reportKey);
        }
    };

    /**
     * Fills the six placeholders in order: SDK version, encoded app name, app version, OS version,
     * device model and "tablet" or "mobile".
     */
    private static String buildUserAgent(Context context) {
        final DeviceProperties deviceProperties = DeviceInfo.getInstance(context);
        final boolean tabletDetected = isTablet(context);
        return String.format(USER_AGENT_FORMAT, 
                "6.628",
                encodeAppName(deviceProperties.getAppName()), 
                deviceProperties.getAppVersion(), 
                deviceProperties.getOsVersion(), 
                deviceProperties.getDeviceModel(),
                (tabletDetected ? DEVICE_TABLET : DEVICE_MOBILE));
    }

    /**
     * Returns "unknown" for a null or empty name, otherwise the form-encoded name, for example "My
     * App" becomes "My+App". If encoding throws, the raw name is returned.
     */
    private static String encodeAppName(String appName) {
        if(TextUtils.isEmpty(appName)) {
            return UNKNOWN_VALUE;
        }
        try {
            return URLEncoder.encode(appName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.log('e', "URLEncoder.encode unsupportedEncoding exception %s",e.getMessage());
        } catch (Exception e){
            LOGGER.log('e', "Unexpected exception %s while trying to encode app name", e.getMessage());
        }
        return appName;
    }

    /**
     * Asks providers in order and returns the first non-null cookie string, or null when none
     * resolves or the collection is empty.
     */
    private static String resolveCookieString(Collection<CookieProvider> providers, Collection<String> cookieNames) {
        for(CookieProvider p : providers) {
            String cookieString = p.resolve(cookieNames);
            if (cookieString != null)
                return cookieString;
        }
        return null;
    }

    public static String cookieQuery(boolean shouldCollectData, String compressedCookieData) {
        return buildCookieQuery(shouldCollectData, compressedCookieData);
    }

    /**
     * The query is empty when shouldCollectData is true, and "?_cls_s=" plus the value otherwise;
     * a null value yields "?_cls_s=null".
     */
    private static String buildCookieQuery(boolean shouldCollectData, String compressedCookieData) {
        String finalString;
        if (shouldCollectData) {
            finalString = "";
        } else {
            finalString = String.format(CLS_QUERY_FORMAT, compressedCookieData);
        }
        return finalString;
    }

    /**
     * Reports a tablet only when resources can be read and the boolean resource is true; a missing
     * resource is logged and counts as not a tablet.
     */
    private static boolean isTablet(Context context) {
        boolean tablet = false;
        if(ResourceUtils.canReadResources()) {
            try {
                Resources res = context.getResources();
                tablet = res.getBoolean(R.bool.soltefen_isTablet);
            } catch (Resources.NotFoundException e) {
                LOGGER.log('e',"Exception %s when trying to obtain value for resource soltefen_isTablet", e.getMessage());
            }
        }
        return tablet;
    }
}
