/*
 * Turns Surface rotation and Configuration orientation constants into fixed display strings, with
 * a fallback string for any value the switches don't list.
 */
package com.soltefen.mobile.utils;

import android.content.res.Configuration;
import android.view.Surface;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Names a Surface rotation constant, e.g. ROTATION_90 gives "ROTATION_90".
     */
    public static String getRotationName(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0: return "ROTATION_0";
            case Surface.ROTATION_90: return "ROTATION_90";
            case Surface.ROTATION_180: return "ROTATION_180";
            case Surface.ROTATION_270: return "ROTATION_270";
            // Any value other than the four rotation constants gives UNKNOWN instead of throwing.
            default: return "UNKNOWN";
        }
    }

    /**
     * Names a Configuration orientation constant.
     */
    public static String describeOrientation(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT: return "Portrait";
            case Configuration.ORIENTATION_LANDSCAPE: return "Landscape";
            // ORIENTATION_UNDEFINED and every other unlisted value fall through to Undefined.
            default: return "Undefined";
        }
    }
}
