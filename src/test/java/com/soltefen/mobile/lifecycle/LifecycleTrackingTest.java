/*
 * Starts the SDK through SdkTestSupport, builds TestActivity instances, and checks what the SDK's
 * start wires together. That covers fragment and focus listeners, hooked window callbacks, the
 * screen tracker reached through WindowMonitor, and the recovery watch for overwritten callbacks.
 * The seen list gathers what listeners report so that order and count can be asserted. A window
 * counts as hooked when its callback is a WindowRootRegistry.HookedCallback, and stopping the SDK
 * must put every activity's own callback back.
 */
package com.soltefen.mobile.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.soltefen.mobile.SdkTestSupport;
import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.view.Screen;
import com.soltefen.mobile.view.ScreenTracker;
import com.soltefen.mobile.view.hooks.ViewElement;
import com.soltefen.mobile.view.hooks.WindowRootRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity lifecycle hub, window monitoring and view adapters as the SDK's start joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTrackingTest {

    private final SdkTestSupport support = new SdkTestSupport();
    private final List<String> seen = new ArrayList<>();
    private ActivityController<TestActivity> controller;

    @After
    public void tearDown() {
        support.stop();
    }

    /**
     * When a key is given, waits until that setting can be read, so the activity is created only
     * once the configuration holds it.
     */
    private TestActivity startWith(String configuration, String awaitedKey) throws Exception {
        support.start(configuration);
        if (awaitedKey != null) {
            SdkTestSupport.await(() -> support.sdk.getSettings().getValue(awaitedKey, null) != null);
        }
        controller = Robolectric.buildActivity(TestActivity.class).setup();
        // Runs pending main-thread work so anything the SDK queued during the activity's setup has
        // run before the test looks.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private ScreenTracker tracker() {
        return WindowMonitor.getActivityTracker(support.sdk.getWindowMonitor());
    }

    private void record(EventDispatcher.EventType type) {
        // Each entry is the event type followed by the event's data, so tests can search it for
        // field names.
        WindowMonitor.getEventDispatcher(support.sdk.getWindowMonitor()).addListener(type, args -> seen.add(type + " " + args.getData()));
    }

    private static boolean hooked(Window window) {
        return window.getCallback() instanceof WindowRootRegistry.HookedCallback;
    }

    @Test
    public void fragmentEventsReachTheListenersInOrder() throws Exception {
        TestActivity activity = startWith("{}", null);
        support.sdk.getListenerNotifier().addListener(new Listeners.FragmentListener() {
            @Override
            public void onFragmentResumed(String name, EventArgs args) {
                seen.add("resumed " + name + " " + args.getActivityName());
            }
            @Override
            public void onFragmentCreated(String name) {
                seen.add("created " + name);
            }
            @Override
            public void onFragmentAppeared(String name, EventArgs args) {
                seen.add("appeared " + name);
            }
            @Override
            public void onFragmentStarted(String name) {
                seen.add("started " + name);
            }
            @Override
            public void onFragmentPaused(String name, EventArgs args) {
                seen.add("paused " + name);
                // a listener may leave while it is being notified
                support.sdk.getListenerNotifier().removeListener(this);
            }
        });
        // The fragment goes into the container with id 1, TestActivity's layout, and pausing then
        // brings the paused call. The expected list has no appeared entry, so this flow never
        // calls onFragmentAppeared.
        activity.getFragmentManager().beginTransaction().add(1, new Fragment(), "details").commitNow();
        controller.pause();
        assertEquals(List.of("created details", "started details", "resumed details TestActivity", "paused details"), seen);
    }

    @Test
    public void windowsAreHookedTrackedAndReleased() throws Exception {
        TestActivity activity = startWith("{}", null);
        assertTrue(hooked(activity.getWindow()));
        assertSame(activity, tracker().getCurrentActivity());

        Dialog dialog = new Dialog(activity);
        dialog.show();
        // Showing a dialog makes it the top element with screen type Dialog; dismissing it hands
        // the top back to the activity.
        SdkTestSupport.await(() -> tracker().getTopElement().getOwner() == dialog);
        assertEquals(Screen.Type.Dialog, tracker().getScreenType());
        dialog.dismiss();
        SdkTestSupport.await(() -> tracker().getTopElement().getOwner() == activity);

        support.stop();
        // After stop, the activity is again its window's own callback.
        assertSame(activity, activity.getWindow().getCallback());
    }

    @Test
    public void editTextFocusLossWithNewTextIsReportedOnce() throws Exception {
        TestActivity activity = startWith("{}", null);
        record(EventDispatcher.EventType.ViewFocusedChanged);
        activity.first.requestFocus();
        activity.first.setText("hello");
        // Losing focus after new text gives one report. The later focus moves come without any
        // text change and add nothing, hence exactly one entry.
        activity.second.requestFocus();
        activity.first.requestFocus();
        activity.second.requestFocus();
        assertEquals(1, seen.size());
        assertTrue(seen.get(0), seen.get(0).contains("Focus=false") && seen.get(0).contains("Context=TestActivity"));

        // An app listener that moves the focus on: the other field's own listener still runs.
        activity.second.setOnFocusChangeListener((view, hasFocus) -> seen.add("second " + hasFocus));
        // When first gains focus, this listener moves focus on to second, whose own listener must
        // still run and record true.
        activity.first.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                activity.second.requestFocus();
            }
        });
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        activity.first.requestFocus();
        assertTrue(seen.toString(), seen.contains("second true"));
    }

    @Test
    public void setTextExclusionStopsFocusReports() throws Exception {
        // Excluding SetText suppresses the focus-loss report that would otherwise follow the text
        // change.
        TestActivity activity = startWith("{\"excludedActions\": [\"SetText\"]}", "excludedActions");
        record(EventDispatcher.EventType.ViewFocusedChanged);
        activity.first.requestFocus();
        activity.first.setText("hello");
        activity.second.requestFocus();
        assertTrue(seen.isEmpty());
    }

    @Test
    public void sensitiveScreenAndItsDialogsAreNotHooked() throws Exception {
        TestActivity activity = startWith("{\"sensitiveScreens\": [\"" + TestActivity.class.getName() + "\"]}",
                "sensitiveScreens");
        // A screen listed as sensitive is still tracked as current, but its window and any dialog
        // it opens keep their own callbacks.
        assertFalse(hooked(activity.getWindow()));
        assertSame(activity, tracker().getCurrentActivity());
        Dialog dialog = new Dialog(activity);
        dialog.show();
        ShadowLooper.idleMainLooper();
        assertFalse(hooked(dialog.getWindow()));
    }

    @Test
    public void sensitiveScreenIsNotHookedUnderRecovery() throws Exception {
        TestActivity activity = startWith("{\"sensitiveScreens\": [\"" + TestActivity.class.getName()
                + "\"], \"recoverFromWindowOverwrite\": true}", "recoverFromWindowOverwrite");
        // A layout pass gives the recovery watch its chance to act; the sensitive screen must stay
        // unhooked even then.
        activity.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper();
        assertFalse(hooked(activity.getWindow()));
    }

    @Test
    public void stopUndoesEveryHookAndTheRecoveryWatch() throws Exception {
        TestActivity first = startWith("{\"recoverFromWindowOverwrite\": true}", "recoverFromWindowOverwrite");
        TestActivity second = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(hooked(first.getWindow()) && hooked(second.getWindow()));
        // Stop restores both callbacks. The later layout pass shows the recovery watch is gone
        // too, since recovery is on yet nothing rehooks.
        support.stop();
        assertSame(first, first.getWindow().getCallback());
        assertSame(second, second.getWindow().getCallback());
        second.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper();
        assertFalse(hooked(second.getWindow()));
    }

    @Test
    public void windowWhoseCallbackTheAppWrappedIsHookedAndTracked() throws Exception {
        support.start("{}");
        controller = Robolectric.buildActivity(TestActivity.class).create();
        TestActivity activity = controller.get();
        // Before start, the callback is replaced by a proxy that forwards every call to the
        // activity. The hook must wrap a callback that is not the activity and still resolve the
        // activity.
        activity.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] {Window.Callback.class}, (proxy, method, args) -> method.invoke(activity, args)));
        controller.start().resume().visible();
        assertTrue(hooked(activity.getWindow()));
        assertSame(activity, tracker().getCurrentActivity());
    }

    @Test
    public void overwrittenCallbackIsRehookedOnlyWhenRecovering() throws Exception {
        TestActivity activity = startWith("{\"recoverFromWindowOverwrite\": true}", "recoverFromWindowOverwrite");
        // Setting the callback back to the activity removes the hook, and with recovery on, the
        // next layout pass hooks the window again.
        activity.getWindow().setCallback(activity);
        activity.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper();
        assertTrue(hooked(activity.getWindow()));

        // With recovery turned off at runtime, the same overwrite stays unhooked.
        support.sdk.getSettings().putValue("recoverFromWindowOverwrite", false);
        activity.getWindow().setCallback(activity);
        activity.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper();
        assertFalse(hooked(activity.getWindow()));
    }

    @Test
    public void throwingInputProviderStillLetsTheWindowHaveTheTouch() throws Exception {
        TestActivity activity = startWith("{}", null);
        // A separate registry whose only provider throws on every touch.
        WindowRootRegistry registry = new WindowRootRegistry(null);
        registry.addListenerProvider(new Listeners.ListenerProvider() {
            @Override
            public void onTouchEvent(ViewElement element, MotionEvent event) {
                throw new IllegalStateException("provider fault");
            }
            @Override
            public void onKeyEvent(ViewElement element, KeyEvent event) {
            }
        });
        support.stop(); // puts the activity's own callback back, for this registry to hook
        registry.hook(activity, tracker().getTopElement(), null);
        // The touch still reaches the activity's dispatchTouchEvent exactly once, despite the
        // provider's exception.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(1, activity.touches);
    }

    @Test
    public void lastStoppedActivitySendsTheAppToTheBackground() throws Exception {
        startWith("{}", null);
        record(EventDispatcher.EventType.AppBackground);
        // Starting and stopping a second activity leaves the first still started, so no background
        // event yet. Only stopping the last started one sends AppBackground, once.
        Robolectric.buildActivity(TestActivity.class).setup().pause().stop();
        assertTrue(seen.isEmpty());
        controller.pause().stop();
        assertEquals(1, seen.size());
        assertTrue(seen.get(0), seen.get(0).contains("backgroundStartTime"));
    }
}
