/*
 * Log helper over android.util.Log; calls without a tag log under TAG.
 */
package com.taltevel.helper.utils;

import android.util.Log;

/**
 * Only i and d have overloads that take a tag; e and w log under TAG every time.
 */
public class Logger {
    /**
     * Filtering on this tag catches every call made without a tag, but misses messages logged with
     * an explicit tag.
     */
    public static final String TAG = "TALTEVEL";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
