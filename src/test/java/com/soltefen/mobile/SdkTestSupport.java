package com.soltefen.mobile;

import static org.junit.Assert.fail;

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
     * Starts both and waits until the SDK has fetched the configuration.
     */
    public SdkTestSupport start(String configuration) throws Exception {
        collector = new Collector(configuration, "key-value");
        String url = collector.start();
        sdk = Soltefen.start(RuntimeEnvironment.getApplication(), url, KEY);
        await(() -> !collector.getRequests().isEmpty());
        return this;
    }

    public void stop() {
        Soltefen.stop();
        if (collector != null) {
            collector.stop();
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        fail("condition not met in time");
    }
}
