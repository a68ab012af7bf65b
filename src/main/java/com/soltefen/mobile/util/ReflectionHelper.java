/*
 * Reaches into classes that may not be on the app's classpath without linking to them: fields and
 * instance checks work by class name, and resolve maps a marker interface to the first loadable
 * class among its listed names. Failures to find a class end in false or null, except in
 * getFieldValue, which lets reflection errors reach the caller.
 */
package com.soltefen.mobile.util;

import java.lang.reflect.Field;

/**
 * Reflection over classes that may be absent from the app: fields read by declaring class name,
 * instance checks by class name, and marker types resolved to the first class they name that loads.
 */
public class ReflectionHelper {

    private static final ReflectionHelper INSTANCE = new ReflectionHelper();

    public static ReflectionHelper getInstance() {
        return INSTANCE;
    }

    public Object getFieldValue(Object target, String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        // Needed for private or protected fields; the field is looked up on the named class
        // itself, so an inherited field needs the name of the class that declares it.
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * False when the class can't be loaded or the object is null.
     */
    public boolean isInstanceOf(String className, Object object) {
        if (object == null) {
            return false;
        }
        try {
            // Loads without initializing, through the object's own class loader, so the check runs
            // no static setup and sees the classes that loader can reach.
            return Class.forName(className, false, object.getClass().getClassLoader()).isInstance(object);
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static Object resolve(Class<?> marker) {
        return resolve(marker, new Object[0]);
    }

    /**
     * A marker type holds its candidates in a static String[] CLASS_NAMES. An Integer first
     * argument starts the search at that index. Returns the first candidate class that loads, or
     * null.
     */
    public static Object resolve(Class<?> marker, Object[] args) {
        try {
            // getField finds only public fields, which interface constants such as
            // ListViewTypes.CLASS_NAMES always are.
            String[] names = (String[]) marker.getField("CLASS_NAMES").get(null);
            // Example: for ListViewTypes, args {1} skips the androidx name and tries only the
            // support-library one; a start of 2 or more tries nothing and gives null.
            int start = args.length > 0 && args[0] instanceof Integer ? (Integer) args[0] : 0;
            for (int i = start; i < names.length; i++) {
                try {
                    return Class.forName(names[i]);
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // try the next candidate
                }
            }
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            // not a marker type
        }
        return null;
    }
}
