/*
 * Starts the SDK against a local collector through SdkTestSupport, builds an activity with two
 * buttons, taps them, and reads back what the collector received. tapsIn narrows one request's
 * records to user events and parses each record's data as JSON. This lets the test check the
 * order, description, touch coordinates and masking of each tap. The SDK is stopped after every
 * test so that its hooks do not carry over into the next one.
 */
package com.soltefen.mobile.event.processing;

import static com.soltefen.mobile.SdkTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;

import collector.Collector;

import com.soltefen.mobile.SdkTestSupport;
import com.soltefen.mobile.events.EventType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * End to end: taps in an app that started the SDK reach the collector as described events.
 */
@RunWith(RobolectricTestRunner.class)
public class TapToCollectorTest {

    private final SdkTestSupport support = new SdkTestSupport();

    @After
    public void tearDown() {
        support.stop();
    }

    /**
     * Keeps only records whose type code is the user-event code, in request order, so index 0 is
     * the first tap; other record types in the same request are skipped.
     */
    private List<JSONObject> tapsIn(Collector.Request request) throws Exception {
        List<JSONObject> taps = new ArrayList<>();
        for (Collector.Record record : request.records) {
            if (record.type == EventType.userEvent.getCode()) {
                taps.add(new JSONObject(record.dataText()));
            }
        }
        return taps;
    }

    @Test
    public void tapsArriveAtTheCollectorInOneBatchOfDescribedEventsMaskedWhereTheSettingsSay() throws Exception {
        // The first JSON is loaded as settings: an interval of 50 and button2 listed as masked,
        // which covers the Secret button by its id name.
        support.start("{\"sendInterval\": 50, \"maskedViews\": [\"button2\"]}", "{}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        Button pay = new Button(activity);
        pay.setId(android.R.id.button1);
        pay.setText("Pay");
        root.addView(pay, 200, 80);
        Button secret = new Button(activity);
        secret.setId(android.R.id.button2);
        secret.setText("Secret");
        secret.setContentDescription("Secret card");
        root.addView(secret, 200, 80);
        activity.setContentView(root);
        // Waits until the window's callback is something other than the activity itself, because
        // taps only reach the SDK once the window is hooked.
        SdkTestSupport.await(() -> activity.getWindow().getCallback() != activity);
        // Runs pending main-thread work so the buttons are laid out before their screen location
        // is read.
        ShadowLooper.idleMainLooper();

        int[] xy = new int[2];
        pay.getLocationOnScreen(xy);
        support.together(() -> {
            tap(pay);
            tap(secret);
            tap(pay);
        });
        // Counts tap records across all requests. The assertions below read only the last request,
        // so they pass only if all three taps arrived together in one batch.
        SdkTestSupport.await(() -> support.collector.getRecords().stream()
                .filter(r -> r.type == EventType.userEvent.getCode()).count() == 3);
        List<Collector.Request> requests = support.collector.getRequests();
        List<JSONObject> taps = tapsIn(requests.get(requests.size() - 1));
        assertEquals(3, taps.size());
        JSONObject tap = taps.get(0);
        assertEquals("Tap", tap.getString("eventType"));
        assertEquals("Pay", tap.getString("value"));
        assertEquals("Activity", tap.getString("screenName"));
        assertTrue(tap.getString("hierarchy").endsWith("button1:Button"));
        // The button is 200 by 80, so a tap at its centre lies 100 to the right of and 40 below
        // its top-left corner on screen.
        assertEquals("the touch point", xy[0] + 100, tap.getInt("x"));
        assertEquals(xy[1] + 40, tap.getInt("y"));

        JSONObject masked = taps.get(1);
        assertEquals("*****", masked.getString("value"));
        assertTrue(!masked.toString().contains("Secret"));
        // A masked view reports -1 for x instead of its touch point.
        assertEquals(-1, masked.getInt("x"));
        System.out.println("Collector received: " + requests);
    }
}
