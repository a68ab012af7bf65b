package com.soltefen.mobile;

import android.app.Application;
import android.util.Pair;

import com.soltefen.mobile.crypto.EncryptionKey;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.scheduling.Scheduler;
import com.soltefen.mobile.service.ServiceRegistry;
import com.soltefen.mobile.transport.EventBatcher;
import com.soltefen.mobile.transport.EventSender;
import com.soltefen.mobile.transport.Transport;
import com.soltefen.mobile.transport.TransportFactory;
import com.soltefen.mobile.transport.TransportSettings;
import com.soltefen.mobile.transport.config.Settings;
import com.soltefen.mobile.transport.http.ConnectionFactory;
import com.soltefen.mobile.transport.support.DeviceStateProvider;
import com.soltefen.mobile.transport.support.PayloadEncoder;
import com.soltefen.mobile.utils.PreferenceStore;

import java.net.URL;

/**
 * The SDK's start: the one call an app makes. It creates the SDK's parts, joins them and keeps
 * them until stop().
 */
public final class Soltefen {

    private static final Logger LOG = LogFactory.getLogger(Soltefen.class);
    /**
     * Where the last fetched configuration is kept, so that the next start begins with it.
     */
    static final String CONFIGURATION_KEY = "soltefen_configuration";

    private static Soltefen instance;

    private final Application application;
    private final Settings settings = new Settings();
    private final ServiceRegistry registry = new ServiceRegistry();
    private final EventDispatcher eventDispatcher = new EventDispatcher();
    private final Scheduler scheduler = new Scheduler();
    private final PreferenceStore preferences;
    private final Transport transport;
    private final EventSender eventSender;

    /**
     * With no encryption key in the settings, bytes pass unchanged.
     */
    private static final PayloadEncoder PLAIN_ENCODER = new PayloadEncoder() {
        @Override
        public byte[] encode(byte[] data, EncryptionKey key) {
            return data;
        }

        @Override
        public Pair<String, EncryptionKey> getEncodingInfo() {
            return new Pair<>(null, null);
        }
    };

    private Soltefen(Application application, String reportUrl, String reportKey) {
        this.application = application;
        preferences = new PreferenceStore(application);
        loadConfiguration(preferences.get(CONFIGURATION_KEY));
        registry.register(6, application)
                .register(11, settings)
                .register(15, (ConnectionFactory) URL::new)
                .register(18, new DeviceStateProvider() {
                })
                .register(20, PLAIN_ENCODER);
        transport = TransportFactory.createTransportFromRegistry(
                new TransportSettings.Params(reportUrl, reportKey, settings.getValue("timeout", 10000)), registry);
        EventBatcher batcher = new EventBatcher(PLAIN_ENCODER, events -> settings.getValue("maxBatchSize", 100));
        eventSender = new EventSender(transport, reportUrl, batcher,
                status -> LOG.log(status == Transport.STATUS_OK ? 'd' : 'w', "batch send ended with status %d", status));
    }

    /**
     * Starts the SDK once; later calls return the running instance. The report URL and key are the
     * caller's.
     */
    public static synchronized Soltefen start(Application application, String reportUrl, String reportKey) {
        if (instance == null) {
            instance = new Soltefen(application, reportUrl, reportKey);
            instance.fetchSettings();
        }
        return instance;
    }

    /**
     * Undoes what start joined; a later start begins afresh.
     */
    public static synchronized void stop() {
        if (instance != null) {
            instance.scheduler.shutdown();
            instance = null;
        }
    }

    public static synchronized Soltefen getInstance() {
        return instance;
    }

    private void loadConfiguration(String configuration) {
        if (configuration == null) {
            return;
        }
        try {
            settings.load(configuration);
        } catch (Exception e) {
            LOG.log('e', "Could not read the configuration", e);
        }
    }

    /**
     * Fetches the configuration off the caller's thread, keeps it for the next start and hands it
     * to the settings, which tell their listeners.
     */
    private void fetchSettings() {
        try {
            scheduler.schedule(() -> {
                try {
                    String configuration = transport.fetchConfig();
                    preferences.put(CONFIGURATION_KEY, configuration);
                    loadConfiguration(configuration);
                } catch (Exception e) {
                    LOG.log('w', "Could not fetch the configuration", e);
                }
            }, Scheduler.ScheduleType.Custom);
        } catch (Exception e) {
            LOG.log('e', "Could not schedule the configuration fetch", e);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    public EventSender getEventSender() {
        return eventSender;
    }
}
