/*
 * Runs the SDK end to end under Robolectric to check what becomes of pending events when a thread
 * dies of an uncaught exception. Each test grants or denies ACCESS_NETWORK_STATE and sets whether
 * the active network has internet, then starts the SDK against the local collector, taps a button
 * twice and crashes a thread. It then compares the records the collector received with the rows
 * saved in the SDK's SQLite database. A recording handler is made the default before the SDK
 * starts, so tests can see the crash handed on and, after stop, that handler put back.
 */
package com.soltefen.mobile;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.Button;

import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.model.DefaultEvent;
import com.soltefen.mobile.events.records.EventRecord;
import com.soltefen.mobile.lifecycle.AppTerminationHandler;
import com.soltefen.mobile.lifecycle.CrashReporter;
import com.soltefen.mobile.scheduling.Scheduler;
import com.soltefen.mobile.utils.PreferenceStore;

import collector.Collector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    private final SdkTestSupport support = new SdkTestSupport();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is created, before setUp runs, so tearDown restores the JVM's
     * handler as it was.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
    /**
     * Records every throwable the SDK's handler passes on; setUp installs it before the SDK
     * starts, which makes it the handler the SDK chains to.
     */
    private final Thread.UncaughtExceptionHandler previous = (thread, e) -> handedOn.add(e);
    /**
     * One instance, thrown by the thread and used in the assertions, so handedOn can be compared
     * by equality with List.of(boom).
     */
    private final IllegalStateException boom = new IllegalStateException("boom");

    @Before
    public void setUp() {
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @After
    public void tearDown() {
        // The SDK stops first, because its stop puts back the previous handler; restoring the
        // original afterwards means that restore cannot overwrite it.
        support.stop();
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Sets the network, starts the SDK with a send interval that does not fire during the test,
     * taps a button twice and lets a thread die of boom.
     */
    private void crash(String configuration, boolean permitted, boolean connected) throws Exception {
        if (permitted) {
            // Without this permission the SDK cannot read the connection state, which the
            // unknown-connection test relies on.
            shadowOf(app).grantPermissions(ACCESS_NETWORK_STATE);
        } else {
            shadowOf(app).denyPermissions(ACCESS_NETWORK_STATE);
        }
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // The capabilities start empty, so leaving out NET_CAPABILITY_INTERNET makes the active
        // network count as not connected.
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // The stored configuration's long send interval keeps periodic sending from taking the
        // taps, so only the crash flow sends or saves them; the second argument is what the
        // collector serves.
        support.start("{\"sendInterval\": 600000}", configuration);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(activity);
        button.setText("Pay");
        activity.setContentView(button);
        // Runs pending main-thread work so the button is laid out, with a size and position,
        // before the taps aim at its centre.
        ShadowLooper.idleMainLooper();
        SdkTestSupport.tap(button);
        SdkTestSupport.tap(button);
        Thread thread = new Thread(() -> {
            throw boom;
        }, "crasher");
        // join returns only after the thread has died, and Java runs the uncaught-exception
        // handler on that dying thread, so whatever the handler does on it has finished before the
        // assertions.
        thread.start();
        thread.join();
    }

    /** Saved rows as "type data". */
    private List<String> saved() {
        List<String> rows = new ArrayList<>();
        File file = app.getDatabasePath("soltefen_events.db");
        // No database file means nothing was ever saved, which is reported as an empty list rather
        // than an error.
        if (!file.exists()) {
            return rows;
        }
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT type, data, session_id FROM events ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                // Every saved row must carry the running SDK's session id, so a row left from
                // another session fails the test.
                assertEquals(support.sdk.getDeviceIdentifier().getSessionId(), cursor.getString(2));
                // ORDER BY _id keeps insertion order, so the lists compare in the order the events
                // happened; the data blob is decoded with the platform charset.
                rows.add(cursor.getString(0) + " " + new String(cursor.getBlob(1)));
            }
        }
        return rows;
    }

    private List<Collector.Record> sent() {
        return support.collector.getRecords();
    }

    /** The first word of each saved row: its type. */
    private static List<String> types(List<String> rows) {
        List<String> types = new ArrayList<>();
        for (String row : rows) {
            // A type has no spaces, so the first token is the type even when the JSON data holds
            // spaces.
            types.add(row.split(" ")[0]);
        }
        return types;
    }

    @Test
    public void connectedCrashSendsTheCrashEventAndSavesTheRest() throws Exception {
        crash("{}", true, true);

        // Connected and with default settings, only the crash goes out at once; the page view and
        // the taps stay behind.
        assertEquals(1, sent().size());
        Collector.Record record = sent().get(0);
        assertEquals(EventType.crash.getCode(), record.type);
        JSONObject crash = new JSONObject(record.dataText());
        assertEquals("java.lang.IllegalStateException", crash.getString("exception"));
        assertEquals("boom", crash.getString("message"));
        assertTrue(crash.getString("stackTrace").contains("CrashReportingTest"));
        assertEquals("crasher", crash.getString("thread"));
        assertTrue(crash.getBoolean("isFatalException"));
        assertTrue(crash.getLong("crashDuration") >= 0);
        // The crashing thread is reported under thread and left out of runningThreads.
        assertFalse(crash.getJSONArray("runningThreads").toString().contains("crasher"));
        // The last request the collector received must carry the running SDK's session id.
        String lastRequest = support.collector.getRequests().get(support.collector.getRequests().size() - 1).toString();
        assertTrue(lastRequest.contains(support.sdk.getDeviceIdentifier().getSessionId()));
        List<String> rows = saved();
        // The page view comes from the activity started in crash, and the two userEvents from the
        // taps.
        assertEquals(List.of("pageView", "userEvent", "userEvent"), types(rows));
        assertTrue(rows.get(1), rows.get(1).contains("\"eventType\":\"Tap\""));
        // The SDK handed boom on to the previous handler exactly once.
        assertEquals(List.of(boom), handedOn);
        // A flow built not to require the connection sends too.
        List<EventRecord> crashOnly = new ArrayList<>(List.of(new DefaultEvent("s1", EventType.crash, new byte[1], null, 1, null, null, null, 0)));
        // Run directly, with no crash, over a list holding one crash record; the await then waits
        // for that record to arrive as the collector's second.
        new AppTerminationHandler(null, support.sdk.getSettings(), support.sdk.getEventSender(), crashOnly, false, app).run();
        SdkTestSupport.await(() -> sent().size() == 2);
        Soltefen.stop();
        // Stopping the SDK puts back the handler that was the default when it started.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void notConnectedCrashSavesEveryEvent() throws Exception {
        crash("{}", true, false);
        // With no internet nothing is sent, and all four events are saved in order, the crash
        // last.
        assertTrue(sent().isEmpty());
        List<String> rows = saved();
        assertEquals(List.of("pageView", "userEvent", "userEvent", "crash"), types(rows));
        assertTrue(rows.get(3).startsWith("crash {\"exception\":\"java.lang.IllegalStateException\""));
        assertEquals(List.of(boom), handedOn);
    }

    @Test
    public void settingsDecideWhatIsSentOrSaved() throws Exception {
        // With reportAllEventsOnCrash the crash flow sends every pending event in order instead of
        // saving the others, so nothing is left on disk.
        crash("{\"crashRecording\": {\"reportAllEventsOnCrash\": true}}", true, true);
        List<Integer> types = new ArrayList<>();
        for (Collector.Record record : sent()) {
            types.add(record.type);
        }
        assertEquals(List.of(EventType.pageView.getCode(), EventType.userEvent.getCode(), EventType.userEvent.getCode(),
                EventType.crash.getCode()), types);
        assertTrue(saved().isEmpty());
        // Stopped so that the next crash call starts a new SDK and collector with the new
        // configuration.
        support.stop();

        // Without disk backup and connection, the events are neither sent nor saved.
        crash("{\"diskBackup\": false}", true, false);
        assertTrue(sent().isEmpty());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void unknownConnectionStateCountsAsConnectedAndABadConfigurationIsNotKept() throws Exception {
        // With the permission denied the connection state is unknown, and the collector serves
        // text that is not JSON as the configuration.
        crash("not json", false, false);
        // The crash is sent even so, which shows an unknown connection state counts as connected.
        assertEquals(EventType.crash.getCode(), sent().get(0).type);
        // The termination flow ran after the configuration fetch, on the same thread.
        assertEquals("{\"sendInterval\": 600000}", new PreferenceStore(app).get(Soltefen.CONFIGURATION_KEY));
    }

    @Test
    public void crashReporterAndTerminationEdges() throws Exception {
        EventDispatcher dispatcher = new EventDispatcher();
        List<EventArgs> dispatched = new ArrayList<>();
        dispatcher.addListener(EventDispatcher.EventType.Crash, dispatched::add);
        CrashReporter reporter = new CrashReporter(dispatcher);
        // A null throwable ends reportCrash before anything is dispatched.
        reporter.reportCrash(EventDispatcher.EventType.Crash, Thread.currentThread(), null, true, true);
        assertTrue("a null throwable dispatches nothing", dispatched.isEmpty());
        // A null thread is reported as a thread named "Unknown thread", and with both flags false
        // the data holds no runningThreads entry.
        reporter.reportCrash(EventDispatcher.EventType.Crash, null, boom, false, false);
        assertEquals("Unknown thread", ((Thread) dispatched.get(0).getData().get("currentThread")).getName());
        assertFalse(dispatched.get(0).getData().containsKey("runningThreads"));

        Scheduler scheduler = new Scheduler();
        // With the scheduler already shut down, terminate reports false.
        scheduler.shutdown();
        assertFalse(new AppTerminationHandler(scheduler, null, null, new ArrayList<>(), true, app).terminate());
    }
}
