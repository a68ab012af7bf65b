/*
 * Checks the device and app facts the SDK gathers, how the launch flags behave across starts and
 * refreshes, and how device and session ids are chosen. The screen qualifiers fix a 360 by 640 dp
 * portrait screen at xxhdpi, and the pixel and inch figures below follow from that. DeviceInfo
 * keeps a static cache, which is cleared before each test, and any SDK a test starts is stopped
 * after it.
 */
package com.soltefen.mobile.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;

import com.soltefen.mobile.SdkTestSupport;
import com.soltefen.mobile.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DeviceTest {

    private final SdkTestSupport support = new SdkTestSupport();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(app);

    @Before
    public void setUp() {
        // The cache is static and outlives earlier tests in this sandbox.
        DeviceInfo.setInstance(null);
    }

    @After
    public void tearDown() {
        support.stop();
    }

    @Test
    public void startCollectsTheDeviceProperties() throws Exception {
        // This model string must appear at the end of the User-Agent checked below.
        ShadowBuild.setModel("Android SDK built for x86");
        ShadowBuild.setManufacturer("Maker");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3_758_096_384 bytes is 3584 MiB, yet getTotalRam is expected to be 4096.
        memory.totalMem = 3_758_096_384L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        support.start("{}");

        DeviceProperties p = DeviceInfo.deviceProperties;
        // xxhdpi scales by 3, so 360 × 3 = 1080 and 640 × 3 = 1920 pixels.
        assertEquals(new Point(1080, 1920), p.getScreenSize());
        // Inches are pixels over the 480 dpi: 1080 / 480 = 2.25 and 1920 / 480 = 4.0, and the
        // diagonal is √(2.25² + 4²) = √21.0625 ≈ 4.589, rounded to 4.59.
        assertEquals(2.25, p.getScreenWidth(), 0);
        assertEquals(4.0, p.getScreenHeight(), 0);
        assertEquals(4.59, p.getScreenDiagonal(), 0);
        assertEquals(480, p.getDensityDpi());
        assertEquals(72, p.getStatusBarHeight());
        assertEquals("Portrait", p.getScreenOrientation());
        assertEquals("ROTATION_0", p.getRotation());
        assertEquals("Denny's", p.getAppName());
        assertEquals("5.2.0(1329)", p.getAppVersion());
        assertEquals(Build.VERSION.RELEASE, p.getOsVersion());
        assertEquals("Maker", p.getManufacturer());
        assertEquals(4096, p.getTotalRam());
        assertEquals(Build.SUPPORTED_ABIS[0], p.getCpuAbi());
        assertFalse("an emulator is never rooted", p.isRooted());
        // A fresh sandbox has no launch marker stored, so this start is both the first launch and
        // the first launch of this version.
        assertTrue(p.isFirstLaunch() && p.isFirstVersionLaunch());
        // Starting the SDK records the launch under appLaunched.
        assertEquals("true", store.get("appLaunched"));
        // The app name is percent-encoded in the User-Agent, so its apostrophe appears as %27.
        assertTrue(support.collector.getRequests().get(0).header("User-Agent")
                .contains("Denny%27s/5.2.0(1329) Android/" + Build.VERSION.RELEASE + " Android SDK built for x86"));
    }

    @Test
    public void launchFlagsAndRefreshes() {
        // A stored configuration without the report marker is an earlier install: no first launch.
        store.put("soltefen_configuration", "{}");
        // getInstance builds and caches the properties without the SDK being started.
        DeviceProperties p = DeviceInfo.getInstance(app);
        assertFalse(p.isFirstLaunch());
        assertTrue(p.isFirstVersionLaunch());

        // Recording the launch alone leaves the cached flags as they are; only the refresh below
        // reads them again.
        DeviceInfo.markAppLaunched(store);
        RuntimeEnvironment.setQualifiers("+land");
        // A second getInstance updates the screen fields of the same cached object, so the old
        // reference p sees the landscape values while its launch flags stay as first computed.
        DeviceInfo.getInstance(app);
        assertEquals("Landscape", p.getScreenOrientation());
        assertEquals(new Point(1920, 1080), p.getScreenSize());
        assertTrue("a later getInstance keeps the launch flags", p.isFirstVersionLaunch());
        // refresh recomputes the launch flags, and with the launch now recorded this version's
        // launch is no longer the first.
        DeviceInfo.refresh(app);
        assertFalse(p.isFirstVersionLaunch());
    }

    @Test
    public void deviceIdOrderAndSessionRenewal() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // A usable ANDROID_ID is returned as the device id.
        assertEquals("a1b2c3", new DeviceIdentifier().getDeviceId(app));
        // The well-known broken ANDROID_ID is skipped: a new random id is stored, then reused.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With the broken value, a 36-character id is generated, returned and stored under
        // DEVICE_ID_KEY.
        String random = new DeviceIdentifier().getDeviceId(app);
        assertEquals(36, random.length());
        assertEquals(random, store.get(DeviceIdentifier.DEVICE_ID_KEY));
        store.put(DeviceIdentifier.DEVICE_ID_KEY, "stored");
        // Replacing the stored value shows a new DeviceIdentifier reads the id back from the store
        // rather than generating one.
        assertEquals("stored", new DeviceIdentifier().getDeviceId(app));

        DeviceIdentifier ids = new DeviceIdentifier();
        // After a reset there is no session until renewSessionId creates one.
        ids.resetIds();
        assertNull("a reset starts no session", ids.getSessionId());
        String session = ids.renewSessionId();
        String unique = ids.getUniqueId();
        // A second reset replaces both values, so neither the session nor the unique id survives a
        // reset.
        ids.resetIds();
        assertNotEquals(session, ids.getSessionId());
        assertNotEquals(unique, ids.getUniqueId());
    }
}
