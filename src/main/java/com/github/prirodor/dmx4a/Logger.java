/*
 * Thin wrapper over android.util.Log with three overloads per level. The tag is an object's simple
 * class name, the fixed default, or one given explicitly, and each overload ends in the matching
 * Log call.
 */
package com.github.prirodor.dmx4a;

import android.util.Log;

public class Logger {
    private static final String DEFAULT_TAG = "DEMUX4A";
    private static final boolean DEBUG = true;

    /**
     * With two String arguments, Java picks the (String, String) overload as more specific, so a
     * leading string is always treated as the tag.
     */
    protected static <C> void w(C c, String msg) {
        w(c.getClass().getSimpleName(), msg);
    }

    protected static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    protected static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    protected static <C> void i(C c, String msg) {
        i(c.getClass().getSimpleName(), msg);
    }

    protected static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    protected static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    protected static <C> void d(C c, String msg) {
        d(c.getClass().getSimpleName(), msg);
    }

    protected static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    protected static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    protected static <C> void e(C c, String msg) {
        e(c.getClass().getSimpleName(), msg);
    }

    protected static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    protected static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    protected static <C> void v(C c, String msg) {
        v(c.getClass().getSimpleName(), msg);
    }

    protected static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    protected static void v(String tag, String msg) {
        Log.v(tag, msg);
    }


    /**
     * Bypasses Log and tags, sending the trace to standard error.
     */
    protected static void exc(Throwable tr) {
        tr.printStackTrace();
    }
}
