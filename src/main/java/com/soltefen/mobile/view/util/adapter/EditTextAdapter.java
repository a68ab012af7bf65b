/*
 * Reports edit-field focus loss as events. attach wraps the view's existing focus listener in a
 * FocusListener tied to the current screen's context name and keeps the old listener as a
 * delegate. Both detach and a lost focus run reportFocusLost, which dispatches a
 * ViewFocusedChanged event only when the text changed since it was last captured. A handling set
 * shared by all listeners of one adapter guards each view against re-entrant focus callbacks.
 */
package com.soltefen.mobile.view.util.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.events.EventDispatcher;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.view.ScreenTracker;
import com.soltefen.mobile.util.SimpleStopwatch;
import com.soltefen.mobile.util.Stopwatch;
import com.soltefen.mobile.view.util.ViewUtils;

import java.util.HashSet;
import java.util.Set;

public class EditTextAdapter extends BaseViewAdapter {

    private static final Logger LOG = LogFactory.getLogger(EditTextAdapter.class);
    private final EventDispatcher eventSink;
    private final ScreenTracker screenTracker;
    /** The views whose focus change is being handled, on the main thread. */
    private final Set<View> handling = new HashSet<>();

    public EditTextAdapter(EventDispatcher eventSink, ScreenTracker screenTracker) {
        super(EditText.class);
        this.eventSink = eventSink;
        this.screenTracker = screenTracker;
    }

    /**
     * Returns true only when a new proxy was installed; a view whose listener is already a
     * FocusListener is left alone, so repeated scans don't stack proxies. The context name is read
     * once here, so later events carry the screen name from attach time.
     */
    @Override
    public boolean attach(View view) {
        if (view == null) {
            return false;
        }
        boolean hasListener;
        View.OnFocusChangeListener focusListener = view.getOnFocusChangeListener();
        hasListener = (focusListener != null);
        if (!hasListener || !(focusListener instanceof FocusListener)) {
            view.setOnFocusChangeListener(new FocusListener(focusListener,
                                                            new SimpleStopwatch(),
                                                            screenTracker.getContextName(),
                                                            view));
            LOG.log('d', "editText injected with examplesoft focus listener proxy, edit text had listener : %b",
                    hasListener);
            return true;
        } else {
            LOG.log('d', "edit text wasn't injected as it's already have a examplesoft listener.");
        }
        return false;
    }

    /**
     * Sends a pending focus-loss report without waiting for a focus change, as the manager does
     * for the focused view when an activity disappears; returns false when the view carries no
     * proxy.
     */
    @Override
    public boolean detach(View view) {
        if (view == null) {
            return false;
        }
        boolean delivered;
        View.OnFocusChangeListener focusListener = view.getOnFocusChangeListener();
        delivered = (focusListener instanceof FocusListener);
        if (delivered) {
            ((FocusListener)focusListener).reportFocusLost(view);
        }
        return delivered;
    }

    public class FocusListener implements View.OnFocusChangeListener {

        private final CharSequence blankText = Editable.Factory.getInstance().newEditable(" ");
        private final View.OnFocusChangeListener delegate;
        private final Stopwatch timer;
        private final String contextName;

        /**
         * Holds a String copy of the text, so later edits to the view's live Editable don't alter
         * it.
         */
        private CharSequence lastText;

        /**
         * Starts the timer and captures the current text, so text already present when the proxy
         * is installed is not reported on the first focus loss.
         */
        public FocusListener(View.OnFocusChangeListener delegate, Stopwatch timer, String contextName, View view) {
            this.delegate = delegate;
            this.timer = timer;
            timer.start();
            this.contextName = contextName;
            captureText(view);
        }

        /**
         * Casts to EditText, so the view must be one; the manager calls this adapter only after
         * supportsClass matched EditText. Empty text, a single space and text equal to the last
         * capture all count as no user input.
         */
        private boolean hasUserText(View view) {
            Editable text = ((EditText)view).getText();
            return !TextUtils.isEmpty(text) && !TextUtils.equals(blankText, text) && !TextUtils.equals(lastText, text);
        }

        private void captureText(View view) {
            if (view instanceof TextView) {
                CharSequence text = ((TextView)view).getText();
                lastText = (text != null) ? text.toString() : null;
            } else {
                lastText = "";
            }
        }

        /**
         * Recapturing before dispatch means a second focus loss with unchanged text sends nothing:
         * with "ab" captured, editing to "abc" and leaving reports once, and leaving again without
         * edits reports nothing. FocusTime is the time since the timer last started, at
         * construction or the latest focus gain.
         */
        public void reportFocusLost(View view) {
            if (hasUserText(view)) {
                captureText(view);
                EventArgs eventArgs = new EventArgs(view);
                eventArgs.put("Focus", Boolean.FALSE);
                eventArgs.put("FocusTime", timer.elapsed());
                eventArgs.put("Context", contextName);
                eventSink.dispatch(EventDispatcher.EventType.ViewFocusedChanged, eventArgs);
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // A call for a view whose focus change is still being handled is taken as re-entry. In
            // that case neither reporting nor the delegate runs. Another view's call is no re-entry.
            if (!handling.add(view)) {
                LOG.log('w', "detecting possible recursion call state. aborting...");
                return;
            }
            try {
                if (hasFocus) {
                    timer.start();
                }
                if (!hasFocus) {
                    reportFocusLost(view);
                }
                LOG.log('d', "view %s has focus %b", ViewUtils.getResourceEntryName(view), hasFocus);
                if (delegate != null) {
                    delegate.onFocusChange(view, hasFocus);
                }
            } finally {
                handling.remove(view);
            }
        }
    }
}
