/*
 * Gathers device, screen and app facts into one static DeviceProperties cache that other classes
 * read. The first getInstance call creates the cache and fills every field. Later calls refresh
 * only the screen size, status bar height, orientation and screen metrics, while refresh re-runs
 * the full collection only once a cache exists. Hardware facts come from Build constants, system
 * services, parsed "getprop" output, and root checks that look for files and run shell commands.
 * Launch flags are derived from PreferenceStore keys written here and by markAppLaunched, which
 * does nothing until the cache has been created.
 */
package com.soltefen.mobile.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.soltefen.mobile.utils.ContextUtils;
import com.soltefen.mobile.utils.DeviceUtils;
import com.soltefen.mobile.utils.LocaleUtils;
import com.soltefen.mobile.utils.PreferenceStore;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {

    private static final String LAUNCHED_VERSION_KEY = "appLaunchedVersion";
    private static final String LAUNCHED_KEY = "appLaunched";
    private static final String REPORT_LAUNCHED_KEY = "appReportLaunched";
    /**
     * Shared formatter used only by roundToTwoDecimals; its pattern is replaced in the static
     * block below, so the currency symbol never appears in the output.
     */
    private static DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance(LocaleUtils.getLocale());
    private static final Logger LOG = LogFactory.getLogger(DeviceInfo.class);
    public static DeviceProperties deviceProperties; // acting as a cache

    static {
        decimalFormat.applyPattern("##.##");
    }

    /**
     * Formats to at most two fraction digits and parses the text back into a double, e.g. a
     * diagonal of 6.443 becomes 6.44.
     */
    private static double roundToTwoDecimals(double x) {
        return Double.parseDouble(decimalFormat.format(x));
    }

    // Total RAM in MB, rounded to the nearest power of two
    private static int getTotalRamMb(ActivityManager am) {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // Integer megabytes, then log base 2, rounded, then raised back to a power of two,
            // e.g. 3000 MB gives log2 ≈ 11.55, which rounds to 12 and yields 4096, while 1800 MB
            // gives ≈ 10.81, which rounds to 11 and yields 2048.
            return (int)Math.pow(2, Math.round((Math.log(memoryInfo.totalMem / (1024 * 1024)) / Math.log(2))));
        } catch (Exception e)
        {
            LOG.log('e',"failed to get device RAM",e);
            return -1;
        }
    }

    private static Point getRealScreenSize(WindowManager windowManager, Context context) {
        if(windowManager == null){
            LOG.log('e',"failed to retrieve windowManager");
            // A null result is stored as the screen size by both collectDeviceProperties and
            // refreshDeviceProperties.
            return null;
        }
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Only the first call, or the first after setInstance(null), creates the cache and does the
     * full, costly collection; cached calls update just the fields that change with rotation or
     * window state.
     */
    public static synchronized DeviceProperties getInstance(Context context) {
        if (deviceProperties != null) {
            WindowManager windowManager = getWindowManager(context);
            refreshDeviceProperties(windowManager, context);
            return deviceProperties;
        } else {
            deviceProperties = new DeviceProperties();
        }
        return collectDeviceProperties(context, getWindowManager(context));
    }

    private static DeviceProperties collectDeviceProperties(Context context, WindowManager wm) {
        if (null == context) {
            throw new NullPointerException("Context can't be null");
        }

        // Order matters: setAppInfo must run before the version-specific launch key is built
        // below, since that key uses getAppVersion().
        deviceProperties.setScreenSize(getRealScreenSize(wm, context));
        setScreenMetrics(deviceProperties, wm);
        setAppInfo(context, deviceProperties);
        deviceProperties.setOsVersion(DeviceInfo.getOsVersion());
        deviceProperties.setManufacturer(DeviceInfo.getManufacturer());
        deviceProperties.setModel(DeviceInfo.getModel());
        deviceProperties.setTotalRam(DeviceInfo.getTotalRamMb((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)));
        deviceProperties.setCpuAbi(getCpuAbi());
        deviceProperties.setDensityDpi(getDensityDpi(context));
        deviceProperties.setStatusBarHeight(ContextUtils.getStatusBarHeight(context));
        deviceProperties.setScreenOrientation(ContextUtils.getScreenOrientation(context));
        deviceProperties.setRotation(DeviceInfo.getRotation(context));
        deviceProperties.setRooted(isRooted());
        PreferenceStore preferenceStore = new PreferenceStore(context);
        // First launch means no launch marker has been stored yet, and either no
        // "soltefen_configuration" entry exists or the report flag was set earlier. For example,
        // on a fresh install the configuration is absent, so the flag is true and the report flag
        // is written; once the configuration is stored, the report flag keeps the result true
        // until markAppLaunched records the launch.
        final boolean isNewConfig = preferenceStore.get("soltefen_configuration") == null;
        final boolean isReport = preferenceStore.get(REPORT_LAUNCHED_KEY) != null;
        final boolean isAppLaunched = preferenceStore.get(LAUNCHED_KEY) == null;
        deviceProperties.setFirstLaunch((isNewConfig || isReport) && isAppLaunched);
        // True until markAppLaunched stores the key for the current app version, so each new
        // version reports one first launch.
        boolean shouldUpdate = preferenceStore.get(LAUNCHED_VERSION_KEY + deviceProperties.getAppVersion()) == null;
        deviceProperties.setFirstVersionLaunch(shouldUpdate);
        if (isNewConfig) {
            preferenceStore.put(REPORT_LAUNCHED_KEY, Boolean.TRUE.toString());
        }
        return deviceProperties;
    }

    private static String getCpuAbi() {
        // Each call spawns "getprop" and parses all of its output just to read one key; when the
        // key is absent, the first entry of SUPPORTED_ABIS is used, and null is returned if that
        // array is empty.
        String abi = getSystemProperty("ro.product.cpu.abi");
        if (abi == null) {
            final String[] abis = Build.SUPPORTED_ABIS;
            abi = abis.length > 0 ? abis[0] : null;
        }
        return abi;
    }

    private static void setAppInfo(Context context, DeviceProperties deviceProperties) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            deviceProperties.setAppVersion(packageInfo.versionName, packageInfo.versionCode);
            deviceProperties.setVersionName(packageInfo.versionName);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // Uses the literal "unknown" when the package has no ApplicationInfo. If the lookup
            // throws, the exception is logged and the app fields keep whatever values they already
            // had.
            final CharSequence label = applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : "unknown";
            if (label != null) {
                deviceProperties.setAppName(label.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.log('e',"could not retrieve PackageInfo for package %s", context.getPackageName());
        } catch (Resources.NotFoundException e) {
            LOG.log('e',"could not found resource string for app label");
        }
    }

    /**
     * Replaces the shared cache directly; passing null makes the next getInstance perform a full
     * collection again.
     */
    public static void setInstance(DeviceProperties deviceProperties) {
        DeviceInfo.deviceProperties = deviceProperties;
    }

    private static void setScreenMetrics(DeviceProperties deviceProperties, WindowManager wm) {
        Display display = wm != null ? wm.getDefaultDisplay() : null;
        if (display != null) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            final int widthPixels = dm.widthPixels;
            final int heightPixels = dm.heightPixels;
            final float xDpi = dm.xdpi;
            final float yDpi = dm.ydpi;
            // Physical size comes from pixels divided by dots per inch, e.g. 1080 px at 400 dpi is
            // 2.7 in wide and 2340 px is 5.85 in tall, giving a diagonal of sqrt(2.7² + 5.85²) ≈
            // 6.44 in.
            double widthInches = widthPixels / xDpi;
            double heightInches = heightPixels / yDpi;
            deviceProperties.setScreenHeight(roundToTwoDecimals(heightInches));
            deviceProperties.setScreenWidth(roundToTwoDecimals(widthInches));
            double physicalSize = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            deviceProperties.setScreenDiagonal(roundToTwoDecimals(physicalSize));
        } else {
            // Without a display, the previous width, height and diagonal values are left
            // unchanged.
            LOG.log('e',"failed to retrieve window Manager");
        }
    }

    /**
     * Records the app-wide launch marker and the per-version marker, each written only if missing,
     * so repeated calls are harmless; both first-launch flags turn false on the next collection.
     */
    public static void markAppLaunched(PreferenceStore preferenceStore) {
        if (deviceProperties != null) {
            if (preferenceStore.get(LAUNCHED_KEY) == null) {
                preferenceStore.put(LAUNCHED_KEY, Boolean.TRUE.toString());
            }
            String key = LAUNCHED_VERSION_KEY + deviceProperties.getAppVersion();
            if (preferenceStore.get(key) == null) {
                preferenceStore.put(key, Boolean.TRUE.toString());
            }
        }
    }

    /**
     * Reports whether the command printed at least one line on standard output. Any failure,
     * including the command not existing, counts as false, and the process is destroyed in every
     * case.
     */
    private static boolean hasCommandOutput(String command) {
        Process process = null;
        BufferedReader in = null;
        try {
            process = Runtime.getRuntime().exec(command);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.log('e', "Failed closing stream", e);
                }
            }
        }
    }

    private static int getDensityDpi(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = null;
        if (resources != null) {
            displayMetrics = resources.getDisplayMetrics();
        }
        // Falls back to xhdpi (320) when no display metrics are available.
        return displayMetrics != null ? displayMetrics.densityDpi : DisplayMetrics.DENSITY_XHIGH;
    }

    private static String getSystemProperty(String name) {
        return getSystemProperties().getProperty(name);
    }
    private static Properties getSystemProperties() {
        Properties properties = new Properties();
        Process p = null;
        BufferedReader reader = null;
        try {
            // Matches lines shaped like "[ro.product.cpu.abi]: [arm64-v8a]", capturing the key and
            // the text inside the last brackets. A line with an empty value such as "[x]: []" does
            // not match, because the value group needs at least one character, so that property is
            // skipped.
            Pattern pattern = Pattern.compile("^\\[(.+)\\]:.*\\[(.+?)\\]$");
            p = Runtime.getRuntime().exec("getprop");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (; ; ) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                Matcher m = pattern.matcher(line);
                if (!m.matches()) {
                    continue;
                }
                String key = m.group(1);
                String value = m.group(2);
                properties.put(key, value);
            }

        } catch (Exception e) {
            // Any failure is logged, and the properties parsed before the failure are still
            // returned.
            LOG.log('e', "getDeviceProperties", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.log('e', "Failed closing stream", e);
                }
            }
            if (p != null) {
                p.destroy();
            }
        }

        return properties;
    }

    /**
     * Updates only the values that can change while the app runs, leaving app info, hardware facts
     * and launch flags as collected earlier.
     */
    private static void refreshDeviceProperties(WindowManager wm, Context context) {
        deviceProperties.setScreenSize(getRealScreenSize(wm, context));
        deviceProperties.setStatusBarHeight(ContextUtils.getStatusBarHeight(context));
        deviceProperties.setScreenOrientation(ContextUtils.getScreenOrientation(context));
        setScreenMetrics(deviceProperties, wm);
    }

    private static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    private static String getRotation(Context context) {
        WindowManager wm = getWindowManager(context);
        return DeviceUtils.getRotationName(wm.getDefaultDisplay().getRotation());
    }

    /**
     * Returns the display scale factor, or 160 when the context, its resources or its display
     * metrics are null.
     */
    public static float getScreenDensity(Context context) {
        float defaultValue = 160f;
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                if (displayMetrics != null) {
                    return displayMetrics.density;
                }
            }
        }
        return defaultValue;
    }

    private static String getModel() {
        return Build.MODEL;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Does nothing before the first getInstance call; once a cache exists, it re-runs the full
     * collection, including the preference reads and the possible write of the report flag.
     */
    public static synchronized void refresh(Context context) {

        if (deviceProperties != null) {
            WindowManager windowManager = getWindowManager(context);
            collectDeviceProperties(context, windowManager);
        }
    }

    private static boolean isEmulator() {
        try {
            // Matches known emulator model, manufacturer and product strings, or a brand and
            // device that both start with "generic"; any exception while reading Build fields is
            // treated as a real device.
            return Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk".equals(Build.PRODUCT);
        } catch (Exception e) {
            LOG.log('e', "Failed checking if device is emulator", e);
            return false;
        }
    }

    private static boolean isRooted() {
        // Emulators are always reported as not rooted, without checking any file or command.
        if (isEmulator()) {
            return false;
        }
        String[] files = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        // A file that exists at any listed path is enough to return true; an exception on one path
        // is logged and the loop moves on to the next.
        for (String file : files) {
            try {
                if (new File(file).exists()) {
                    return true;
                }
            } catch (Exception e) {
                LOG.log('e', "exception while trying to check existence of file %s", e, file);
            }
        }
        // Falls back to asking "which su" through three command forms and stops at the first one
        // that prints output.
        return hasCommandOutput("/system/xbin/which su") ||
                hasCommandOutput("/system/bin/which su") ||
                hasCommandOutput("which su");
    }
}
