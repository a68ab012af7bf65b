/*
 * Gives screen names for activities and framework fragments, passing null through so callers can
 * hand in whatever is current.
 */
package com.soltefen.mobile.utils;

import android.app.Activity;
import android.app.Fragment;
import android.text.TextUtils;

/**
 * Screen names of activities and fragments.
 */
public final class ScreenNames {

    private ScreenNames() {
    }

    /**
     * The fragment's tag, or its class simple name when it has no tag; null for a null fragment.
     */
    public static String getFragmentName(Fragment fragment) {
        if (fragment == null) {
            return null;
        }
        final String tag = fragment.getTag();
        // TextUtils.isEmpty covers both a null tag and a zero-length one, so either falls back to
        // the class simple name; for example, an untagged HomeFragment gives HomeFragment.
        return TextUtils.isEmpty(tag) ? fragment.getClass().getSimpleName() : tag;
    }

    /**
     * The activity's class simple name; null for a null activity.
     */
    public static String getActivityName(Activity activity) {
        return activity != null ? activity.getClass().getSimpleName() : null;
    }
}
