/*
 * Builds a ViewInfo description for the view behind a user event and attaches it to the event.
 * process picks the builder by event kind: touch and view events describe the event's own view,
 * and dialog events describe an alert. createViewInfo runs SelectorViewVisitor through the
 * selector traverser to build selectors, resolves visibility flags for the view, and combines
 * those flags with the view's class and input type to decide masking, encryption, sensitivity and
 * display text. DialogViewVisitor walks an alert's views to find a title and body text under a
 * masking rule. Both visitors share the processor's visibility resolver.
 */
package com.soltefen.mobile.event.describe;

import android.app.Dialog;
import android.graphics.Point;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltefen.mobile.VisibilityFlags;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.event.processing.UserEvent;
import com.soltefen.mobile.event.processing.trigger.EventKind;
import com.soltefen.mobile.lifecycle.MaskingRule;
import com.soltefen.mobile.lifecycle.VisibilityResolver;
import com.soltefen.mobile.lifecycle.ViewIdentifier;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.service.ServiceRegistry;
import com.soltefen.mobile.transport.config.SelectorSettings;
import com.soltefen.mobile.traversal.TraversalContext;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.view.util.ViewInfo;
import com.soltefen.mobile.views.ViewTraverser;
import com.soltefen.mobile.view.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

public class ViewInfoProcessor extends ViewDescriberBase {

    public static final String MASK = "*****";
    private static final Logger LOG = LogFactory.getLogger(ViewInfoProcessor.class);
    private static final String TAG = "n0";
    /**
     * Bounds the ancestor walk in findContentDescription. Depths 0 to 3 each recurse on an empty
     * parent, so at most four ancestors are checked.
     */
    private static final int MAX_PARENT_DEPTH = 3;
    private final VisibilityResolver visibilityResolver;
    private CustomViewTagger customViewTagger;
    private ViewTraverser selectorTraverser;
    private boolean useParentDescription;
    private ViewTraverser dialogTraverser;

    /**
     * Delegates to the resolver constructor first, then sets the service registry and the optional
     * custom tagger. The resolver-only constructor leaves the tagger null, which getCustomTag
     * treats as having no tag.
     */
    public ViewInfoProcessor(ServiceRegistry services, ViewTraverser selectorViewTraverser, ViewTraverser dialogViewTraverser) {
        this((VisibilityResolver) services.getService(7), selectorViewTraverser, dialogViewTraverser);
        this.services = services;
        customViewTagger = (CustomViewTagger) services.getService(16);
    }

    /**
     * Parent description lookup stays off unless this constructor enables it, because the boolean
     * field defaults to false.
     */
    public ViewInfoProcessor(ServiceRegistry services, ViewTraverser selectorViewTraverser, ViewTraverser dialogViewTraverser, boolean shouldUseParentDescription) {
        this(services, selectorViewTraverser, dialogViewTraverser);
        useParentDescription = shouldUseParentDescription;
    }

    public ViewInfoProcessor(VisibilityResolver visibilityResolver, ViewTraverser selectorViewTraverser, ViewTraverser dialogViewTraverser) {
        this.visibilityResolver = visibilityResolver;
        this.selectorTraverser = selectorViewTraverser;
        this.dialogTraverser = dialogViewTraverser;
    }

    /**
     * With no previous identifier, only the dialog's own masking rule applies. Otherwise the
     * dialog's rule and the previous screen's rule are merged through MaskingRule.combine.
     */
    private DialogViewVisitor createDialogVisitor(UserEvent userEvent) {
        if (TextUtils.isEmpty(userEvent.getPreviousIdentifier())) {
            return new DialogViewVisitor(userEvent.getDialogIdentifier());
        }
        return new DialogViewVisitor(userEvent.getDialogIdentifier(), userEvent.getPreviousIdentifier());
    }

    /**
     * Falls back to an ancestor's description only when the view has none and parent lookup is
     * enabled. The result can still be empty or null.
     */
    private CharSequence getContentDescription(View view) {
        CharSequence contentDescription = view.getContentDescription();
        if (TextUtils.isEmpty(contentDescription)  && shouldUseParentDescription()){
            contentDescription = findContentDescription(view, 0);
        } else {
            contentDescription = view.getContentDescription();
        }
        return contentDescription;
    }

    /**
     * Returns the first non-empty description among the ancestors, stopping early if a parent is
     * not a ViewGroup. For example, if the parent and grandparent are empty and the
     * great-grandparent has "Cart", the call returns "Cart" at depth 2. Once depth reaches
     * MAX_PARENT_DEPTH, the next parent's description is returned even if it is empty.
     */
    private CharSequence findContentDescription(View view, int depth) {
        CharSequence description;
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup){
            ViewGroup parentViewGroup = (ViewGroup) parent;
            if (TextUtils.isEmpty(parentViewGroup.getContentDescription()) && depth < MAX_PARENT_DEPTH){
                description = findContentDescription(parentViewGroup, depth + 1);
            } else {
                description = parentViewGroup.getContentDescription();
            }
        } else {
            description = null;
        }
        return description;
    }

    /**
     * Sensitive views never expose text. EditText and its subclasses report only their hint, so
     * typed input is never used. Every other view reports its text. Empty values give null.
     */
    private static String selectText(Class<? extends View> clazz, CharSequence hint, CharSequence text, boolean isSensitive) {
        String selectedText = null;

        if (isSensitive) {
            return null;
        } else {
            if (EditText.class.isAssignableFrom(clazz)) {
                if (!TextUtils.isEmpty(hint)) {
                    selectedText = hint.toString();
                }
            } else {
                if (!TextUtils.isEmpty(text)) {
                    selectedText = text.toString();
                }
            }
        }
        return selectedText;
    }

    /**
     * A null flags object counts as not omitted.
     */
    private static boolean isOmitted(VisibilityFlags visibilityFlags) {
        if (null == visibilityFlags) {
            return false;
        }
        return visibilityFlags.isOmitAnalytics();
    }

    private String getCustomTag(View view) {
        String tag = null;
        if(null != customViewTagger) {
            tag = customViewTagger.getTag(view);
        }
        return tag;
    }

    /**
     * Only Alert events produce a dialog description; every other event type returns null, and
     * process then discards the event. The traversal must finish before getTitle and getSingleText
     * run, because both read state the visitor collected. getTitle is evaluated first, so the
     * fallback title is removed from the positioned texts before the single-text check.
     */
    private ViewInfo buildAlertInfo(UserEvent userEvent) {
        ViewInfo dialogInfo = null;
        if (EventType.Alert == userEvent.getEventType()) {
            DialogViewVisitor dialogVisitor = createDialogVisitor(userEvent);
            View view = userEvent.getDialogView();
            dialogTraverser.traverse(view, dialogVisitor);
            ViewInfo.Builder builder = ViewInfo.builder();
            dialogInfo = builder.setViewClass(Dialog.class)
                    .setText(dialogVisitor.getTitle())
                    .setDescription(dialogVisitor.getSingleText()).build();
        }
        return dialogInfo;
    }

    /**
     * Touch events apply sensitivity: fallback selectors are enabled, and the touch point may be
     * rewritten.
     */
    private ViewInfo buildTouchInfo(UserEvent userEvent) {
        ViewInfo viewInfo = null;

        final View userEventView = userEvent.getView();
        if (userEventView != null) {
            viewInfo = createViewInfo(userEventView, userEvent, true);
        }
        return viewInfo;
    }

    /**
     * View events skip touch sensitivity, so the touch point is never altered and no fallback
     * selector is built.
     */
    private ViewInfo buildViewInfo(UserEvent userEvent) {
        ViewInfo viewInfo = null;
        if (null != userEvent.getView()) {
            viewInfo = createViewInfo(userEvent.getView(), userEvent, false);
        }
        return viewInfo;
    }

    /**
     * Returns null, which process treats as a discard, when the view is missing or no visibility
     * flags resolve for it. The shouldApplySensitivity flag also enables the visitor's fallback
     * selector.
     */
    public ViewInfo createViewInfo(View view, UserEvent userEvent, boolean shouldApplySensitivity) {
        if (view == null) {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }

        ViewInfo.Builder builder = ViewInfo.builder();
        builder.setView(view);
        CharSequence text = null;
        CharSequence hint = null;
        CharSequence description = getContentDescription(view);
        String viewResId = ViewUtils.getResourceEntryName(view);

        // The selector passed to resolve comes from this traversal. When fallback is enabled it is
        // the fallback selector; otherwise it is the primary one.
        final SelectorViewVisitor selectorViewVisitor = new SelectorViewVisitor(shouldApplySensitivity, visibilityResolver, services);
        selectorTraverser.traverse(view, selectorViewVisitor);

        String primarySelector = selectorViewVisitor.getPrimarySelector();
        String selector = selectorViewVisitor.getSelector();
        String contentSelector = selectorViewVisitor.getContentSelector();
        boolean unmaskedAlways = selectorViewVisitor.unmaskedFound;

        // If the sensitivity pass produced an empty primary selector, a second pass without the
        // fallback selector replaces all four results, including the unmasked marker.
        if (shouldApplySensitivity && TextUtils.isEmpty(primarySelector)) {
            final SelectorViewVisitor selectorViewVisitorNonSensitive = new SelectorViewVisitor(!shouldApplySensitivity, visibilityResolver, services);
            selectorTraverser.traverse(view, selectorViewVisitorNonSensitive);
            primarySelector = selectorViewVisitorNonSensitive.getPrimarySelector();
            selector = selectorViewVisitorNonSensitive.getSelector();
            contentSelector = selectorViewVisitorNonSensitive.getContentSelector();
            unmaskedAlways = selectorViewVisitorNonSensitive.unmaskedFound;
        }

        // The resolved pair carries a weak reference to the matched view together with its flags.
        // That reference is the view later passed to applyTouchSensitivity.
        Pair<WeakReference<View>, VisibilityFlags> resolved = visibilityResolver.resolve(view, selector);
        VisibilityFlags visibilityFlags = null;
        if (null != resolved) {
            visibilityFlags = resolved.second;
        }
        if (visibilityFlags == null) {
            LOG.log('w', "No view associated with latest user action, ViewInfo processing skipped");
            return null;
        }

        boolean isSensitiveView = visibilityFlags.isSensitive();
        // an unmasked view in the hierarchy lifts masking that only comes from the default rules
        boolean isSensitive = isSensitiveView && (!unmaskedAlways || !visibilityFlags.isSensitiveByDefault());
        boolean isEncrypted = visibilityFlags.shouldEncrypt();

        // views omitted from analytics only report masked identifiers
        if (isOmitted(visibilityFlags)) {
            description = MASK;
            viewResId = MASK;

            primarySelector = MASK;
            contentSelector = MASK;
        }
        
        // Uses the raw sensitive flag rather than the lifted isSensitive value, so the touch point
        // is rewritten even when an unmasked ancestor cleared text masking.
        if (shouldApplySensitivity && userEvent != null && visibilityFlags.isSensitive()) {
            applyTouchSensitivity(resolved.first.get(), visibilityFlags, userEvent);
        }
        Class<? extends View> clazz = view.getClass();
        builder.setViewClass(clazz).setDescription(description).setHashCode(view.hashCode())
                .setCustomTag(getCustomTag(view))
                .setResourceId(viewResId)
                .setSelector(primarySelector).setContentSelector(contentSelector)
                .setScreenRect(ViewUtils.getScreenRect(view));

        if (view instanceof TextView) {
            LOG.log('d', "View is a TextView");
            final TextView textView = (TextView)view;
            text = textView.getText();
            builder.setText(text);
            hint = textView.getHint();
            builder.setHint(hint);

            // for passwords
            final int inputType = textView.getInputType();
            // A password input type can only raise sensitivity. It never clears sensitivity that
            // came from the visibility rules.
            // Class and variation are enumerated values, so they are compared whole, not as bits.
            if (!isSensitive) {
                // Keeping only the class and variation bits drops flags such as multi-line. For
                // example, a text password field with TYPE_TEXT_FLAG_MULTI_LINE still matches the
                // first comparison.
                final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
                isSensitive = variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                        || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                        || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            }
        }

        if (view instanceof ProgressBar) {
            // A failure reading progress is logged, and the description is still built without
            // progress.
            try {
                builder.setProgress(((ProgressBar) view).getProgress());
            } catch (Exception e) {
                LOG.log('e', "Exception when trying to extract progress from progress bar %s", e, view);
            }
        }

        // Encryption takes precedence over marking as sensitive, so an encrypted view is never
        // also marked sensitive. The display text below still depends only on isSensitive.
        if (isEncrypted) {
            builder.encrypt();
        } else if (isSensitive) {
            builder.markSensitive();
        }

        if (view instanceof CompoundButton) {
            LOG.log('d', "view is CompoundButton");
            final CompoundButton compoundButton = (CompoundButton)view;
            builder.setChecked(compoundButton.isChecked());
        }
        // get text
        builder.setDisplayText(selectText(clazz, hint, text, isSensitive));
        return builder.build();
    }

    @Override
    public ProcessResult process(UserEvent userEvent, EventKind eventKind) {
        ViewInfo viewDescription;
        switch (eventKind) {
            case Touch:
                viewDescription = buildTouchInfo(userEvent);
                break;
            case View:
                viewDescription = buildViewInfo(userEvent);
                break;
            case Dialog:
                viewDescription = buildAlertInfo(userEvent);
                break;
            default:
                LOG.log('d',"ViewInfo should not be created for trigger methods %s", eventKind);
                return ProcessResult.Processed;
        }
        if (viewDescription == null) {
            return ProcessResult.Discard;
        }
        userEvent.setViewInfo(viewDescription);
        // The description string is built only when debug logging is enabled.
        if (LOG.isDebugEnabled()) {
            LOG.log('i', viewDescription.toString());
        }
        return ProcessResult.Processed;
    }

    /**
     * NONE replaces the touch point with UserEvent.NO_TOUCH_POINT, and CENTER replaces it with the
     * view's center. Any other mode returns without touching the event. A null view, which can
     * happen once the weak reference has been cleared, or null flags set the fixed point (-2, -2).
     */
    public void applyTouchSensitivity(View view, VisibilityFlags visibilityFlags, UserEvent userEvent) {
        Point point;
        if (visibilityFlags == null || view == null) {
            LOG.log('d',"bad params on applyTouchSensitivity, visibilityFlags=%s, view=%s",visibilityFlags, view);
            point = new Point(-2, -2);
        } else {
            VisibilityFlags.TouchMode touchMode = visibilityFlags.getTouchState();
            switch (touchMode) {
                case NONE:
                    point = UserEvent.NO_TOUCH_POINT;
                    break;
                case CENTER:
                    point = ViewUtils.getCenterPoint(view);
                    break;
                default:
                    return;
            }
        }
        userEvent.setTouchPoint(point);
    }

    public boolean shouldUseParentDescription() {
        return useParentDescription;
    }

    @Override
    public String toString() {
        return TAG;
    }

    /**
     * Collects an alert's title and its visible texts, keyed by vertical screen position. The
     * accessors must run only after the traversal has finished.
     */
    public class DialogViewVisitor implements ViewTraverser.ViewVisitor {

        private static final int SINGLE_TEXT_COUNT = 1;

        // Mapping of individual view text by screen location
        private NavigableMap<Integer, CharSequence> textByPosition = new TreeMap<>();
        // title text of the dialog (may be null)
        private CharSequence dialogTitle;
        private final boolean isMasked;
        private final MaskingRule maskingRule;
        private boolean hasSensitiveView = false;

        private DialogViewVisitor(String dialogIdentifier) {
            maskingRule = visibilityResolver.getMaskingRule(dialogIdentifier);
            // The dialog counts as masked when its rule either masks or encrypts.
            isMasked = maskingRule.isMasked() || maskingRule.isEncrypted();
        }

        private DialogViewVisitor(String dialogIdentifier, String previousIdentifier) {
            maskingRule = MaskingRule.combine(visibilityResolver.getMaskingRule(dialogIdentifier),
                    visibilityResolver.getMaskingRule(previousIdentifier));
            isMasked = maskingRule.isMasked() || maskingRule.isEncrypted();
        }
        /**
         * Safe to call repeatedly: once a title is set, later calls leave the map unchanged. For
         * example, with texts at y=100 and y=300 and no DialogTitle view, the y=100 text becomes
         * the title and is removed, leaving one entry.
         */
        private void applyFallbackText()
        {
            if (dialogTitle == null && !textByPosition.isEmpty()) {
                /* choose the top most (y value) view, as assumption that it will be the cta, and other
                   views (like a spinner) and will be below it
                 */
                dialogTitle = textByPosition.pollFirstEntry().getValue();
            }
            /*
            No title text was found while a sensitive view was skipped, so the title is masked
             */
            if (TextUtils.isEmpty(dialogTitle) && hasSensitiveView)
            {
                // Replaces the title with MASK when no title was found and a sensitive view was
                // skipped.
                dialogTitle = MASK;
            }
        }
        @Override
        public ViewTraverser.VisitResult visit(String alias, String selector, View view, TraversalContext context) {
            boolean shouldContinue = true;
            VisibilityFlags flags;
            boolean isVisible = view.getVisibility() == View.VISIBLE;
            boolean isButton = view instanceof Button;

            String resourceId = ViewIdentifier.resolve(view, alias, ViewIdentifier.DEFAULT_MODE, true);

            flags = maskingRule.getFlags(resourceId, view.getClass());

            if (flags.isSensitive() || !isVisible || isButton) {
                shouldContinue = false;
            }

            if (shouldContinue && view instanceof TextView) {
                TextView tv = (TextView) view;
                CharSequence text = tv.getText();

                // A view is recognised as the title by its class simple name. Its text is taken
                // even when empty, so applyFallbackText can still replace it.
                if (view.getClass().getSimpleName().equals("DialogTitle")) {
                    dialogTitle = text;
                } else if (!TextUtils.isEmpty(text)) {
                    int[] position = new int[2];
                    // will return both x and y
                    view.getLocationOnScreen(position);

                    // important to note that y position is at index 1
                    textByPosition.put(position[1], text);
                }
            } else if (flags.isSensitive()) {
                hasSensitiveView = true;
            }

            ViewTraverser.VisitResult result = shouldContinue ? ViewTraverser.VisitResult.Continue : ViewTraverser.VisitResult.IgnoreChildren;
            if (result != ViewTraverser.VisitResult.Continue) {
                LOG.log('d', "DialogViewVisitor: skipping view %s", view);
            }

            return result;
        }

        @Override
        public VisitPolicy getPolicy() {
            return null;
        }

        @Override
        public ViewTraverser.Outcome buildResult() {
            ViewTraverser.Outcome.Builder outcomeBuilder = ViewTraverser.Outcome.Builder.create();

            // The traversal outcome is masked for the whole dialog whenever the masking rule masks
            // or encrypts.
            if (isMasked) {
                outcomeBuilder.mask();
            }
            return outcomeBuilder.build();
        }

        /**
         * Returns text only when exactly one positioned text remains after any fallback title was
         * removed. With three texts and no title view, two remain, so the result is null.
         */
        public String getSingleText() {
            applyFallbackText();
            String textRes = null;

            if (textByPosition.size() == SINGLE_TEXT_COUNT) {
                CharSequence firstText = textByPosition.firstEntry().getValue();
                textRes = firstText.toString();
            }
            return textRes;
        }

        public String getTitle() {
            // fall back to the top most text when no title was found

            applyFallbackText();
            return TextUtils.isEmpty(dialogTitle) ? null : dialogTitle.toString();
        }

    }

    /**
     * Accumulates selectors from every view it visits. When fallback is enabled, the primary and
     * content selectors restart at the first interactive view, while the fallback selector keeps
     * every visited view.
     */
    public static class SelectorViewVisitor extends ViewTraverser.BaseViewVisitor {

        private final boolean fallbackEnabled;
        private final VisibilityResolver visibilityResolver;
        private final Selector primarySelector;
        private final Selector contentSelector;
        private Selector fallbackSelector;
        /**
         * Makes the reset happen at most once per visitor, at the first interactive view.
         */
        private boolean traversalStarted = false;
        /**
         * Stays true once any visited view reports unmasked flags. createViewInfo reads it to lift
         * default masking.
         */
        private boolean unmaskedFound = false;

        public SelectorViewVisitor(boolean enableFallbackSelectors,
                                   VisibilityResolver visibilityResolver,
                                   ServiceRegistry services) {
            this.fallbackEnabled = enableFallbackSelectors;
            this.visibilityResolver = visibilityResolver;
            // The primary selector and any fallback selector share the same id and class_name
            // policy with no depth limit. The content selector instead takes its policy from the
            // selector settings service.
            primarySelector = Selector.create(new VisitPolicy(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));

            if(enableFallbackSelectors) {
                fallbackSelector = Selector.create(new VisitPolicy(Integer.MAX_VALUE, Arrays.asList("id", "class_name")));
            }

            contentSelector = Selector.create(VisitPolicy.fromSettings((SelectorSettings) services.getService(11)));
        }

        @Override
        public ViewTraverser.VisitResult visit(View view) {
            ViewParent parent = view.getParent();
            ViewTraverser.VisitResult result = ViewTraverser.VisitResult.Continue;

            // ViewParent can be a ViewGroup but also a ViewRootImpl
            if (parent == null || !(parent instanceof ViewGroup) || (view == parent)) {
                LOG.log('d', "SelectorViewVisitor: stopping traversal on view %s", view);
                result = ViewTraverser.VisitResult.Stop;
            } else {

                boolean isInteractive = ViewUtils.isInteractive(view);

                // Clearing both selectors here drops every view appended before the first
                // interactive one. The fallback selector is not cleared, so it still holds them.
                if (!traversalStarted && fallbackEnabled && isInteractive) {
                    traversalStarted = true;
                    primarySelector.reset();
                    contentSelector.reset();
                }

                VisibilityFlags visibilityFlags = visibilityResolver.getVisibilityFlags(view, null, false);
                if (visibilityFlags.isUnmasked()) {
                    unmaskedFound = true;
                }

                primarySelector.append(view);
                contentSelector.append(view);

                if (fallbackSelector != null) {
                    fallbackSelector.append(view);
                }
            }
            return result;
        }

        public String getSelector() {
            // With fallback enabled, the fallback selector is the one used to resolve visibility
            // flags.
            return fallbackSelector != null ? fallbackSelector.build() : primarySelector.build();
        }

        public String getPrimarySelector() {
            return primarySelector.build();
        }

        public String getContentSelector() {
            return contentSelector.build();
        }
    }
}
