/*
 * The app's log.
 */
package com.example.baselib.utils;

import android.util.Log;

/**
 * Every level uses the same tag, DDLog, so a single logcat filter shows all of the app's messages.
 */
public class DDLog {
    private static final String TAG = "DDLog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
