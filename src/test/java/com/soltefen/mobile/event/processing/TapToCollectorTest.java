package com.soltefen.mobile.event.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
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

/**
 * End to end: a tap in an app that started the SDK reaches the collector as a described event.
 */
@RunWith(RobolectricTestRunner.class)
public class TapToCollectorTest {

    private final SdkTestSupport support = new SdkTestSupport();

    @After
    public void tearDown() {
        support.stop();
    }

    private static void tap(Window window, View view) {
        int[] xy = new int[2];
        view.getLocationOnScreen(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        window.getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private JSONObject described(String name) throws Exception {
        SdkTestSupport.await(() -> support.collector.getRecords().stream().anyMatch(r -> r.dataText().contains(name)));
        for (Collector.Record record : support.collector.getRecords()) {
            if (record.dataText().contains(name)) {
                assertEquals(EventType.userEvent.getCode(), record.type);
                return new JSONObject(record.dataText());
            }
        }
        return null;
    }

    @Test
    public void aTapArrivesAtTheCollectorAsADescribedEventMaskedWhereTheSettingsSay() throws Exception {
        support.start("{\"maskedViews\": [\"button2\"]}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        Button pay = new Button(activity);
        pay.setId(android.R.id.button1);
        pay.setText("Pay");
        root.addView(pay, 200, 80);
        Button secret = new Button(activity);
        secret.setId(android.R.id.button2);
        secret.setText("Secret");
        root.addView(secret, 200, 80);
        activity.setContentView(root);
        SdkTestSupport.await(() -> activity.getWindow().getCallback() != activity);

        ShadowLooper.idleMainLooper();
        tap(activity.getWindow(), pay);
        JSONObject tap = described("Pay");
        assertEquals("Tap", tap.getString("eventType"));
        assertEquals("Activity", tap.getString("screenName"));
        assertTrue(tap.getString("hierarchy").endsWith("button1:Button"));

        tap(activity.getWindow(), secret);
        JSONObject masked = described("button2");
        assertEquals("*****", masked.getString("value"));
        assertTrue(!masked.toString().contains("Secret"));
        System.out.println("Collector received: " + support.collector.getRequests());
    }
}
