package com.soltefen.mobile.transport;

import static org.junit.Assert.assertEquals;

import com.soltefen.mobile.SdkTestSupport;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.model.DefaultEvent;
import com.soltefen.mobile.events.model.Event;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {

    private final SdkTestSupport support = new SdkTestSupport();

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void channelZeroBatchesReachTheCollector() throws Exception {
        support.start("{\"maxBatchSize\": 100}");
        Event a = new DefaultEvent("s1", EventType.userEvent, "one".getBytes(), null, 1, null, null, null, 0);
        Event b = new DefaultEvent("s1", EventType.userEvent, "two".getBytes(), null, 1, null, null, null, 0);
        support.sdk.getEventSender().getChannel(0).send(Arrays.asList(a, b));
        SdkTestSupport.await(() -> support.collector.getRecords().size() == 2);
        System.out.println("Collector received: " + support.collector.getRequests());
        assertEquals("two", support.collector.getRecords().get(1).dataText());
    }
}
