/*
 * Reads two screen facts from a Context's resources: the system status bar height by a resource
 * lookup, and the configuration orientation named through DeviceUtils.describeOrientation.
 */
package com.soltefen.mobile.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen facts read from a Context's resources.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * The platform's status_bar_height dimension in pixels, or 0 when it is not defined.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the android package defines no such dimension, and the next
        // line turns that 0 into a height of 0 rather than a lookup that would fail.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The current configuration's orientation as "Portrait", "Landscape" or "Undefined".
     */
    public static String getScreenOrientation(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return DeviceUtils.describeOrientation(configuration.orientation);
    }
}
