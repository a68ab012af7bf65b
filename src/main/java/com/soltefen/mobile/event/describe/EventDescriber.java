/*
 * Turns a captured user event into a description object and attaches it to the event. process is
 * the entry point: it skips payload events, raises the shared screen-change flag for activity and
 * fragment events, and then builds one of two kinds of description. Debug events get a plain
 * ViewDescription. Every other kind goes through buildEventDescription, which switches on the
 * event kind. Touch, view and dialog events are handed to describeView, which reads the ViewInfo,
 * applies masking and names the view from an ordered list of identifier kinds chosen by the view's
 * class.
 */
package com.soltefen.mobile.event.describe;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.soltefen.mobile.description.DescriptionFactory;
import com.soltefen.mobile.description.EventDescription;
import com.soltefen.mobile.description.model.ViewDescription;
import com.soltefen.mobile.event.PrivacyRules;
import com.soltefen.mobile.event.processing.QueuedEvent;
import com.soltefen.mobile.event.processing.UserEvent;
import com.soltefen.mobile.event.processing.trigger.EventKind;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.util.CollectionUtils;
import com.soltefen.mobile.utils.DeviceUtils;
import com.soltefen.mobile.view.util.ClassMap;
import com.soltefen.mobile.view.util.ViewInfo;
import com.soltefen.mobile.view.util.ViewUtils;
import com.soltefen.mobile.view.web.WebInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventDescriber extends ViewDescriberBase {

    /**
     * Type labels written into descriptions through classNames; a class with no label falls back
     * to its simple name.
     */
    public static final String inputType = "Input";
    public static final String buttonType = "Button";
    public static final String checkBoxType = "CheckBox";
    public static final String labelType = "Label";
    public static final String radioButtonType = "RadioButton";
    public static final String dateSelectorType = "DateSelector";
    public static final String activityType = "Activity";
    public static final String alertDialogType = "AlertDialog";
    public static final String webViewType = "WebView";
    public static final String imageViewType = "ImageView";

    /**
     * Placeholder used for both value and content whenever the view is masked.
     */
    private static final String maskedValue = "*****";

    private static final Logger logger = LogFactory.getLogger(EventDescriber.class);
    /**
     * Returned by toString.
     */
    private static final String name = "n";
    private static final String hardwareKeyType = "Hardware Key";

    /**
     * Filled once in the static block and read only by resolveTypeName.
     */
    private static ClassMap<String> classNames = new ClassMap<>();


    /**
     * Identifier order used for any class that has no entry in identifiersByClass.
     */
    private static List<IdentifierKind> defaultIdentifiers;
    private static ClassMap<List<IdentifierKind>> identifiersByClass;

    static {
        classNames.put(TextView.class, labelType);
        classNames.put(EditText.class, inputType);
        classNames.put(Button.class, buttonType);
        classNames.put(CompoundButton.class, checkBoxType);
        classNames.put(RadioButton.class, radioButtonType);
        classNames.put(DatePicker.class, dateSelectorType);
        classNames.put(Activity.class, activityType);
        classNames.put(Dialog.class, alertDialogType);
        classNames.put(WebView.class, webViewType);
        classNames.put(ImageView.class, imageViewType);

        // findIdentifierValue tries these kinds in list order and stops at the first non-empty
        // result.
        defaultIdentifiers = new ArrayList<>(Arrays.asList(IdentifierKind.Tag, IdentifierKind.Text, IdentifierKind.ContentDescription, IdentifierKind.Id, IdentifierKind.Class));

        identifiersByClass = new ClassMap<>();
        identifiersByClass.put(TextView.class, new ArrayList<>(Arrays.asList(IdentifierKind.Tag, IdentifierKind.Text, IdentifierKind.ContentDescription, IdentifierKind.Id, IdentifierKind.Class)));
        // For compound buttons the Id is preferred over the label text, and ContentDescription is
        // never consulted.
        identifiersByClass.put(CompoundButton.class, new ArrayList<>(Arrays.asList(IdentifierKind.Tag, IdentifierKind.Id, IdentifierKind.Text, IdentifierKind.Class)));
        // Text is not in this list, so an input's typed text is never used as its name; Hint is
        // tried in its place.
        identifiersByClass.put(EditText.class, new ArrayList<>(Arrays.asList(IdentifierKind.Tag, IdentifierKind.Hint, IdentifierKind.ContentDescription, IdentifierKind.Id, IdentifierKind.Class)));

        // With only Tag and ContentDescription to try, the name for this class can come out null.
        identifiersByClass.put(WebInfo.class, new ArrayList<>(Arrays.asList(IdentifierKind.Tag, IdentifierKind.ContentDescription)));
        identifiersByClass.put(Dialog.class, new ArrayList<>(Arrays.asList(IdentifierKind.Tag, IdentifierKind.ContentDescription,IdentifierKind.Text)));
    }


    /**
     * Shared flag: process sets it on activity and fragment events, and describeView clears it on
     * the next user-action view event, so exactly one later description reports the screen change.
     */
    private final AtomicBoolean activityChangeFlag;

    public EventDescriber(AtomicBoolean activityChangeFlag) {
        this.activityChangeFlag = activityChangeFlag;
    }

    /**
     * Used only for Debug events; it copies the event's debug fields as they are, with no view
     * data or masking.
     */
    private ViewDescription buildViewDescription(UserEvent userEvent) {
        return DescriptionFactory.builder().setCategory(userEvent.getDebugCategory())
                .setMessage(userEvent.getDebugMessage())
                .setData(userEvent.getDebugData())
                .setLevel(userEvent.getDebugLevel())
                .setAttributes(userEvent.getDebugAttributes())
                .build();
    }

    private static <T> T firstNonNull(T first, T second) {
        return (first != null) ? first : second;
    }

    /**
     * Returns the first non-empty identifier in the class's order, or null if all of them are
     * empty. For example, a masked EditText with no tag and no hint gets null for
     * ContentDescription, so its Id is used, or its class name if there is no Id.
     */
    private String findIdentifierValue(ViewInfo viewInfo) {
        Class<?> clazz = viewInfo.getViewClass();
        List<IdentifierKind> identifiers = identifiersFor(clazz);
        for (IdentifierKind identifier : identifiers) {
            String value = readIdentifier(viewInfo, identifier);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;

    }

    /**
     * ContentDescription and Text give null for masked views, which makes the caller move on to
     * the next kind; Hint, Id, Class and Tag are returned even when the view is masked.
     */
    private String readIdentifier(ViewInfo viewInfo, IdentifierKind identifier) {
        switch (identifier) {
            case ContentDescription:
                return viewInfo.isMasked() ? null : viewInfo.getContentDescription();
            case Text:
                return viewInfo.isMasked() ? null : viewInfo.getText();
            case Hint:
                return viewInfo.getHint();
            case Id:
                return viewInfo.getId();
            case Class:
                return viewInfo.getViewClass().getSimpleName();
            // Rect computes the on-screen bounds and then yields the tag value.
            case Rect:
                ViewUtils.getBoundsOnScreen(viewInfo.getView());
                // falls through to the tag
            case Tag:
                return viewInfo.getTag();
            default:
                return null;
        }
    }

    /**
     * An empty or missing label in classNames falls back to the class's simple name.
     */
    private String resolveTypeName(Class<?> className) {
        String type = classNames.get(className);
        if (TextUtils.isEmpty(type))
            type = className.getSimpleName();
        return type;
    }

    /**
     * Removes each non-hidden entry from the given collection while it collects its name, so only
     * hidden entries stay queued. Returns null, not an empty list, when the input is null or
     * empty.
     */
    private Collection<String> extractVisibleNames(Collection<QueuedEvent> payloads) {
        if (CollectionUtils.isEmpty(payloads)) {
            return null;
        }

        ArrayList<String> names = new ArrayList<>(payloads.size());
        Iterator<QueuedEvent> iterator = payloads.iterator();
        while (iterator.hasNext()) {
            QueuedEvent payload = iterator.next();
            if (!payload.isHidden()) {
                names.add(payload.getName());
                iterator.remove();
            }
        }
        return names;
    }

    /**
     * Returns the value shown for a view: null when masked, "ON"/"OFF" for checkable buttons, and
     * the text otherwise.
     */
    public static String describeState(ViewInfo viewInfo) {
        if (viewInfo.isMasked()) {
            return null;
        }

        Class<?> viewClass = viewInfo.getViewClass();
        // RadioButton is a CompoundButton subclass, so it must be checked first; radio buttons
        // report their label text, not their checked state.
        if (RadioButton.class.isAssignableFrom(viewClass)) {
            return viewInfo.getText();
        } else if (CompoundButton.class.isAssignableFrom(viewClass)) {
            return viewInfo.isChecked() ? "ON" : "OFF";
        } else {
            return viewInfo.getText();
        }
    }

    /**
     * A null lookup result falls back to defaultIdentifiers.
     */
    private List<IdentifierKind> identifiersFor(Class<?> clazz) {
        List<IdentifierKind> identifiers = identifiersByClass.get(clazz);
        return identifiers == null ? defaultIdentifiers : identifiers;
    }

    /**
     * Builds the full description for touch, view and dialog events. It returns null when there is
     * no ViewInfo.
     */
    private EventDescription describeView(final UserEvent userEvent) {
        final ViewInfo viewInfo = userEvent.getViewInfo();
        if (viewInfo == null) {
            return null;
        }
        // Computed on every call but used only when the event carries no touch location.
        Point location = ViewUtils.getLocationOnScreen(viewInfo.getView());
        EventDescription.EventDescriptionBuilder b = EventDescription.builder();
        b.setLocation(userEvent.getTouchLocation() != null ? userEvent.getTouchLocation() : location);
        boolean screenChanged = false;
        // Value and content keep the mask placeholder unless the view is unmasked, in which case
        // both come from the view.
        String value = maskedValue;
        String content = maskedValue;
        if (!viewInfo.isMasked()) {
            value = describeState(viewInfo);
            content = viewInfo.getContent();
        }
        // A negative index is left unset in the builder.
        final int index = viewInfo.getIndex();
        if (index >= 0) {
            b.setIndex(index);
        }
        // the first matching event after a screen change consumes the flag
        if (PrivacyRules.isUserAction(userEvent.getEventType())) {
            // getAndSet reads and clears the flag in one step; event types that are not user
            // actions leave it raised for a later event.
            screenChanged = activityChangeFlag.getAndSet(false);
        }
        final Class<?> viewClass = viewInfo.getViewClass();
        // A view with no id gets the view id "0". The content description is withheld when the
        // view is masked.
        return b.setEventType(userEvent.getEventType())
                .setScreenChanged(screenChanged)
                .setContent(content)
                .setValue(value)
                .setType(resolveTypeName(viewClass))
                .setClassName(viewClass.getSimpleName())
                .setName(findIdentifierValue(viewInfo))
                .setScreenName(userEvent.getScreenName())
                .setTimestamp(userEvent.getTimestamp())
                .setViewId(firstNonNull(viewInfo.getId(), "0"))
                .applyEventDetails(userEvent)
                .applyEventMetrics(userEvent)
                .setHierarchy(viewInfo.getHierarchy())
                .setParentId(viewInfo.getParentId())
                .setVisibleNames(extractVisibleNames(userEvent.getQueuedEvents()))
                .setContentDescription(viewInfo.isMasked() ? null : viewInfo.getContentDescription())
                .build();
    }

    /**
     * Returns Processed once a description is attached, Processed with nothing attached for
     * payload events, and Discard when no description could be built.
     */
    @Override
    public ProcessResult process(UserEvent userEvent, EventKind kind) {
        // Payload events are returned before the screen-change flag or any description is touched.
        if (EventKind.PayLoad == kind) {
            return ProcessResult.Processed;
        }

        // The flag is raised before the description is built, so the screen event itself never
        // consumes it.
        if (EventKind.Activity == kind || EventKind.Fragment == kind) {
            activityChangeFlag.set(true);
        }

        ViewDescription info;
        if (kind == EventKind.Debug) {
            info = buildViewDescription(userEvent);
        } else {
            info = buildEventDescription(kind, userEvent);
        }
        // Null comes from touch, view or dialog events that carry no ViewInfo.
        if (info == null) {
            logger.log('w', "Could not build a ViewDescription for " + userEvent.getViewInfo());
            return ProcessResult.Discard;
        }
        if (logger.isDebugEnabled()) {
            logger.log('i', "event %s", info);
        }
        userEvent.setDescription(info);
        return ProcessResult.Processed;
    }

    /**
     * Starts from a builder keyed by event type and screen name and fills the fields that belong
     * to each kind; kinds not listed get that base builder only.
     */
    public EventDescription buildEventDescription(EventKind kind, UserEvent userEvent) {
        String id = userEvent.getScreenName();
        String entityId = userEvent.getEntityId();
        EventDescription.EventDescriptionBuilder b = EventDescription.forEvent(userEvent.getEventType(), id);
        switch (kind) {
            case Key:
                b.setName(userEvent.getEventType().toString()).setVisibleNames(extractVisibleNames(userEvent.getQueuedEvents())).setType(hardwareKeyType);
                break;
            case PageUnload:
            case Activity:
            case Fragment:
                // The element id is the screen name, or the target class's simple name when the
                // screen name is empty.
                Class<?> clazz = userEvent.getTargetClass();
                String elementId = userEvent.getScreenName();
                if (clazz != null) {
                    b.setType(resolveTypeName(clazz));
                    if (TextUtils.isEmpty(elementId)) {
                        elementId = clazz.getSimpleName();
                    }
                }
                // For fragments the element id is replaced outright: the tag if non-empty,
                // otherwise the fragment name, even when the name is empty. A fragment with tag
                // "list" is named "list" whatever the screen name is.
                if (kind == EventKind.Fragment) {
                    b = b.setType("Fragment").setFragment(true);
                    if (TextUtils.isEmpty(userEvent.getFragmentTag())) {
                        elementId = userEvent.getFragmentName();
                    } else {
                        elementId = userEvent.getFragmentTag();
                    }
                }
                // An empty entity id is left unset.
                if (!TextUtils.isEmpty(entityId)) {
                    b.setEntityId(entityId);
                }
                b.setName(elementId)
                        .setTimestamp(userEvent.getTimestamp())
                        .setScreenName(elementId)
                        .setVisibleNames(extractVisibleNames(userEvent.getQueuedEvents()));
                break;
            case Touch:
            case View:
            case Dialog:
                if (userEvent.getViewInfo() == null) {
                    logger.log('w', "View Info is null, there won't be a EventDescription associated with last User event");
                    return null;
                }
                // The base builder is dropped here; describeView builds its own.
                return describeView(userEvent);
            case Tilt:
                // Tilt events are named from the device orientation, with type "Device".
                b.setName(DeviceUtils.describeOrientation(userEvent.getOrientation())).setType("Device");
                break;
            case AppBackground:
                // Background events carry a fixed name, the event type as their type, and the time
                // spent in the background.
                b.setName("AppBackground").setType(userEvent.getEventType().toString()).setBackgroundTime(userEvent.getBackgroundTime());
                break;
            case Web:
                WebInfo webInfo = userEvent.getWebInfo();
                b.setName(webInfo.getName()).setType(webInfo.getType()).setValue(webInfo.getValue()).setContent(webInfo.getContent()).setUrl(webInfo.getUrl()).setPath(webInfo.getPath());
                break;
            // Unlisted kinds produce only the event type and screen name from forEvent.
            default:
                break;
        }
        return b.build();
    }

    /**
     * Returns the fixed short name held in the name field.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Enum order carries no meaning; the lookup order comes from the identifier lists.
     */
    public static enum IdentifierKind {
        ContentDescription,
        Text,
        Hint,
        Id,
        Class,
        Rect,
        Tag
    }
}
