/*
 * Gives tests one object that starts the local collector and then the SDK aimed at its URL, and
 * stops both in tearDown. start must run before together or any use of sdk and collector, which
 * stay null until then. The static tap and await helpers drive input and wait for work the SDK
 * does asynchronously.
 */
package com.soltefen.mobile;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.soltefen.mobile.utils.PreferenceStore;

import collector.Collector;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Starts the collector stand-in and the SDK against it for a test, and stops both after.
 */
public class SdkTestSupport {

    public static final String KEY = "test-key";

    public Collector collector;
    public Soltefen sdk;

    /**
     * Keeps the stored configuration, as an earlier start would have, then starts both.
     */
    public SdkTestSupport start(String stored, String configuration) throws Exception {
        // Written to preferences before the SDK starts, so the SDK starts with this stored
        // configuration while the collector serves the other one.
        new PreferenceStore(RuntimeEnvironment.getApplication()).put(Soltefen.CONFIGURATION_KEY, stored);
        return start(configuration);
    }

    /**
     * Starts both and waits until the SDK has fetched the configuration.
     */
    public SdkTestSupport start(String configuration) throws Exception {
        collector = new Collector(configuration, "key-value");
        String url = collector.start();
        sdk = Soltefen.start(RuntimeEnvironment.getApplication(), url, KEY);
        // The collector's first request is taken as the configuration fetch, so start returns only
        // once that fetch has happened.
        await(() -> !collector.getRequests().isEmpty());
        return this;
    }

    public void stop() {
        // The SDK is stopped even when start never ran, and the collector only if it was created,
        // so tearDown works in every test.
        Soltefen.stop();
        if (collector != null) {
            collector.stop();
        }
    }

    /**
     * Runs the actions while holding the pending events, so that the SDK's sending task takes
     * either all the events they add or none of them.
     */
    public void together(Runnable actions) {
        synchronized (sdk.getPendingEvents()) {
            actions.run();
        }
    }

    /**
     * A down and an up at the view's centre, through its activity's window callback.
     */
    public static void tap(View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        // Screen coordinates of the centre: the on-screen top-left corner plus half the width and
        // height; a view with no size yet is tapped at its top-left corner.
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        // Takes whatever callback the window holds now, so a wrapper set on the window sees the
        // events; the view's context must be an Activity or the cast fails.
        Window.Callback window = ((Activity) view.getContext()).getWindow().getCallback();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 10 ms after the down, at the same point.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 checks 25 ms apart, about five seconds of sleep, before failing; the
        // condition is checked before the first wait, so one that already holds returns at once.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // Idling the main looper between checks lets work the SDK posted to the main thread
            // run.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        fail("condition not met in time");
    }
}
