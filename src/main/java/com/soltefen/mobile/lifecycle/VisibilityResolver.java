/*
 * Answers masking questions for single views and whole screens from a SelectorSettings source,
 * reading each list on every call rather than caching it. getVisibilityFlags checks the four lists
 * through isListed. isListed matches entries against the view's selector path, then against the
 * resource entry names of the view and, for inherited lists, of its ancestors. getMaskingRule
 * packages the masked and encrypted lists into a MaskingRule for a whole screen or dialog.
 */
package com.soltefen.mobile.lifecycle;

import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.transport.config.SelectorSettings;
import com.soltefen.mobile.view.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Applies the masking settings to views: the flags of a view, and the masking rule of a screen or
 * dialog identifier. The settings "maskedViews", "encryptedViews", "omittedViews" and
 * "unmaskedViews" list resource entry names, or selectors matched at the end of a view's selector
 * (e.g. "form:LinearLayout/pin:EditText"). A masked, encrypted or omitted view, listed either way,
 * passes that on to its descendants. By default text inputs are sensitive, since their text is
 * what the user typed; an unmasked listing lifts that.
 */
public class VisibilityResolver {

    static final String MASKED = "maskedViews";
    static final String ENCRYPTED = "encryptedViews";
    static final String OMITTED = "omittedViews";
    static final String UNMASKED = "unmaskedViews";

    /**
     * The classes that are sensitive by default. The same list seeds every MaskingRule, so both
     * paths hide the same inputs.
     */
    private static final List<Class<?>> DEFAULT_SENSITIVE_CLASSES = Collections.<Class<?>>singletonList(EditText.class);

    private final SelectorSettings settings;

    public VisibilityResolver(SelectorSettings settings) {
        this.settings = settings;
    }

    /**
     * The view the flags apply to (weakly held) with its flags, or null for a null view.
     */
    public Pair<WeakReference<View>, VisibilityFlags> resolve(View view, String selector) {
        if (view == null) {
            return null;
        }
        // The WeakReference keeps the result from holding a detached view in memory.
        return new Pair<>(new WeakReference<>(view), getVisibilityFlags(view, selector, true));
    }

    /**
     * A listed identifier masks or encrypts the whole screen or dialog; within it the masked and
     * encrypted ids and the text inputs are sensitive.
     */
    public MaskingRule getMaskingRule(String identifier) {
        Collection<?> masked = entries(MASKED);
        Collection<?> encrypted = entries(ENCRYPTED);
        List<String> ids = new ArrayList<>();
        // Selector entries are copied into the ids too, as plain strings; a MaskingRule only
        // compares them with resource ids.
        for (Object entry : masked) {
            ids.add(String.valueOf(entry));
        }
        for (Object entry : encrypted) {
            ids.add(String.valueOf(entry));
        }
        // The identifier must equal a listed entry. Example: with maskedViews [Login, pin] and
        // encryptedViews [card], "Login" gives a masked, unencrypted rule whose ids are Login, pin
        // and card.
        return new MaskingRule(masked.contains(identifier), encrypted.contains(identifier), ids, DEFAULT_SENSITIVE_CLASSES);
    }

    /**
     * With useDefaults, a text input not listed as unmasked is sensitive by default. A sensitive
     * view reports no touch point.
     */
    public VisibilityFlags getVisibilityFlags(View view, String selector, boolean useDefaults) {
        boolean masked = isListed(MASKED, view, selector, true);
        boolean encrypted = isListed(ENCRYPTED, view, selector, true);
        boolean omitted = isListed(OMITTED, view, selector, true);
        // Unmasked is checked on the view alone, not inherited, so an unmasked parent does not
        // lift the default for the inputs inside it.
        boolean unmasked = isListed(UNMASKED, view, selector, false);
        // A masked or encrypted listing already makes the view sensitive, so byDefault is true
        // only when the default alone decides. Example: a plain EditText with no listing gives
        // byDefault and sensitive true, encrypted false and TouchMode NONE.
        boolean byDefault = useDefaults && !unmasked && !masked && !encrypted && isSensitiveByDefault(view);
        boolean sensitive = masked || encrypted || byDefault;
        // Omitted is passed through without making the view sensitive.
        return new VisibilityFlags(sensitive, byDefault, encrypted, unmasked, omitted,
                sensitive ? VisibilityFlags.TouchMode.NONE : VisibilityFlags.TouchMode.EXACT);
    }

    private static boolean isSensitiveByDefault(View view) {
        for (Class<?> sensitiveClass : DEFAULT_SENSITIVE_CLASSES) {
            if (sensitiveClass.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    private Collection<?> entries(String key) {
        return settings.getValue(key, Collections.emptySet());
    }

    /**
     * Whether the view (or, when inherited, an ancestor) is listed by id or by selector: the view's
     * selector ends with a listed selector, or when inherited holds it before one of its steps.
     */
    private boolean isListed(String key, View view, String selector, boolean inherited) {
        Collection<?> entries = entries(key);
        // An empty list matches nothing, and then neither the selector nor the view tree is
        // examined.
        if (entries.isEmpty()) {
            return false;
        }
        if (selector != null) {
            // Slashes on both sides make matches fall on whole steps. For the selector
            // "form:LinearLayout/pin:EditText", the entry "pin:EditText" ends the path, and
            // "form:LinearLayout" is found inside it, which counts only for inherited lists.
            // "in:EditText" matches neither way.
            final String path = "/" + selector + "/";
            for (Object entry : entries) {
                final String listed = "/" + entry + "/";
                if (inherited ? path.contains(listed) : path.endsWith(listed)) {
                    return true;
                }
            }
        }
        // Ids are checked even when a selector was given. The loop checks the view, and for
        // inherited lists each parent up the tree, stopping at the first listed resource entry
        // name.
        for (View current = view; current != null; current = inherited ? ViewUtils.getParentView(current) : null) {
            // With no alias and no class fallback, only resource entry names are compared, and a
            // view without one is skipped.
            String id = ViewIdentifier.resolve(current, null, ViewIdentifier.DEFAULT_MODE, false);
            if (id != null && entries.contains(id)) {
                return true;
            }
        }
        return false;
    }
}
