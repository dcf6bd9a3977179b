/*
 * Static logging front end over android.util.Log with one overload set for each level. The
 * overloads take a tag object, whose runtime class simple name becomes the tag, or a plain message
 * with the Bilisound tag, or an explicit tag. Every overload returns at once when DEBUG is false.
 * exc prints a throwable's stack trace and also reports it through MobclickAgent.
 */
package com.github.prirodor.bilisound.util;

import android.util.Log;

import com.github.prirodor.bilisound.App;
import com.umeng.analytics.MobclickAgent;

public class Logger {
    /**
     * Fixed at true, so every call logs. Setting it false also silences exc, including its error
     * reports.
     */
    private static final boolean DEBUG = true;
    private static final String DEFAULT_TAG = "Bilisound";

    /**
     * The tag is taken from the runtime class of c, so passing this from an anonymous or inner
     * class yields that class's name rather than the enclosing one.
     */
    public static <C> void w(C c, String message) {
        if (!DEBUG) return;
        w(c.getClass().getSimpleName(), message);
    }

    public static void w(String message) {
        if (!DEBUG) return;
        w(DEFAULT_TAG, message);
    }

    public static void w(String tag, String message) {
        if (!DEBUG) return;
        Log.w(tag, message);
    }

    public static <C> void i(C c, String message) {
        if (!DEBUG) return;
        i(c.getClass().getSimpleName(), message);
    }

    public static void i(String message) {
        if (!DEBUG) return;
        i(DEFAULT_TAG, message);
    }

    public static void i(String tag, String message) {
        if (!DEBUG) return;
        Log.i(tag, message);
    }

    public static <C> void d(C c, String message) {
        if (!DEBUG) return;
        d(c.getClass().getSimpleName(), message);
    }

    public static void d(String message) {
        if (!DEBUG) return;
        d(DEFAULT_TAG, message);
    }

    public static void d(String tag, String message) {
        if (!DEBUG) return;
        Log.d(tag, message);
    }

    public static <C> void e(C c, String message) {
        if (!DEBUG) return;
        e(c.getClass().getSimpleName(), message);
    }

    public static void e(String message) {
        if (!DEBUG) return;
        e(DEFAULT_TAG, message);
    }

    public static void e(String tag, String message) {
        if (!DEBUG) return;
        Log.e(tag, message);
    }

    public static <C> void v(C c, String message) {
        if (!DEBUG) return;
        v(c.getClass().getSimpleName(), message);
    }

    public static void v(String message) {
        if (!DEBUG) return;
        v(DEFAULT_TAG, message);
    }

    public static void v(String tag, String message) {
        if (!DEBUG) return;
        Log.v(tag, message);
    }

    /**
     * Reports the error using the application instance as context, so it must not be called before
     * App has been created.
     */
    public static void exc(Throwable throwable) {
        if (!DEBUG) return;
        throwable.printStackTrace();
        MobclickAgent.reportError(App.getInstance(), throwable);
    }
}
