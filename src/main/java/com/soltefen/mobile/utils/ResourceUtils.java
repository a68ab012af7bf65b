/*
 * Answers by trying to load a class by name once and caching the result in a static Boolean for
 * every later call.
 */
package com.soltefen.mobile.utils;

/**
 * Tells whether the SDK's own generated resources (its R class) are packaged with the app, so that
 * callers can skip resource lookups when they are not.
 */
public final class ResourceUtils {

    private static final String R_CLASS_NAME = "com.soltefen.mobile.R";
    private static Boolean resourcesAvailable;

    private ResourceUtils() {
    }

    public static synchronized boolean canReadResources() {
        // A null field means not probed yet; because the method is synchronized, only one thread
        // probes and the others read its cached answer.
        if (resourcesAvailable == null) {
            try {
                Class.forName(R_CLASS_NAME);
                resourcesAvailable = Boolean.TRUE;
            } catch (ClassNotFoundException | LinkageError e) {
                resourcesAvailable = Boolean.FALSE;
            }
        }
        return resourcesAvailable;
    }
}
