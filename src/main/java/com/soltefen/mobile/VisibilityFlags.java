/*
 * An immutable record of the masking outcome for one view: the constructor sets every flag once
 * and the getters only read them. Nothing ties the flags together, so a view may be both sensitive
 * and unmasked, and touchMode is null if it was built with null.
 */
package com.soltefen.mobile;

/**
 * How the masking rules treat one view: sensitive (by a rule or only by the default rules),
 * encrypted, explicitly unmasked or omitted from analytics, and what becomes of its touch point.
 */
public class VisibilityFlags {

    /**
     * What a touch on the view reports: no point, the view's centre, or the point as touched.
     */
    public enum TouchMode {
        NONE,
        CENTER,
        EXACT
    }

    private final boolean sensitive;
    private final boolean sensitiveByDefault;
    private final boolean encrypt;
    private final boolean unmasked;
    private final boolean omitAnalytics;
    private final TouchMode touchMode;

    /**
     * The five booleans are positional and easy to swap; their order is sensitive,
     * sensitiveByDefault, encrypt, unmasked, omitAnalytics.
     */
    public VisibilityFlags(boolean sensitive, boolean sensitiveByDefault, boolean encrypt,
                           boolean unmasked, boolean omitAnalytics, TouchMode touchMode) {
        this.sensitive = sensitive;
        this.sensitiveByDefault = sensitiveByDefault;
        this.encrypt = encrypt;
        this.unmasked = unmasked;
        this.omitAnalytics = omitAnalytics;
        this.touchMode = touchMode;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public boolean isSensitiveByDefault() {
        return sensitiveByDefault;
    }

    public boolean shouldEncrypt() {
        return encrypt;
    }

    public boolean isUnmasked() {
        return unmasked;
    }

    public boolean isOmitAnalytics() {
        return omitAnalytics;
    }

    public TouchMode getTouchState() {
        return touchMode;
    }
}
