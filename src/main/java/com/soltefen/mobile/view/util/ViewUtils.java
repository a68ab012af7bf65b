package com.soltefen.mobile.view.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soltefen.mobile.util.Filter;
import com.soltefen.mobile.util.ListViewTypes;
import com.soltefen.mobile.utils.LocaleUtils;
import com.soltefen.mobile.util.ReflectionHelper;
import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility methods for inspecting views and traversing view hierarchies.
 */
@SuppressWarnings("unused")
public class ViewUtils {

    /**
     * Keys are exact inputType values. getInputTypeName tries an exact key first and only then
     * splits the value into the flags it contains.
     */
    public static Map<Integer, String> INPUT_TYPE_NAMES = new HashMap<>();

    static {
        INPUT_TYPE_NAMES.put(InputType.TYPE_NULL, "none");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT, "text");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "textUri");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "textEmailAddress");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT, "textEmailSubject");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE, "textShortMessage");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE, "textLongMessage");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, "textPersonName");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, "textPostalAddress");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "textPassword");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, "textVisiblePassword");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT, "textWebEditText");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER, "textFilter");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PHONETIC, "textPhonetic");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, "textWebEmailAddress");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, "textWebPassword");


        // Number, phone and datetime keys carry their class bits, so a mask can only match inputs
        // of the same class.
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_NUMBER, "number");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "numberPassword");

        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_PHONE, "phone");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_DATETIME, "datetime");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, "date");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME, "time");

        // Flag keys include TYPE_CLASS_TEXT. A text input carrying several flags matches "text"
        // plus each flag key during decomposition.
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "textCapCharacters");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "textCapWords");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "textCapSentences");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, "textAutoCorrect");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, "textAutoComplete");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "textMultiLine");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE, "textImeMultiLine");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "textNoSuggestions");

        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, "numberSigned");
        INPUT_TYPE_NAMES.put(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "numberDecimal");
    }

    private static final String EMPTY = "";

    private static final Logger LOG = LogFactory.getLogger(ViewUtils.class);

    /**
     * Get the id resource with the given name from the context's package.
     *
     * @param context runtime context.This context should not be null.
     * @param name    name of the id searched
     * @return the id if found, -1 otherwise.
     */
    public static int getIdResource(Context context, String name) {
        // Returns -1 when the name is not an id in the context's own package.
        return getResourceId(context, "id", name);
    }

    /**
     * Gets the resource id of a resource by its type and name.
     *
     * @param context runtime context, must not be null.
     * @param type    resource type.
     * @param name    resource name.
     * @return the resource id if found, -1 otherwise.
     */
    public static int getResourceId(Context context, String type, String name) {
        // Explicit check so a missing context fails here with a clear message.
        if (context == null) {
            throw new NullPointerException("Context must be non null");
        }
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        // getIdentifier returns 0 for an unknown name; that is mapped to -1 here.
        if (id > 0) {
            return id;
        }
        return -1;
    }

    /**
     * Counts the siblings preceding the given view that have the same class.
     *
     * @param view   A view to be checked
     * @param parent the view's parent
     * @return the index of the view among siblings of its class
     */
    public static int getSameTypeIndex(View view, ViewGroup parent) {
        // Only exact class matches are counted, so subclasses of the view's class do not count.
        // Children [A, B, A, view:A] give 2. If the view is not a child, every child of its class
        // is counted.
        int index = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.equals(view)) {
                break;
            }
            if (child.getClass().equals(view.getClass())) {
                index++;
            }
        }
        return index;
    }

    /**
     * Tries to calculate an index of a given view with respect to similar classes
     *
     * @param view A view to be checked
     * @return A more "robust" index value, or -1 if the parent is not a ViewGroup
     */
    @SuppressWarnings("unused")
    public static int getSameTypeIndex(View view, ViewParent parent) {
        if (parent instanceof ViewGroup){
            return getSameTypeIndex(view, (ViewGroup) parent);
        } else {
            // Also returned for a null parent.
            return -1;
        }
    }


    /**
     * @param text An array of characters to be hashed. Ignoring case.
     * @return A hash of the characters, ignoring the case of each
     * character.
     */
    public static int hashIgnoreCase(char[] text) {
        // Same 31-multiplier scheme as String.hashCode, applied to each lowercased char. "AbC" and
        // "abc" hash equal, and an empty array gives 0.
        int hash = 0;
        for (int i = 0; i < text.length; i++) {
            hash = 31 * hash + Character.toLowerCase(text[i]);
        }
        return hash;
    }

    /**
     *
     * @param bounds rectangle to take the point from.
     * @return top left of the rectangle.
     */
    @SuppressWarnings("unused")
    public static Point topLeft(Rect bounds) {
        return (bounds != null) ?
            new Point(bounds.left, bounds.top)
            : null;
    }


    /**
     * gets a visible rect of a given View.
     * @param view may be null, in which case an empty rect is returned
     * @return a visibile {@link Rect}.
     */
    @SuppressWarnings("unused")
    public static Rect getVisibleBounds(View view, boolean fillIfHidden) {
        if(view != null) {
            Rect rect = new Rect();
            // getGlobalVisibleRect returns false when nothing of the view is visible. With
            // fillIfHidden the view's full on-screen box replaces the result. Otherwise the rect
            // is returned as that call left it.
            if (!view.getGlobalVisibleRect(rect) && fillIfHidden) {
                fillScreenBounds(view, rect);
            }
            return rect;
        }
        return new Rect();
    }

    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    public static View findAncestor(View view, int amountOfSteps, Filter<View> filter) {
        for (int i = 0; i < amountOfSteps; i++) {
            if ((view == null) || filter.accept(view)) {
                break;
            }
            view = getParentViewGroup(view);
        }
        // Covers the ancestor reached after the last step, which the loop did not test.
        if (view != null) {
            if (filter.accept(view)) {
                return view;
            }
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public static View getRootView(Window window) {
        if (window == null) {
            return null;
        }
        View view = window.getDecorView();
        return (view != null) ? view.getRootView() : null;
    }

    private static String inputTypeToString(int inputType) {
        // TYPE_NULL is 0, and (x & 0) == 0 holds for every x. It is therefore excluded from the
        // loop and handled only as an exact value.
        if (inputType == InputType.TYPE_NULL) {
            return "none";
        }
        // Built from HashMap iteration, so the order of the joined names is unspecified. 0x24001
        // (text, cap sentences, multi line) yields "text", "textCapSentences" and "textMultiLine"
        // joined by '|'. Class and variation are enumerated values: a key's class must equal the
        // input's, and so must its variation when it has one; only the flags are bits.
        final StringBuilder builder = new StringBuilder();
        for (Integer mask : INPUT_TYPE_NAMES.keySet()) {
            if ((inputType & mask) == mask && mask != InputType.TYPE_NULL
                    && (inputType & InputType.TYPE_MASK_CLASS) == (mask & InputType.TYPE_MASK_CLASS)
                    && ((mask & InputType.TYPE_MASK_VARIATION) == 0
                        || (inputType & InputType.TYPE_MASK_VARIATION) == (mask & InputType.TYPE_MASK_VARIATION))) {
                builder.append(INPUT_TYPE_NAMES.get(mask)).append('|');
            }
        }
        if (builder.length() == 0) {
            // Null when no key matches; getInputTypeName turns this into "notFound".
            return null;
        }
        // Drops the trailing '|'.
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    public static String toStringOrNull(CharSequence text) {
        return (text != null) ? text.toString() : null;
    }

    /**
     * Accepts any object; anything that is not a TextView gives null.
     */
    public static String getTextOf(Object view) {
        CharSequence text = (view instanceof TextView) ? ((TextView) view).getText() : null;
        return (text != null) ? text.toString() : null;
    }

    /**
     * Ignores clipping, visibility and alpha: on-screen position plus full size. Location (10,20)
     * with size 100x50 gives (10,20,110,70). Null arguments leave the rect untouched.
     */
    private static void fillScreenBounds(View view, Rect bounds) {
        if ((view != null) && (bounds != null)) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);

            int viewHeight = view.getHeight();
            int viewWidth = view.getWidth();

            int left = location[0];
            int top = location[1];

            int right = left + viewWidth;
            int bottom = top + viewHeight;
            bounds.set(left, top, right, bottom);
        }
    }

    private static boolean isAppClass(Object view) {
        String className = view.getClass().getName();
        // "android." anywhere in the fully qualified name marks a class as non-app, not only as a
        // prefix.
        return !className.contains("android.");
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isCustomDialog(Dialog dialog) {
        // Unlike isAppClass, only names starting with "android." count as platform dialogs.
        return !dialog.getClass().getName().startsWith("android.");
    }

    /**
     * Uses reflective calls.
     * @param view the view to inspect
     * @return true if the view has a click listener, false if not or on reflection failure
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean hasClickListenerReflective(View view) {
        // Reads View's private listener fields by reflection. Any failure, including renamed
        // fields, yields false.
        try {
            Object listenerInfo = ReflectionHelper.getInstance().getFieldValue(view,"android.view.View","mListenerInfo");
            Object clickListener = ReflectionHelper.getInstance().getFieldValue(listenerInfo, "android.view.View$ListenerInfo",
                    "mOnClickListener");
            return clickListener != null;
        } catch (Throwable t) {
            LOG.log('e',"Reflection error when trying to find hasOnClickListeners", t);
            return false;
        }
    }

    /**
     * Tests if a given ViewGroup is a list based on few heuristics.
     * Alternatively: checks if it's an instance of a view, known to be presented as a list.
     * @param container A view to be checked
     * @return True if this view is supposed to represent a list of
     * elements.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isListContainer(ViewGroup container) {
        boolean isListView = container instanceof AdapterView;
        Object listClass = ReflectionHelper.resolve(ListViewTypes.class, new Object[]{0});
        // A resolved value that is not a Class counts as not a list.
        boolean isSupportedListView = listClass instanceof Class ? ((Class<?>) listClass).isInstance(container) : false;
        // Matched by class name, so this works without that class on the classpath.
        boolean isRecyclerView = ReflectionHelper.getInstance().isInstanceOf("android.support.v7.widget.RecyclerView", container);
        return isListView || isSupportedListView || isRecyclerView;
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isListContainer(ViewParent view) {
        // Null and non-ViewGroup parents are never list containers.
        if (view instanceof ViewGroup) {
            return isListContainer((ViewGroup) view);
        }
        return false;
    }

    /**
     *
     * @param view A view to be calculated.
     * @return A rectangle of visible part of a view,
     * or an empty rectangle.
     */
    @SuppressWarnings("unused")
    public static Rect getBoundsOnScreen(View view) {
        if(view != null) {
            Rect rect = new Rect();
            // Same as getVisibleBounds(view, true).
            if (!view.getGlobalVisibleRect(rect)) {
                fillScreenBounds(view, rect);
            }
            return rect;
        }
        return new Rect();
    }

    @SuppressWarnings("WeakerAccess")
    public static String getInputTypeName(int inputType) {
        // The exact match comes first, so a combined key like "textPassword" wins over
        // decomposition.
        String name = INPUT_TYPE_NAMES.get(inputType);
        name = (name != null) ? name : inputTypeToString(inputType);
        return (name != null) ? name : "notFound";
    }


    @SuppressWarnings("unused")
    public static String rectToString(Rect r) {
        // r must not be null.
        return r.flattenToString();
    }

    public static boolean isViewGroup(Object view) {
        return view instanceof ViewGroup;
    }

    public static ViewGroup getParentViewGroup(View view) {
        // Null for a null view, or when the parent is not a ViewGroup, as for a window's root
        // view.
        return view != null && isViewGroup(view.getParent()) ?
                (ViewGroup) view.getParent() : null;
    }

    /**
     * Gets the view name.
     *
     * @param view the view, must not be null
     * @return the resource entry name, or the simple class name if there is none
     * @see #getResourceEntryName(View)
     */
    public static String getViewName(View view) {
        String name = getResourceEntryName(view);
        // The simple class name is used when the view has no id or the id does not resolve. That
        // name is empty for anonymous classes.
        return TextUtils.isEmpty(name) ? view.getClass().getSimpleName() : name;
    }

    public static View getTopAncestor(View view) {
        // For a null input this returns null; otherwise it returns the topmost view reachable
        // through ViewGroup parents.
        View ancestor = view;
        while (view != null) {
            ancestor = view;
            view = getParentViewGroup(view);
        }
        return ancestor;
    }

    /**
     *
     * @param view to calculate from.
     * @return center point of the given view.
     */
    @SuppressWarnings("WeakerAccess")
    public static Point getCenterPoint(View view) {
        Point point = null;
        if (view != null) {
            int[] buffer = new int[2];
            view.getLocationOnScreen(buffer);
            // Integer division truncates: location (10,20) with size 101x50 gives (60,45).
            int x = buffer[0] + view.getWidth() / 2;
            int y = buffer[1] + view.getHeight() / 2;
            point = new Point(x, y);
        }
        return point;
    }

    /**
     * @param view may be null.
     * @return the view's top-left corner on screen, or null for a null view.
     */
    public static Point getLocationOnScreen(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Please notice that this call creates a new object - String.
     * May affect performance if called on event main handling of touches.
     * @param view should be not null.
     * @return simple resource id name of the given view.
     * @see #getViewName(View)
     */
    public static String getResourceEntryName(View view) {
        // view must not be null. NO_ID views skip the resource lookup entirely.
        if (view.getId() != View.NO_ID && view.getContext() != null) {
            try {
                String resourceName = view.getContext().getResources().getResourceName(view.getId());
                // Resource names have the form "package:type/entry", e.g. "com.app:id/login" gives
                // "login". Any other shape gives null.
                String[] resNameFragments = resourceName.split("/");
                return (resNameFragments.length == 2) ?
                        resNameFragments[1] :
                        null;
            } catch (Resources.NotFoundException ignored) {
            }
        }
        // Reached as well when the id has no resource entry, as for ids assigned in code.
        return null;
    }


    /**
     * check if a view is visible up to root parent.
     *
     * @param view the view to check
     * @return false if the view or an ancestor is fully transparent or the view is detached
     */
    private static boolean isVisibleUpToRoot(View view) {
        // An alpha of 0 on the view or any ancestor hides it. A null parent means detached. A
        // non-View parent means the window root was reached, which counts as visible.
        while (view != null) {
            if (view.getAlpha() == 0) {
                return false;
            }
            Object parent = view.getParent();
            if (parent == null) {
                return false;
            } else if (!(parent instanceof View)) {
                return true;
            } else {
                view = (View) parent;
            }
        }
        return false;
    }


    @SuppressWarnings("unused")
    public static Rect getScreenRect(View view) {
        // Full bounds regardless of visibility; an empty rect for null.
        Rect rect = new Rect();
        if (view != null) {
            fillScreenBounds(view, rect);
        }
        return rect;
    }

    public static boolean hasClickListener(View view) {
        return view.hasOnClickListeners();
    }

    public static boolean isInteractive(View view) {
        // view must not be null. Any visible child of a list container counts as interactive,
        // whatever its own type.
        ViewParent parent = view.getParent();
        ViewGroup parentView = parent instanceof ViewGroup ?
                (ViewGroup) parent : null;
        boolean isWebView = view instanceof WebView;
        boolean isEditText = view instanceof EditText;
        boolean isProgressBar = view instanceof ProgressBar;
        boolean hasClickListener = hasClickListener(view);
        boolean isListItem = isListContainer(parentView);

        // Only the view's own visibility flag is checked here, not its ancestors'.
        return view.getVisibility() == View.VISIBLE &&
                (hasClickListener || isListItem || isEditText || isProgressBar || isWebView);
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isAppView(View view) {
        return isAppClass(view);
    }

    public static boolean isTextLike(View view) {
        return view instanceof TextView || view instanceof ImageView || view instanceof Checkable;
    }


    @SuppressWarnings("unused")
    public static boolean isDisplayed(View view) {
        // isShown covers ancestor visibility flags. isVisibleUpToRoot adds alpha and attachment.
        return view != null &&
                view.getVisibility() == View.VISIBLE &&
                view.isShown() &&
                isVisibleUpToRoot(view);
    }

    public static View getParentView(View view) {
        ViewParent parentView = view.getParent();
        return (parentView instanceof View) ? (View) parentView : null;
    }

    public static String getEmptyText(View view) {
        // Ignores the view and always returns the empty string.
        return EMPTY;
    }

    public static String describe(View view) {
        if (view == null) {
            return "NULL";
        }
        String text = (view instanceof TextView) ? getTextOf(view) : null;
        // The ID part prints "null" when the view has no resolvable id.
        return String.format(LocaleUtils.getLocale(), "[Class %s; ID %s; text %s; hashId %d; contentDesc %s]",
                             view.getClass().getSimpleName(),
                             getResourceEntryName(view),
                             (text != null) && !text.isEmpty() ? text : "",
                             view.hashCode(),
                             view.getContentDescription());
    }

}
