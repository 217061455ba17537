/*
 * Level-gated wrappers around android.util.Log: a message prints only if LOG_LEVEL is at least
 * that method's level.
 */
package com.quaviza.utils;

import android.util.Log;

/**
 * Log工具类
 *
 */
public class Logger {
    public static final int ERROR = 1;
    public static final int WARN = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int VERBOS = 5;

    /**
     * At 0 no level (1 to 5) passes, so every method here stays silent; 5 would enable all of
     * them.
     */
    public static final int LOG_LEVEL = 0;

    public static void e(String tag, String msg) {
        if (LOG_LEVEL >= ERROR) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (LOG_LEVEL >= WARN) {
            Log.w(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_LEVEL >= INFO) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_LEVEL >= DEBUG) {
            Log.d(tag, msg);
        }

    }

    public static void v(String tag, String msg) {
        if (LOG_LEVEL >= VERBOS) {
            Log.v(tag, msg);
        }
    }
}
