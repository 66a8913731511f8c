/*
 * Thin wrappers over android.util.Log. Every SDK message is written at its level under the single
 * tag MELRODOR, so one filter shows them all.
 */
package com.melrodor.sdk.util;

import android.util.Log;

public class ICC_Logger {

    private static final String TAG = "MELRODOR";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
