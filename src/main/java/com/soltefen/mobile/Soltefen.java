/*
 * Builds one process-wide SDK instance that joins settings, a numbered service registry, a
 * transport and the event pipeline, then runs four start steps in a fixed order: window hooks,
 * event processing, crash handling, configuration fetch. Hooked windows, the activity lifecycle
 * and dispatched events feed a UserEventProcessor, whose records pile up in the shared
 * pendingEvents list. A repeating scheduler task drains that list into send channel 0, while the
 * crash handler appends one last crash record and hands the list to the termination handler. The
 * settings start from the configuration stored by the previous run and are replaced by one fetched
 * in the background. stop() undoes the hooks and the handler so that start() can build a new
 * instance.
 */
package com.soltefen.mobile;

import android.app.Application;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.soltefen.mobile.crypto.EncryptionKey;
import com.soltefen.mobile.device.DeviceIdentifier;
import com.soltefen.mobile.device.DeviceInfo;
import com.soltefen.mobile.event.processing.UserEventProcessor;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.model.DefaultEvent;
import com.soltefen.mobile.events.records.EventRecord;
import com.soltefen.mobile.exceptions.RootStackException;
import com.soltefen.mobile.exceptions.ScheduleException;
import com.soltefen.mobile.lifecycle.AppTerminationHandler;
import com.soltefen.mobile.lifecycle.CrashReporter;
import com.soltefen.mobile.lifecycle.LifecycleTracker;
import com.soltefen.mobile.lifecycle.ListenerNotifier;
import com.soltefen.mobile.lifecycle.Listeners;
import com.soltefen.mobile.lifecycle.SensitivityChecker;
import com.soltefen.mobile.lifecycle.VisibilityResolver;
import com.soltefen.mobile.lifecycle.WindowMonitor;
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
import com.soltefen.mobile.view.ElementResolver;
import com.soltefen.mobile.view.ScreenTracker;
import com.soltefen.mobile.view.hooks.ViewElement;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.view.hooks.WindowListener;
import com.soltefen.mobile.view.hooks.WindowManagerResolver;
import com.soltefen.mobile.view.hooks.WindowRootRegistry;
import com.soltefen.mobile.view.util.adapter.ViewAdapterManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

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

    /**
     * The running SDK, or null before start() and after stop(); read and written only inside the
     * static synchronized methods, so they all share the class lock.
     */
    private static Soltefen instance;

    private final Application application;
    private final Settings settings = new Settings();
    /**
     * Slots are filled by number: 6, 11, 15, 18 and 20 in the constructor, and 7 and 16 in
     * startProcessing, before the processor is built from the registry.
     */
    private final ServiceRegistry registry = new ServiceRegistry();
    private final EventDispatcher eventDispatcher = new EventDispatcher();
    private final Scheduler scheduler = new Scheduler();
    private final PreferenceStore preferences;
    private final Transport transport;
    private final EventSender eventSender;
    /**
     * Told of each touch and key event on a hooked window.
     */
    private final List<Listeners.ListenerProvider> inputListeners = new CopyOnWriteArrayList<>();
    /**
     * These window-side parts are made in startWindowMonitoring, not the constructor, so they stay
     * null until start() runs it; startProcessing and stopWindowMonitoring rely on them being set.
     */
    private ListenerNotifier listenerNotifier;
    private LifecycleTracker lifecycleTracker;
    private WindowRootRegistry windowRoots;
    private WindowMonitor windowMonitor;
    private WindowManagerResolver windowManagerResolver;
    private WindowListener windowListener;
    /**
     * Supplies the session id to the processor and to the crash event.
     */
    private final DeviceIdentifier deviceIdentifier = new DeviceIdentifier();
    /**
     * Described events waiting to be sent in batches, and at termination; the crash event is
     * always appended last.
     */
    private final List<EventRecord> pendingEvents = Collections.synchronizedList(new ArrayList<EventRecord>());
    /**
     * Set before the crash event is appended: from then on the pending events are the termination
     * flow's.
     */
    private volatile boolean crashed;
    /**
     * The handler found when crash reporting started; it is chained after each crash report and
     * put back by stop().
     */
    private Thread.UncaughtExceptionHandler previousHandler;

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

    /**
     * Sets up everything that needs no hooks: settings from the stored configuration, the
     * registry, then the transport built from that registry, and the sender. Hooks, tasks and the
     * crash handler come later, from start().
     */
    private Soltefen(Application application, String reportUrl, String reportKey) {
        this.application = application;
        preferences = new PreferenceStore(application);
        // Loaded before the transport is made, so a stored timeout applies to it.
        loadConfiguration(preferences.get(CONFIGURATION_KEY));
        // The slots must be filled before createTransportFromRegistry, which is handed this
        // registry.
        registry.register(6, application)
                .register(11, settings)
                .register(15, (ConnectionFactory) URL::new)
                .register(18, new DeviceStateProvider() {
                })
                .register(20, PLAIN_ENCODER);
        // The timeout is read once here: 10000 by default, or the stored configuration's value; a
        // configuration fetched later does not change it.
        transport = TransportFactory.createTransportFromRegistry(
                new TransportSettings.Params(reportUrl, reportKey, settings.getValue("timeout", 10000)), registry);
        // The batch size is read each time the batcher asks, so a fetched maxBatchSize (default
        // 100) takes effect on the next batch.
        EventBatcher batcher = new EventBatcher(PLAIN_ENCODER, events -> settings.getValue("maxBatchSize", 100));
        // Each finished batch send is logged at level 'd' for Transport.STATUS_OK and at 'w' for
        // any other status.
        eventSender = new EventSender(transport, reportUrl, batcher,
                status -> LOG.log(status == Transport.STATUS_OK ? 'd' : 'w', "batch send ended with status %d", status));
    }

    /**
     * Starts the SDK once; later calls return the running instance. The report URL and key are the
     * caller's.
     */
    public static synchronized Soltefen start(Application application, String reportUrl, String reportKey) {
        // Order matters: window monitoring creates the listener notifier that startProcessing
        // registers with, and the fetch runs last, once every settings listener is added.
        if (instance == null) {
            instance = new Soltefen(application, reportUrl, reportKey);
            instance.startWindowMonitoring();
            instance.startProcessing();
            instance.startCrashReporting();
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
            instance.stopWindowMonitoring();
            // Restores the handler found by startCrashReporting, which may be null.
            Thread.setDefaultUncaughtExceptionHandler(instance.previousHandler);
            // Dropping the instance lets a later start() build a fresh one, reloading the stored
            // configuration.
            instance = null;
        }
    }

    public static synchronized Soltefen getInstance() {
        return instance;
    }

    /**
     * Null means nothing is stored yet, as on a first run, and leaves the settings untouched; a
     * configuration that fails to load is logged and start goes on.
     */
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
     * Fetches the configuration off the caller's thread and hands it to the settings, which tell
     * their listeners; only a configuration that loaded is kept for the next start.
     */
    private void fetchSettings() {
        try {
            // Runs on the scheduler's thread, so start() returns before the network call.
            scheduler.schedule(() -> {
                try {
                    String configuration = transport.fetchConfig();
                    settings.load(configuration);
                    // Stored only after load succeeds: a failed fetch or load jumps to the catch
                    // and keeps the configuration stored before.
                    preferences.put(CONFIGURATION_KEY, configuration);
                } catch (Exception e) {
                    LOG.log('w', "Could not fetch or read the configuration", e);
                }
            }, Scheduler.ScheduleType.Custom);
        } catch (Exception e) {
            // Only a failure to schedule lands here; fetch errors are caught inside the task.
            LOG.log('e', "Could not schedule the configuration fetch", e);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    public EventSender getEventSender() {
        return eventSender;
    }

    public DeviceIdentifier getDeviceIdentifier() {
        return deviceIdentifier;
    }

    /**
     * The same list that the processor, the send task and the crash handler share, not a copy.
     */
    List<EventRecord> getPendingEvents() {
        return pendingEvents;
    }

    /**
     * Marks the launch, starts a session, and installs the uncaught-exception handler: the crash
     * event goes last into the pending events and the termination flow sends or saves them before
     * the previous handler runs.
     */
    private void startCrashReporting() {
        // The transport's user agent collected the device properties once; this launch is now
        // recorded, so later launches are no first launch.
        DeviceInfo.markAppLaunched(preferences);
        deviceIdentifier.renewSessionId();
        // Holds the same pendingEvents list, so at termination it sees every event not yet taken
        // by sendPendingEvents, the crash event last.
        final AppTerminationHandler terminationHandler = new AppTerminationHandler(scheduler, settings,
                eventSender, pendingEvents, true, application);
        eventDispatcher.addListener(EventDispatcher.EventType.Crash, eventArgs -> {
            Map<String, Object> data = eventArgs.getData();
            Throwable throwable = (Throwable) data.get("exception");
            JSONObject crash = new JSONObject();
            try {
                // If a put fails, the JSONException is logged and the crash is still sent with the
                // fields put so far.
                crash.put("exception", throwable.getClass().getName())
                        .put("message", throwable.getMessage())
                        .put("stackTrace", Log.getStackTraceString(throwable))
                        .put("thread", ((Thread) data.get("currentThread")).getName())
                        .put("crashDuration", data.get("crashDuration"))
                        .put("isFatalException", data.get("isFatalException"));
                JSONArray runningThreads = new JSONArray();
                // Only the thread names from the map's keys are kept; its values are not
                // described.
                for (Object thread : ((Map<?, ?>) data.get("runningThreads")).keySet()) {
                    runningThreads.put(((Thread) thread).getName());
                }
                crash.put("runningThreads", runningThreads);
            } catch (JSONException e) {
                LOG.log('e', "Could not describe the crash", e);
            }
            // Set before the add, so a send task running afterwards leaves the whole list, crash
            // included, to the termination handler.
            crashed = true;
            pendingEvents.add(new DefaultEvent(deviceIdentifier.getSessionId(), EventType.crash,
                    crash.toString().getBytes(StandardCharsets.UTF_8), null, 1, null, null, null, 0));
            // Runs on the crashing thread inside the uncaught-exception handler, before the
            // previous handler gets control.
            terminationHandler.terminate();
        });
        final CrashReporter crashReporter = new CrashReporter(eventDispatcher);
        // Read before installing, so the new handler never chains to itself.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // The report reaches the Crash listener above through eventDispatcher; only after it
            // returns is the previous handler called, so the app's own crash behaviour still
            // follows.
            crashReporter.reportCrash(EventDispatcher.EventType.Crash, thread, throwable, true, true);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }

    public ListenerNotifier getListenerNotifier() {
        return listenerNotifier;
    }

    public WindowMonitor getWindowMonitor() {
        return windowMonitor;
    }

    /**
     * Joins the activity lifecycle, window monitoring and view adapters: the lifecycle hub feeds
     * the window monitor, the fragment trackers it registers and the view adapters; the hooked
     * windows' input goes to the input listeners.
     */
    private void startWindowMonitoring() {
        // One ScreenTracker is shared by the window monitor and the view adapters, and one
        // SensitivityChecker by the window listener and the monitor, so both sides see the same
        // screen and the same rules.
        final ScreenTracker screenTracker = new ScreenTracker();
        windowManagerResolver = new WindowManagerResolver();
        final ElementResolver elementResolver = new ElementResolver();
        final SensitivityChecker sensitivityChecker = new SensitivityChecker(settings);
        windowRoots = new WindowRootRegistry(windowManagerResolver);
        windowListener = new WindowListener(windowRoots, elementResolver, sensitivityChecker);
        listenerNotifier = new ListenerNotifier();
        // This provider fans each hooked window's touches and keys out to inputListeners, which
        // stays empty until startProcessing adds the processor; input before that reaches no one.
        windowMonitor = new WindowMonitor(screenTracker, windowRoots, windowManagerResolver, new Listeners.ListenerProvider() {
            @Override
            public void onTouchEvent(ViewElement element, MotionEvent event) {
                for (Listeners.ListenerProvider listener : inputListeners) {
                    listener.onTouchEvent(element, event);
                }
            }

            @Override
            public void onKeyEvent(ViewElement element, KeyEvent event) {
                for (Listeners.ListenerProvider listener : inputListeners) {
                    listener.onKeyEvent(element, event);
                }
            }
        }, windowListener, sensitivityChecker, eventDispatcher,
                scheduler, elementResolver, listenerNotifier);
        // Views without an id have no predictable identity, so the filtered adapter tracks them.
        final ViewAdapterManager viewAdapters = new ViewAdapterManager(eventDispatcher, settings,
                (view, currentSettings) -> view.getId() == View.NO_ID, screenTracker);
        // The lifecycle tracker feeds the monitor and the view adapters and is itself told by the
        // notifier, so both must exist before it.
        lifecycleTracker = new LifecycleTracker(eventDispatcher, listenerNotifier, windowMonitor);
        lifecycleTracker.addActivityListener(viewAdapters);
        lifecycleTracker.addScreenListener(viewAdapters);
        listenerNotifier.addListener(lifecycleTracker);
        settings.addListener(windowMonitor);
        settings.addListener(viewAdapters);
        // The stored configuration was loaded before these listeners were added.
        windowMonitor.onSettingsChanged(settings);
        viewAdapters.onSettingsChanged(settings);
        // Watching roots and registering lifecycle callbacks come last, once every listener is
        // joined, so the first activity callback finds the chain complete.
        windowRoots.watchRoots();
        application.registerActivityLifecycleCallbacks(lifecycleTracker);
    }

    /**
     * Ends the recovery watch and gives every window its own callback back.
     */
    private void stopWindowMonitoring() {
        // Lifecycle callbacks go first, so no new activity is hooked while windows are being
        // unhooked.
        application.unregisterActivityLifecycleCallbacks(lifecycleTracker);
        windowRoots.unwatchRoots();
        windowMonitor.onMonitorStopped();
        windowListener.stopMonitoring();
        try {
            // Only roots that are Windows get their callback back; an error from the resolver ends
            // the loop, and the roots not yet reached keep their hook.
            for (Object root : windowManagerResolver.getRoots(windowManagerResolver.getGlobalInstance())) {
                if (root instanceof Window) {
                    windowRoots.removeCallback((Window) root);
                }
            }
        } catch (RootStackException | IllegalStateException e) {
            LOG.log('e', "Could not unhook the window roots", e);
        }
    }

    /**
     * Joins the processor chain: fills registry slots 7 and 16, hears the hooked windows' touches
     * and keys, the fragments and the dispatched screen, dialog, view and background events, and
     * appends each described event to the pending events, which a repeating task sends every
     * "sendInterval" milliseconds on the termination flow's thread.
     */
    private void startProcessing() {
        // Slots 7 and 16 must be registered before the processor is built from the registry.
        registry.register(7, new VisibilityResolver(settings)).register(16, new CustomViewTagger());
        final UserEventProcessor processor = new UserEventProcessor(registry, deviceIdentifier::getSessionId,
                event -> pendingEvents.add((EventRecord) event));
        // Touches and keys come through inputListeners, fragment callbacks through the notifier,
        // and the dispatched events through listenTo.
        inputListeners.add(processor);
        listenerNotifier.addListener(processor);
        processor.listenTo(eventDispatcher);
        try {
            // The interval is read once, when scheduling: 5000 ms by default, or the stored
            // configuration's sendInterval; a later fetch does not reschedule it.
            scheduler.scheduleTask(this::sendPendingEvents, Scheduler.ScheduleType.Custom, false,
                    settings.getValue("sendInterval", 5000), false, TimeUnit.MILLISECONDS, 0L);
        } catch (ScheduleException e) {
            LOG.log('e', "Could not schedule sending the pending events", e);
        }
    }

    /**
     * Sends the pending events present together, so that channel 0 batches them by session and
     * size; takes none once a crash event is pending.
     */
    private void sendPendingEvents() {
        final List<EventRecord> events;
        // Copy and clear happen under the list's own lock, so an add from another thread lands
        // either in this batch or the next, never in between.
        synchronized (pendingEvents) {
            if (crashed || pendingEvents.isEmpty()) {
                return;
            }
            events = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
        }
        // Sent outside the lock, so producers keep appending during the send; for example, 3
        // pending events go to channel 0 as one list, and the next run starts from an empty list.
        eventSender.getChannel(0).send(events);
    }
}
