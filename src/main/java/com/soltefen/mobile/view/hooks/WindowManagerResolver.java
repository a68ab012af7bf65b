/*
 * Reaches into the window manager's private mViews list by reflection, both to read it and to swap
 * it for a list that reports additions. getRoots copies the list and maps each root view to its
 * Window, its PopupWindow or itself, by reading private fields along the view's class chain.
 * Reflection failures surface as RootStackException, except for getInstance, which throws
 * IllegalStateException.
 */
package com.soltefen.mobile.view.hooks;

import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.soltefen.mobile.exceptions.RootStackException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the window roots of the process-wide window manager (android.view.WindowManagerGlobal)
 * by reflection. A root is the window of an activity or dialog, the PopupWindow of a popup, or
 * else the root view itself, in the order the windows were added.
 */
public class WindowManagerResolver {

    private static final String GLOBAL_CLASS = "android.view.WindowManagerGlobal";

    /**
     * @throws IllegalStateException when WindowManagerGlobal.getInstance() can't be called
     */
    public Object getGlobalInstance() {
        try {
            // getInstance is static, so invoke is given a null receiver.
            return Class.forName(GLOBAL_CLASS).getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("Could not obtain " + GLOBAL_CLASS + " instance", e);
        }
    }

    public Iterable<Object> getRoots(Object windowManager) throws RootStackException {
        final List<Object> roots = new ArrayList<>();
        for (View view : getViews(windowManager)) {
            // Both fields are read for every view and a missing field gives null, so a view that
            // has neither stays a root by itself.
            final Object window = readField(view, "mWindow");
            final Object popup = readField(view, "this$0");
            // A Window wins over a PopupWindow: a view whose mWindow holds a Window maps to that
            // window even if its this$0 field holds a popup.
            roots.add(window instanceof Window ? window : popup instanceof PopupWindow ? popup : view);
        }
        return roots;
    }

    /**
     * Puts a list that runs onAdded after each root view the window manager adds in place of its
     * own list of root views (mViews), keeping the views it holds; a later call replaces the
     * watcher. With a null onAdded, a plain list is put back.
     */
    @SuppressWarnings("unchecked")
    void watchViews(Object windowManager, final Runnable onAdded) throws RootStackException {
        try {
            final Field field = viewsField();
            // The subclass overrides only add, so every other list call the window manager makes
            // behaves as on a plain ArrayList.
            final ArrayList<View> views = onAdded == null ? new ArrayList<View>() : new ArrayList<View>() {
                @Override
                public boolean add(View view) {
                    // The view is stored before onAdded runs, so whatever onAdded triggers already
                    // finds the new root in the list.
                    final boolean added = super.add(view);
                    onAdded.run();
                    return added;
                }
            };
            // The current contents are copied into the new list before the swap; without this the
            // window manager would lose track of the root views already shown.
            views.addAll((List<View>) field.get(windowManager));
            field.set(windowManager, views);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            throw new RootStackException("Could not watch the window roots of WindowManagerGlobal: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<View> getViews(Object windowManager) throws RootStackException {
        try {
            // Copied so that callers walk a snapshot rather than the live list the window manager
            // keeps changing.
            return new ArrayList<>((List<View>) viewsField().get(windowManager));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            throw new RootStackException("Could not read the window roots from WindowManagerGlobal: " + e);
        }
    }

    private static Field viewsField() throws ReflectiveOperationException {
        final Field field = Class.forName(GLOBAL_CLASS).getDeclaredField("mViews");
        field.setAccessible(true);
        return field;
    }

    /**
     * The value of the named field declared by the object's class or a superclass; null when
     * there is none.
     */
    private static Object readField(Object target, String name) {
        // Walks from the runtime class up through its superclasses, so a field declared by a
        // superclass is found; the first class that declares the name wins.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Any other failure, such as refused access, ends the search with null instead of
                // trying the superclasses.
                return null;
            }
        }
        return null;
    }
}
