/*
 * Wraps android.util.Log with one process-wide switch: v and d calls are dropped unless
 * enableDebug(true) was called, while i, w, e and wtf always pass through. The switch is volatile,
 * so a change made on one thread applies to log calls on any other.
 */
package com.lorlator.mobile.util;

/**
 * android.util.Log with a debug switch: d and v are written only while debug is enabled.
 */
public final class Log {
    /**
     * Starts false, so debug output stays off until it is enabled.
     */
    private static volatile boolean sDebug = false;

    public static void enableDebug(boolean enable) {
        sDebug = enable;
    }

    public static void v(String tag, String msg) {
        if (sDebug) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (sDebug) android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sDebug) android.util.Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        android.util.Log.wtf(tag, msg);
    }
}
