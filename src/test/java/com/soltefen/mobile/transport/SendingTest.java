/*
 * Drives the SDK's event sender against the local Collector and checks the requests it makes and
 * how it packs events into batches. SdkTestSupport starts the SDK with one or more JSON strings
 * and exposes both the sdk and its collector. Events are built as DefaultEvent with one fixed
 * layout and sent straight through channel 0. Each test waits for the collector to hold the
 * expected record count, then compares request lines, headers and decoded records. Teardown stops
 * both and clears the JVM-wide cookie handler that the first test installs.
 */
package com.soltefen.mobile.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltefen.mobile.SdkTestSupport;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.model.DefaultEvent;
import com.soltefen.mobile.events.model.Event;

import collector.Collector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    private final SdkTestSupport support = new SdkTestSupport();

    @After
    public void tearDown() {
        support.stop();
        // The default cookie handler is shared by the whole JVM; resetting it keeps the corr
        // cookie out of later tests.
        CookieHandler.setDefault(null);
    }

    private static Event event(String session, EventType type, String data, String encryptionKey) {
        // Only session, type, data and encryption key vary; the other arguments are the same for
        // every test event.
        return new DefaultEvent(session, type, data.getBytes(), null, 1, encryptionKey, null, null, 0);
    }

    @Test
    public void channelZeroBatchesReachTheCollector() throws Exception {
        // The correlation cookies listed by the configuration kept from an earlier start.
        CookieManager cookies = new CookieManager();
        // A null URI stores the cookie without tying it to any host, so it matches whatever
        // address the collector got.
        cookies.getCookieStore().add(null, new HttpCookie("corr", "1"));
        CookieHandler.setDefault(cookies);
        support.start("{\"correlationCookies\": [\"corr\"]}", "{\"maxBatchSize\": 100}");
        support.sdk.getEventSender().getChannel(0).send(Arrays.asList(
                event("s1", EventType.userEvent, "one", null), event("s1", EventType.userEvent, "two", null)));
        // Two records means both events arrived; index 1 being "two" shows their order was kept.
        SdkTestSupport.await(() -> support.collector.getRecords().size() == 2);
        System.out.println("Collector received: " + support.collector.getRequests());
        assertEquals("two", support.collector.getRecords().get(1).dataText());

        // Index 0 is the configuration fetch, which the test expects to come before the batch
        // post.
        Collector.Request config = support.collector.getRequests().get(0);
        assertEquals("GET /thickclient/configuration/test-key", config.method + " " + config.path);
        assertTrue(config.header("User-Agent"),
                config.header("User-Agent").matches("ExampleSDK/6\\.628 \\S+/\\S+ Android/\\S+ .+ DeviceType/mobile"));
        // Only corr is listed in correlationCookies, so its stored value 1 is sent as the referrer
        // cookie.
        assertEquals("corr=1", config.header("X-Referrer-Cookie"));
        Collector.Request batch = support.collector.getRequests().get(1);
        assertEquals("POST /thickclient/report/test-key/1?_cls_s=s1", batch.method + " " + batch.path + "?" + batch.query);
        assertEquals("application/octet-stream", batch.header("Content-Type"));
    }

    @Test
    public void batchesSplitBySessionAndSize() throws Exception {
        support.start("{\"maxBatchSize\": 2}");
        // Waits until the setting reads 2, so the limit is in force before sending; under the
        // default of 100 all three s1 events could share one batch.
        SdkTestSupport.await(() -> support.sdk.getSettings().getValue("maxBatchSize", 100) == 2);
        // The expected result is s2 holding d alone, s1 holding a and b until the limit of 2, then
        // a new s1 batch holding c: three batches, four records.
        support.sdk.getEventSender().getChannel(0).send(Arrays.asList(event("s2", EventType.userEvent, "d", null),
                event("s1", EventType.userEvent, "a", null), event("s1", EventType.clickMap, "b", "ek"),
                event("s1", EventType.userEvent, "c", null)));
        SdkTestSupport.await(() -> support.collector.getRecords().size() == 4);
        List<String> batches = new ArrayList<>();
        for (Collector.Request request : support.collector.getRequests()) {
            // Skips the configuration fetch and any other request without batch records.
            if (!request.records.isEmpty()) {
                StringBuilder text = new StringBuilder(request.query + ":");
                for (Collector.Record record : request.records) {
                    text.append(' ').append(record);
                }
                batches.add(text.toString());
            }
        }
        // Sorting makes the comparison independent of the order in which the batches were posted.
        Collections.sort(batches);
        // At the limit of 2 a batch closes; a new session always starts one. clickMap is
        // written with the userEvent code, an encryption key in the record's JSON.
        assertEquals(Arrays.asList(
                "_cls_s=s1: {version 1, type 1, {}, a} {version 1, type 1, { \"encryptionKey\":\"ek\"}, b}",
                "_cls_s=s1: {version 1, type 1, {}, c}",
                "_cls_s=s2: {version 1, type 1, {}, d}"), batches);
    }
}
