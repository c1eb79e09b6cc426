/*
 * Thin static wrappers over android.util.Log. Every method writes under the fixed tag except
 * logWithTag, which takes its own tag.
 */
package com.test.callpolice.utils;

import android.util.Log;

/**
 * Log output under one tag.
 */
public class Logger {
    private static final String TAG = "CallPolice";

    public static void log(String msg) {
        // String.valueOf turns a null msg into the text "null" instead of passing null to Log.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logWithTag(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    /**
     * Logs msg only when enabled is true.
     */
    public static void logWithFlag(String msg, boolean enabled) {
        if (enabled) {
            log(msg);
        }
    }
}
