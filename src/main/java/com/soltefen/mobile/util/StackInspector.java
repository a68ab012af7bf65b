package com.soltefen.mobile.util;

/**
 * Inspects the current thread's stack.
 */
public final class StackInspector {

    private StackInspector() {
    }

    /**
     * @return how many frames of the current thread's stack belong to the class of that name
     */
    public static int countFrames(String className) {
        int count = 0;
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().equals(className)) {
                count++;
            }
        }
        return count;
    }
}
