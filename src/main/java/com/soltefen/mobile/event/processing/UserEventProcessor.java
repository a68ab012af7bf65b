/*
 * Turns hooked touches and keys, and dispatcher events, into UserEvents, and runs each through a
 * fixed processor list under one lock. Touches pair a down with the following up to choose between
 * a tap and a scroll. Activity and fragment callbacks keep the current screen name, which every
 * later event carries. A described event is serialized to UTF-8 JSON and passed to the sink as a
 * page view or a user event. Events that are discarded, fail, or end without a description produce
 * nothing.
 */
package com.soltefen.mobile.event.processing;

import android.app.Activity;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.soltefen.mobile.HybridViewFilter;
import com.soltefen.mobile.description.model.ViewDescription;
import com.soltefen.mobile.event.PrivacyRules;
import com.soltefen.mobile.event.describe.EventDescriber;
import com.soltefen.mobile.event.describe.TouchTargetResolver;
import com.soltefen.mobile.event.describe.ViewDescriberBase;
import com.soltefen.mobile.event.describe.ViewInfoProcessor;
import com.soltefen.mobile.event.processing.trigger.EventKind;
import com.soltefen.mobile.event.touch.TouchPoint;
import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.model.DefaultEvent;
import com.soltefen.mobile.events.model.Event;
import com.soltefen.mobile.exceptions.EventProcessingException;
import com.soltefen.mobile.lifecycle.Listeners;
import com.soltefen.mobile.lifecycle.ViewIdentifier;
import com.soltefen.mobile.lifecycle.VisibilityResolver;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.ViewMasker;
import com.soltefen.mobile.service.ServiceRegistry;
import com.soltefen.mobile.utils.ScreenNames;
import com.soltefen.mobile.view.hooks.ViewElement;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.view.util.ViewHierarchyScanner;
import com.soltefen.mobile.views.ViewTraverser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The processor chain: turns what the user does (touches and keys of hooked windows, screens,
 * dialogs, changed views, the app going to the background) into user events, runs each through
 * TouchTargetResolver, ViewInfoProcessor and EventDescriber in that order, and hands every
 * described event on as a model event whose data is the description as JSON. A Discard or an
 * EventProcessingException drops the event.
 */
public class UserEventProcessor implements Listeners.ListenerProvider, Listeners.FragmentListener {

    private static final Logger LOG = LogFactory.getLogger(UserEventProcessor.class);

    /**
     * Fixed order: the target resolver runs first so that later processors see the touched view,
     * not the window root.
     */
    private final List<ViewDescriberBase> processors;
    private final Supplier<String> sessionIds;
    private final Consumer<Event> sink;
    /**
     * Volatile because screen callbacks and hooked input may run on different threads, and each
     * new event must read the latest screen.
     */
    private volatile String screenName;
    /**
     * The last ACTION_DOWN point, cleared once an up produces an event; this field is not guarded
     * by the process lock.
     */
    private TouchPoint down;

    /**
     * Creates the processors with the registry's visibility resolver (slot 7), settings (11) and
     * custom view tagger (16).
     */
    public UserEventProcessor(ServiceRegistry services, Supplier<String> sessionIds, Consumer<Event> sink) {
        VisibilityResolver visibilityResolver = (VisibilityResolver) services.getService(7);
        // One downward traverser is shared by the resolver and the view-info processor.
        ViewTraverser downward = ViewHierarchyScanner.getInstance().getTraverser();
        processors = Arrays.asList(
                new TouchTargetResolver(new HybridViewFilter(), downward, (CustomViewTagger) services.getService(16),
                        new ViewMasker(visibilityResolver)),
                new ViewInfoProcessor(services, new ViewTraverser(true), downward),
                new EventDescriber(new AtomicBoolean()));
        this.sessionIds = sessionIds;
        this.sink = sink;
    }

    /**
     * Activities loaded, dialogs shown, views whose text changed and the app going to the
     * background become events.
     */
    public void listenTo(EventDispatcher dispatcher) {
        // Each listener casts a named data value; a missing "backgroundStartTime" fails on
        // unboxing, and the dispatcher then logs the failure and carries on.
        dispatcher.addListener(EventDispatcher.EventType.ActivityLoaded,
                args -> onActivity((Activity) args.getData().get("ActivityLoaded")));
        dispatcher.addListener(EventDispatcher.EventType.DialogPopup, args -> onDialog(args.getView()));
        dispatcher.addListener(EventDispatcher.EventType.ViewFocusedChanged, args -> onViewChanged(args.getView()));
        dispatcher.addListener(EventDispatcher.EventType.AppBackground, args -> onAppBackground((Long) args.getData().get("backgroundStartTime")));
    }

    /**
     * The up of a touch is a tap, or a scroll when it moved beyond the touch slop from the down.
     */
    @Override
    public void onTouchEvent(ViewElement element, MotionEvent event) {
        // Raw coordinates are screen-relative, so the distance between down and up does not depend
        // on the view that received the event.
        TouchPoint point = new TouchPoint(event.getRawX(), event.getRawY());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down = point;
            return;
        }
        View root = element.getRootView();
        // Moves, cancels and any other action are ignored, and so is an up with no recorded down.
        if (event.getActionMasked() != MotionEvent.ACTION_UP || root == null || down == null) {
            return;
        }
        int touchSlop = ViewConfiguration.get(root.getContext()).getScaledTouchSlop();
        // Example: down at (100,200) and up at (130,240) gives a distance of 50; with a slop of 24
        // that is a Scroll, but with a slop of 60 it is a Tap.
        boolean scroll = Math.hypot(point.getX() - down.getX(), point.getY() - down.getY()) > touchSlop;
        UserEvent userEvent = new UserEvent(scroll ? EventType.Scroll : EventType.Tap, screenName)
                .setTouch(scroll ? PrivacyRules.Scroll : PrivacyRules.Tap, point, down, touchSlop);
        // Cleared so that a second up without a new down makes no event.
        down = null;
        // The casts truncate toward zero, so 130.7 becomes 130.
        userEvent.setTouchPoint(new Point((int) point.getX(), (int) point.getY()));
        // The root is only the starting target; the resolver replaces it with the touched view.
        userEvent.setTargetView(root);
        process(userEvent, EventKind.Touch);
    }

    @Override
    public void onKeyEvent(ViewElement element, KeyEvent event) {
        // Only the release makes an event, so each press and release is counted once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            UserEvent userEvent = new UserEvent(EventType.Key, screenName);
            userEvent.setTargetView(element.getRootView());
            process(userEvent, EventKind.Key);
        }
    }

    public void onActivity(Activity activity) {
        // The screen name is updated before processing, so this page view and every later event
        // carry the new screen.
        screenName = ScreenNames.getActivityName(activity);
        process(new UserEvent(EventType.Activity, screenName).setTarget(activity.getClass(), null), EventKind.Activity);
    }

    @Override
    public void onFragmentResumed(String fragmentName, EventArgs eventArgs) {
        screenName = fragmentName;
        // The fragment tag is left null; only the name is known here.
        process(new UserEvent(EventType.Fragment, fragmentName).setFragment(null, fragmentName), EventKind.Fragment);
    }

    /**
     * A dialog is identified by its root's identifier; the screen it shows over adds its rule.
     */
    public void onDialog(View dialogRoot) {
        String dialogIdentifier = ViewIdentifier.resolve(dialogRoot, null, ViewIdentifier.DEFAULT_MODE, true);
        // The screen current at this moment is both the event's screen and the dialog's previous
        // identifier.
        process(new UserEvent(EventType.Alert, screenName).setDialog(dialogRoot, dialogIdentifier, screenName),
                EventKind.Dialog);
    }

    public void onViewChanged(View view) {
        UserEvent userEvent = new UserEvent(EventType.SetText, screenName);
        userEvent.setTargetView(view);
        process(userEvent, EventKind.View);
    }

    public void onAppBackground(long backgroundTime) {
        process(new UserEvent(EventType.AppBackground, screenName).setBackgroundTime(backgroundTime),
                EventKind.AppBackground);
    }

    /**
     * Runs the chain; touches and dialogs may come from different threads, so one event at a
     * time. Returns the description handed on, or null when the event was dropped.
     */
    public synchronized ViewDescription process(UserEvent userEvent, EventKind kind) {
        try {
            for (ViewDescriberBase processor : processors) {
                if (processor.process(userEvent, kind) == ViewDescriberBase.ProcessResult.Discard) {
                    LOG.log('d', "%s discarded by %s", userEvent, processor);
                    return null;
                }
            }
        } catch (EventProcessingException e) {
            LOG.log('d', "%s dropped: %s", userEvent, e.getMessage());
            return null;
        }
        ViewDescription description = userEvent.getDescription();
        if (description == null) {
            return null;
        }
        // Activity and fragment triggers become page views; every other kind becomes a user event.
        EventType type = kind == EventKind.Activity || kind == EventKind.Fragment ? EventType.pageView : EventType.userEvent;
        try {
            byte[] data = toJson(description.toMap()).toString().getBytes(StandardCharsets.UTF_8);
            // Sent with no extra payload, version 1, no encryption key or uuid, the event's own
            // timestamp, and batch count 0, meaning a single event.
            sink.accept(new DefaultEvent(sessionIds.get(), type, data, null, 1, null, null, userEvent.getTimestamp(), 0));
        } catch (JSONException e) {
            LOG.log('e', "Could not write the description of %s", e, userEvent);
            return null;
        }
        return description;
    }

    /**
     * Maps become objects and collections arrays; values other than numbers, booleans and text
     * are written as text.
     */
    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a null key is written as "null" and keys that
                // print the same overwrite each other.
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return value == null || value instanceof Number || value instanceof Boolean || value instanceof String
                ? value : String.valueOf(value);
    }

    /**
     * Creation, appearance and start are ignored; only resume and pause change the current screen.
     */
    @Override
    public void onFragmentCreated(String fragmentName) {
    }

    @Override
    public void onFragmentAppeared(String fragmentName, EventArgs eventArgs) {
    }

    @Override
    public void onFragmentStarted(String fragmentName) {
    }

    /**
     * When the paused fragment is the current screen, the screen is its activity again.
     */
    @Override
    public void onFragmentPaused(String fragmentName, EventArgs eventArgs) {
        // Only the current screen is reset, so pausing an older fragment after a newer one resumed
        // leaves the screen unchanged.
        if (fragmentName != null && fragmentName.equals(screenName)) {
            screenName = eventArgs.getActivityName();
        }
    }
}
