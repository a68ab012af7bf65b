/*
 * Base for adapters that handle one class and its subclasses. supportsClass answers with
 * Class.isAssignableFrom on the first query for a class and stores the answer by class name in one
 * of two sets, so later queries are only set lookups. Dialogs, tracking and detaching are all
 * declined unless a subclass overrides them.
 */
package com.soltefen.mobile.view.util.adapter;

import android.app.Dialog;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Supports classes assignable to the target class, caching each answer by class name.
 */
public abstract class BaseViewAdapter implements ViewAdapter {

    private Class<?> targetClass;

    /**
     * Names known not to be assignable to targetClass; because marking happens only for an Unknown
     * name, a name sits in at most one of the two sets.
     */
    private Set<String> unsupportedNames = new HashSet<>();

    private Set<String> supportedNames = new HashSet<>();

    public enum SupportState {
        Supported, NotSupported, Unknown;
    }

    public BaseViewAdapter(Class<?> aClass) {
        this.targetClass = aClass;
    }

    /**
     * The cache key is the full class name, which no two classes (anonymous ones included) share.
     */
    private SupportState stateOfName(String name) {
        return supportedNames.contains(name) ? SupportState.Supported :
                unsupportedNames.contains(name) ? SupportState.NotSupported :
                        SupportState.Unknown;
    }

    private SupportState stateOfClass(Class<?> clazz) {
        return stateOfName(clazz.getName());
    }

    private void markUnsupported(Class<?> clazz) {
        String name = clazz.getName();
        if (!unsupportedNames.contains(name)) {
            unsupportedNames.add(name);
        }
    }

    private void markSupported(Class<?> clazz) {
        String name = clazz.getName();
        if (!supportedNames.contains(name)) {
            supportedNames.add(name);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public boolean supportsDialog(Dialog dlg) {
        return false;
    }

    @Override
    public boolean isTracked(View view) {
        return false;
    }

    @Override
    public boolean supportsClass(Class<?> clazz) {
        switch (stateOfClass(clazz)) {
            case Supported:
                return true;
            case NotSupported:
                return false;
            case Unknown:
                // Example: with EditText as target, an EditText subclass is cached as Supported,
                // while TextView is cached as NotSupported because it is a superclass, not a
                // subclass, of EditText.
                boolean isSupported = targetClass.isAssignableFrom(clazz);
                if (isSupported) {
                    markSupported(clazz);
                } else {
                    markUnsupported(clazz);
                }
                return isSupported;
            default:
                return false;
        }
    }

    @Override
    public boolean detach(View view) {
        return false;
    }
}
