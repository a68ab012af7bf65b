/*
 * Holds one screen's masking decision, never changed once returned, and turns it into
 * VisibilityFlags for single views. VisibilityResolver builds rules from the settings. combine
 * merges two rules so that the masking, encryption, ids and classes of either one apply.
 */
package com.soltefen.mobile.lifecycle;

import com.soltefen.mobile.VisibilityFlags;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The masking rule of one screen or dialog: masked or encrypted as a whole, and the resource ids
 * and view classes that are sensitive within it.
 */
public class MaskingRule {

    private final boolean masked;
    private final boolean encrypted;
    private final Set<String> sensitiveIds;
    private final Set<Class<?>> sensitiveClasses;

    public MaskingRule(boolean masked, boolean encrypted, Collection<String> sensitiveIds,
                       Collection<Class<?>> sensitiveClasses) {
        this.masked = masked;
        this.encrypted = encrypted;
        // Both collections are copied into fresh sets, so later changes to the caller's
        // collections do not reach the rule. A null becomes an empty set, which spares a null
        // check at every use.
        this.sensitiveIds = sensitiveIds != null ? new HashSet<>(sensitiveIds) : new HashSet<String>();
        this.sensitiveClasses = sensitiveClasses != null ? new HashSet<>(sensitiveClasses) : new HashSet<Class<?>>();
    }

    /**
     * A rule that masks and encrypts whatever either rule does; a null rule adds nothing.
     */
    public static MaskingRule combine(MaskingRule first, MaskingRule second) {
        if (first == null || second == null) {
            // With one side null, the other is returned as is, not copied; with both null, the
            // result is null.
            return first != null ? first : second;
        }
        // The constructor copies the first rule's sets, so adding the second rule's entries below
        // leaves both inputs untouched. Example: {masked, ids [pin]} combined with {encrypted, ids
        // [card]} gives a rule that is masked and encrypted, with ids [pin, card].
        MaskingRule combined = new MaskingRule(first.masked || second.masked,
                first.encrypted || second.encrypted, first.sensitiveIds, first.sensitiveClasses);
        combined.sensitiveIds.addAll(second.sensitiveIds);
        combined.sensitiveClasses.addAll(second.sensitiveClasses);
        return combined;
    }

    public boolean isMasked() {
        return masked;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Every view of a masked or encrypted rule is sensitive; otherwise a view is when its
     * resource id or one of its classes is listed. A sensitive view reports no touch point.
     */
    public VisibilityFlags getFlags(String resourceId, Class<?> viewClass) {
        boolean sensitive = masked || encrypted || (resourceId != null && sensitiveIds.contains(resourceId));
        for (Class<?> sensitiveClass : sensitiveClasses) {
            // isAssignableFrom matches the listed class and its subclasses, so listing EditText
            // also covers any subclass of EditText. A null class matches nothing.
            sensitive |= viewClass != null && sensitiveClass.isAssignableFrom(viewClass);
        }
        // In the argument order VisibilityResolver fills (sensitive, by default, encrypted,
        // unmasked, omitted), a rule never sets by-default, unmasked or omitted. Example: an
        // unmasked, unencrypted rule listing id "pin" gives sensitive, not encrypted and TouchMode
        // NONE for "pin", and EXACT for "name".
        return new VisibilityFlags(sensitive, false, sensitive && encrypted, false, false,
                sensitive ? VisibilityFlags.TouchMode.NONE : VisibilityFlags.TouchMode.EXACT);
    }
}
