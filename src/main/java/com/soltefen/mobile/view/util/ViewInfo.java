/*
 * Captures what was read from one view into a ViewInfo that a Builder fills: each setter writes
 * straight into the single ViewInfo the Builder owns, and build returns that same object. The view
 * is reached through a WeakReference, so getView yields null once it is collected. Index starts at
 * -1 and progress at null, so a reader can tell unset values from real ones, and masked can only
 * be switched on.
 */
package com.soltefen.mobile.view.util;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * What was read from one view when it was described: identity, selectors, state and masking. The
 * view itself is held weakly.
 */
public class ViewInfo {

    private Class<?> viewClass;
    private String text;
    private String hint;
    private String contentDescription;
    private String id;
    private String tag;
    private String hierarchy;
    private String parentId;
    private String content;
    private int hashCode;
    private Rect screenRect;
    /**
     * Boxed so that null can mean the view had no progress; only setProgress fills it.
     */
    private Integer progress;
    private boolean checked;
    private boolean masked;
    /**
     * Stays -1 until setView computes the sibling index, so a ViewInfo built without a view keeps
     * it.
     */
    private int index = -1;
    /**
     * Weak so that a kept ViewInfo does not keep a detached view from being garbage collected.
     */
    private WeakReference<View> viewRef;

    private ViewInfo() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Class<?> getViewClass() {
        return viewClass;
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    /**
     * The resource entry name.
     */
    public String getId() {
        return id;
    }

    /**
     * The custom tag.
     */
    public String getTag() {
        return tag;
    }

    /**
     * The view's selector.
     */
    public String getHierarchy() {
        return hierarchy;
    }

    /**
     * The content selector: the view's place under the settings' selector policy.
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * The text to report, null for sensitive views.
     */
    public String getContent() {
        return content;
    }

    public int getHashCode() {
        return hashCode;
    }

    public Rect getScreenRect() {
        return screenRect;
    }

    /**
     * Null when the view is no progress bar.
     */
    public Integer getProgress() {
        return progress;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * True for sensitive and for encrypted views.
     */
    public boolean isMasked() {
        return masked;
    }

    /**
     * The index among same-class siblings, -1 when unknown.
     */
    public int getIndex() {
        return index;
    }

    public View getView() {
        // Null both when setView was never called and when the view has been collected, so callers
        // must check before use.
        return viewRef != null ? viewRef.get() : null;
    }

    @Override
    public String toString() {
        return "ViewInfo[class=" + (viewClass != null ? viewClass.getSimpleName() : null) + ", id=" + id
                + ", hierarchy=" + hierarchy + ", masked=" + masked + ", index=" + index + "]";
    }

    public static class Builder {

        /**
         * The Builder owns one ViewInfo and mutates it in place: setters called after build change
         * the object already returned, and reusing one Builder for two views makes both results
         * the same object.
         */
        private final ViewInfo info = new ViewInfo();

        /**
         * Holds the view weakly and takes its index among same-class siblings.
         */
        public Builder setView(View view) {
            info.viewRef = new WeakReference<>(view);
            // The index is taken once, from the parent the view has at this moment; moving the
            // view among its siblings later does not update it.
            info.index = ViewUtils.getSameTypeIndex(view, view.getParent());
            return this;
        }

        public Builder setViewClass(Class<?> viewClass) {
            info.viewClass = viewClass;
            return this;
        }

        public Builder setText(CharSequence text) {
            info.text = ViewUtils.toStringOrNull(text);
            return this;
        }

        public Builder setHint(CharSequence hint) {
            info.hint = ViewUtils.toStringOrNull(hint);
            return this;
        }

        public Builder setDescription(CharSequence description) {
            info.contentDescription = ViewUtils.toStringOrNull(description);
            return this;
        }

        public Builder setResourceId(String resourceId) {
            info.id = resourceId;
            return this;
        }

        public Builder setCustomTag(String customTag) {
            info.tag = customTag;
            return this;
        }

        public Builder setSelector(String selector) {
            // The selector goes into the field getHierarchy reads, and the content selector set
            // below into the one getParentId reads.
            info.hierarchy = selector;
            return this;
        }

        public Builder setContentSelector(String contentSelector) {
            info.parentId = contentSelector;
            return this;
        }

        public Builder setDisplayText(String displayText) {
            // Display text lands in the field getContent returns.
            info.content = displayText;
            return this;
        }

        public Builder setHashCode(int hashCode) {
            info.hashCode = hashCode;
            return this;
        }

        public Builder setScreenRect(Rect screenRect) {
            info.screenRect = screenRect;
            return this;
        }

        public Builder setProgress(int progress) {
            // Autoboxed into the Integer field, so after this call getProgress is non-null even
            // for a progress of 0.
            info.progress = progress;
            return this;
        }

        public Builder setChecked(boolean checked) {
            info.checked = checked;
            return this;
        }

        public Builder markSensitive() {
            // markSensitive and encrypt both only set masked and nothing clears it, so once either
            // runs the built info reports isMasked true.
            info.masked = true;
            return this;
        }

        public Builder encrypt() {
            info.masked = true;
            return this;
        }

        public ViewInfo build() {
            // Returns the Builder's own instance without copying it.
            return info;
        }
    }
}
