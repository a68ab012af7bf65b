/*
 * A mutable holder of device, screen and app properties: each setter stores its value as given,
 * and the getter reads it back unchanged, with no checks and no synchronization. Until set,
 * numbers read 0, flags false, and strings and the screen size null. The only derived value is
 * appVersion, built from a version name and code; versionName is a separate field with its own
 * setter.
 */
package com.soltefen.mobile.device;

import android.graphics.Point;

/**
 * The device, screen and app properties DeviceInfo collects, as one cached value holder.
 */
public class DeviceProperties {

    /**
     * screenSize holds pixels, while the three doubles below hold inches.
     */
    private Point screenSize;
    private double screenWidth;
    private double screenHeight;
    private double screenDiagonal;
    private int densityDpi;
    private int statusBarHeight;
    private String screenOrientation;
    private String rotation;
    private String appName;
    /**
     * appVersion and versionName are independent: setAppVersion does not fill versionName, so each
     * needs its own call.
     */
    private String appVersion;
    private String versionName;
    private String osVersion;
    private String manufacturer;
    private String model;
    private int totalRam;
    private String cpuAbi;
    private boolean rooted;
    private boolean firstLaunch;
    private boolean firstVersionLaunch;

    /**
     * Real screen size in pixels; null when no WindowManager was available.
     */
    public Point getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(Point screenSize) {
        this.screenSize = screenSize;
    }

    /**
     * Screen width in inches, two decimals.
     */
    public double getScreenWidth() {
        return screenWidth;
    }

    /**
     * Stored as given, with no rounding here; the same holds for height and diagonal.
     */
    public void setScreenWidth(double screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * Screen height in inches, two decimals.
     */
    public double getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(double screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Screen diagonal in inches, two decimals.
     */
    public double getScreenDiagonal() {
        return screenDiagonal;
    }

    public void setScreenDiagonal(double screenDiagonal) {
        this.screenDiagonal = screenDiagonal;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    public void setDensityDpi(int densityDpi) {
        this.densityDpi = densityDpi;
    }

    /**
     * Status bar height in pixels.
     */
    public int getStatusBarHeight() {
        return statusBarHeight;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    /**
     * "Portrait", "Landscape" or "Undefined".
     */
    public String getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(String screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    /**
     * Display rotation name, e.g. "ROTATION_90".
     */
    public String getRotation() {
        return rotation;
    }

    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * The version name followed by the version code in parentheses, e.g. "5.2.0(1329)", so that
     * every build counts as its own version.
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * For example, "5.2.0" and 1329 give "5.2.0(1329)"; a null name gives "null(1329)" through
     * string concatenation.
     */
    public void setAppVersion(String versionName, int versionCode) {
        this.appVersion = versionName + "(" + versionCode + ")";
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getDeviceModel() {
        return model;
    }

    /**
     * Read back through getDeviceModel.
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Total RAM in MB rounded to a power of two, or -1 when unknown.
     */
    public int getTotalRam() {
        return totalRam;
    }

    /**
     * Stored as given, -1 included; no rounding to a power of two happens here.
     */
    public void setTotalRam(int totalRam) {
        this.totalRam = totalRam;
    }

    public String getCpuAbi() {
        return cpuAbi;
    }

    public void setCpuAbi(String cpuAbi) {
        this.cpuAbi = cpuAbi;
    }

    public boolean isRooted() {
        return rooted;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    public boolean isFirstVersionLaunch() {
        return firstVersionLaunch;
    }

    public void setFirstVersionLaunch(boolean firstVersionLaunch) {
        this.firstVersionLaunch = firstVersionLaunch;
    }
}
