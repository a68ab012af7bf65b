/*
 * A static helper with no state. VisibilityResolver calls it with no alias and no class fallback,
 * so there the result is just the resource entry name.
 */
package com.soltefen.mobile.lifecycle;

import android.text.TextUtils;
import android.view.View;

import com.soltefen.mobile.view.util.ViewUtils;

/**
 * Names a view for the masking rules: its alias, else its resource entry name, else (when asked)
 * its simple class name.
 */
public final class ViewIdentifier {

    /**
     * The only mode: resource entry names, as the masking rules list them.
     */
    public static final int DEFAULT_MODE = 0;

    private ViewIdentifier() {
    }

    public static String resolve(View view, String alias, int mode, boolean fallbackToClass) {
        if (!TextUtils.isEmpty(alias)) {
            return alias;
        }
        String name = ViewUtils.getResourceEntryName(view);
        // Without fallbackToClass, an empty or missing entry name is returned unchanged. Example:
        // a view with no id and an empty alias gets its simple class name, such as "TextView",
        // only when fallbackToClass is true.
        if (TextUtils.isEmpty(name) && fallbackToClass) {
            name = view.getClass().getSimpleName();
        }
        return name;
    }
}
