/*
 * Drives UserEventProcessor directly on a Robolectric activity laid out with nested layouts,
 * buttons, inputs, text views and a WebView, and keeps every event the chain emits in sent. The
 * tap helper touches a view's centre but targets the decor view, so the chain must find the
 * touched view itself before describing it. Settings are loaded once per test, and some tests
 * replace masked lists afterwards; the chain then reads the new lists on the next tap. lastSent
 * decodes the newest event's data as UTF-8 JSON for the assertions.
 */
package com.soltefen.mobile.event.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltefen.mobile.event.PrivacyRules;
import com.soltefen.mobile.event.describe.ViewInfoProcessor;
import com.soltefen.mobile.event.processing.trigger.EventKind;
import com.soltefen.mobile.event.touch.TouchPoint;
import com.soltefen.mobile.events.EventArgs;
import com.soltefen.mobile.events.EventType;
import com.soltefen.mobile.events.model.Event;
import com.soltefen.mobile.lifecycle.VisibilityResolver;
import com.soltefen.mobile.service.ServiceRegistry;
import com.soltefen.mobile.transport.config.Settings;
import com.soltefen.mobile.view.Screen;
import com.soltefen.mobile.view.hooks.ViewElement;
import com.soltefen.mobile.view.tags.CustomViewTagger;
import com.soltefen.mobile.view.util.ViewInfo;
import com.soltefen.mobile.view.util.ViewUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The processor chain on a built activity: touch targets, view info and descriptions.
 */
@RunWith(RobolectricTestRunner.class)
public class UserEventProcessorTest {

    /**
     * Receives every event the chain sends, in order. Tests compare its size before and after a
     * call to prove that nothing was sent.
     */
    private final List<Event> sent = new ArrayList<>();
    private Activity activity;
    private UserEventProcessor chain;
    private LinearLayout inner;
    private Button pay;
    private CheckBox terms;
    private EditText pin;
    private EditText note;
    private TextView balance;
    private TextView hidden;
    private WebView web;
    private final Settings settings = new Settings();

    @Before
    public void setUp() throws Exception {
        // The masked ids text1, summary and list cover the balance text, the WebView and, later,
        // the inner layout. The entry text2:TextView omits the hidden label's id. The ids input
        // and edit are unmasked, yet the password rule still masks edit.
        settings.load("{\"maskedViews\": [\"text1\", \"summary\", \"list\"], \"omittedViews\": [\"text2:TextView\"],"
                + " \"unmaskedViews\": [\"input\", \"edit\"],"
                + " \"selectorAttributes\": [\"id\"]}");
        // The chain gets its settings, visibility resolver and tagger from the registry, a session
        // supplier that always returns s1, and sent::add as its output.
        chain = new UserEventProcessor(new ServiceRegistry().register(7, new VisibilityResolver(settings))
                .register(11, settings).register(16, new CustomViewTagger()), () -> "s1", sent::add);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout outer = new FrameLayout(activity);
        inner = add(outer, new LinearLayout(activity), android.R.id.widget_frame);
        pay = add(inner, new Button(activity), android.R.id.button1);
        pay.setText("Pay");
        terms = add(inner, new CheckBox(activity), android.R.id.checkbox);
        terms.setText("Terms");
        terms.setChecked(true);
        root.addView(outer, new LinearLayout.LayoutParams(300, 40));
        pin = add(root, new EditText(activity), android.R.id.edit);
        pin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pin.setHint("PIN");
        pin.setText("1234");
        note = add(root, new EditText(activity), android.R.id.input);
        note.setText("hello");
        balance = add(root, new TextView(activity), android.R.id.text1);
        balance.setText("Balance 100");
        hidden = add(root, new TextView(activity), android.R.id.text2);
        hidden.setText("Hidden");
        web = add(root, new WebView(activity), android.R.id.summary);
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        // Robolectric does not lay out WebViews: place it below the others by hand.
        web.setTop(200);
        web.setBottom(240);
        web.setRight(140);
    }

    private <T extends View> T add(ViewGroup parent, T view, int id) {
        view.setId(id);
        // Children of a FrameLayout get a width of 300 and all other views 140, all 40 high. So
        // inner fills the 300-wide frame, while pay and terms are 140 each inside it.
        parent.addView(view, new ViewGroup.LayoutParams(parent instanceof FrameLayout ? 300 : 140, 40));
        return view;
    }

    private UserEvent tap(View target) {
        int[] xy = new int[2];
        target.getLocationOnScreen(xy);
        // Touches the view's centre. For pay, at 140 by 40, that is 70 to the right of and 20
        // below its corner.
        TouchPoint point = new TouchPoint(xy[0] + target.getWidth() / 2f, xy[1] + target.getHeight() / 2f);
        UserEvent event = new UserEvent(EventType.Tap, "Main").setTouch(PrivacyRules.Tap, point, point, 8);
        // The decor view is the target, so the chain has to hit-test the point down to the view
        // under it.
        event.setTargetView(activity.getWindow().getDecorView());
        chain.process(event, EventKind.Touch);
        return event;
    }

    private ViewElement element() {
        // Describes the activity's window as the element for key and touch events; 0 and -1 are
        // passed as they stand.
        return new ViewElement(Screen.Type.Activity, activity, activity.getWindow(), activity.getWindow().getDecorView(), 0, -1);
    }

    private JSONObject lastSent() throws Exception {
        // Event data holds the UTF-8 bytes of a JSON object, and the newest event is the last one
        // added.
        return new JSONObject(new String(sent.get(sent.size() - 1).getData().getBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void touchResolvesTheTappedViewATaggedViewOrDiscardsASensitiveWebView() {
        assertSame(pay, tap(pay).getView());
        // Once an ancestor carries a tag, the chain reports that tagged layout instead of the
        // tapped button.
        inner.setTag("checkout");
        assertSame(inner, tap(pay).getView());
        int before = sent.size();
        assertSame(web, tap(web).getView());
        // The WebView's summary id is in the masked list; its tap is resolved to the WebView but
        // produces no event.
        assertEquals(before, sent.size());
    }

    @Test
    public void viewInfoHasSelectorsMaskingStateAndDialogTexts() throws Exception {
        ViewInfo info = tap(pay).getViewInfo();
        // The hierarchy is a path of id:class segments from the root down, so the button comes
        // last, right after its parent layout.
        assertTrue(info.getHierarchy(), info.getHierarchy().endsWith("/widget_frame:LinearLayout/button1:Button"));
        assertTrue(info.getParentId(), info.getParentId().endsWith("/widget_frame/button1"));
        assertEquals("Pay", info.getContent());
        assertTrue(tap(balance).getViewInfo().isMasked());
        // The hidden label matches the omitted text2:TextView entry, so its id is replaced by the
        // mask value.
        assertEquals(ViewInfoProcessor.MASK, tap(hidden).getViewInfo().getId());
        // listed as unmasked, yet a password input stays masked
        info = tap(pin).getViewInfo();
        assertTrue(info.isMasked());
        assertNull(info.getContent());
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        assertTrue("so does a numeric PIN", tap(pin).getViewInfo().isMasked());
        // Set.of ignores order but throws on a repeated element, so the name must split into
        // exactly these three parts, each once.
        assertEquals("variations are no flags", Set.of("text", "textVisiblePassword", "textNoSuggestions"),
                Set.of(ViewUtils.getInputTypeName(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS).split("\\|")));
        assertTrue(tap(terms).getViewInfo().isChecked());

        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Delete?").setMessage("This cannot be undone")
                .setPositiveButton("OK", null).show();
        ShadowLooper.idleMainLooper();
        // A dialog is reported from its decor view, with the title as the value and the message as
        // the name.
        chain.onDialog(dialog.getWindow().getDecorView());
        assertEquals("Delete?", lastSent().getString("value"));
        assertEquals("This cannot be undone", lastSent().getString("name"));
    }

    @Test
    public void descriptionsOfTouchesScreensAndKeys() throws Exception {
        tap(terms);
        JSONObject touch = lastSent();
        // The name comes from the checkbox's id name and the value from its checked state.
        assertEquals("checkbox", touch.getString("name"));
        assertEquals("ON", touch.getString("value"));
        assertEquals(EventType.userEvent, sent.get(sent.size() - 1).getType());
        tap(balance);
        assertEquals("*****", lastSent().getString("value"));
        assertEquals("text1", lastSent().getString("name"));

        // Reporting the activity sends a page view named after its class. The next tap carries
        // screenChanged true, and the tap after it carries false.
        chain.onActivity(activity);
        JSONObject screen = lastSent();
        assertEquals("Activity", screen.getString("name"));
        assertEquals(EventType.pageView, sent.get(sent.size() - 1).getType());
        tap(pay);
        assertTrue(lastSent().getBoolean("screenChanged"));
        assertEquals("Pay", lastSent().getString("name"));
        tap(pay);
        assertFalse(lastSent().getBoolean("screenChanged"));

        // A resumed fragment becomes the screen name of later key events until onFragmentPaused
        // hands the screen back to the activity named in its args.
        chain.onFragmentResumed("Cart", null);
        assertEquals("Fragment", lastSent().getString("type"));
        assertEquals("Cart", lastSent().getString("screenName"));
        chain.onKeyEvent(element(), new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Hardware Key", lastSent().getString("type"));
        assertEquals("Cart", lastSent().getString("screenName"));
        chain.onFragmentPaused("Cart", new EventArgs(Activity.class, "Cart", "Activity", null, null));
        chain.onKeyEvent(element(), new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Activity", lastSent().getString("screenName"));
    }

    @Test
    public void unmaskedInputsMaskedContainersMissedTouchesAndScrolls() throws Exception {
        // An email input whose id is listed as unmasked keeps its text visible.
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        tap(note);
        assertEquals("hello", lastSent().getString("value"));
        note.setId(android.R.id.hint);
        // After the id changes to one that is not in the unmasked list, the change is reported as
        // SetText with its value masked.
        chain.onViewChanged(note);
        assertEquals("SetText", lastSent().getString("eventType"));
        assertEquals("*****", lastSent().getString("value"));
        // putValue replaces the whole masked list. A selector matching the inner layout's path
        // masks the button inside it.
        settings.putValue("maskedViews", Set.of("FrameLayout/widget_frame:LinearLayout"));
        assertTrue("listed by selector", tap(pay).getViewInfo().isMasked());
        settings.putValue("maskedViews", Set.of("list"));
        inner.setId(android.R.id.list);
        assertTrue("listed by id", tap(pay).getViewInfo().isMasked());

        int before = sent.size();
        // A touch at -50,-50 lies outside every view, so process returns null and sends nothing.
        UserEvent nowhere = new UserEvent(EventType.Tap, "Main")
                .setTouch(PrivacyRules.Tap, new TouchPoint(-50, -50), new TouchPoint(-50, -50), 8);
        nowhere.setTargetView(activity.getWindow().getDecorView());
        assertNull(chain.process(nowhere, EventKind.Touch));
        assertEquals(before, sent.size());

        int[] xy = new int[2];
        pin.getLocationOnScreen(xy);
        // A down and an up at the same x, but 145 pixels lower and 9 later, are reported as a
        // scroll rather than a tap.
        chain.onTouchEvent(element(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xy[0] + 5, xy[1] + 5, 0));
        chain.onTouchEvent(element(), MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, xy[0] + 5, xy[1] + 150, 0));
        assertEquals("Scroll", lastSent().getString("eventType"));
    }
}
