/*
 * Sends messages to the Android info log under tag unity.
 */
package com.talveza.android_sdk_platform_icc_m;

import android.util.Log;

public class Logger {
    private static String TAG = "unity";
    public static void info(String contents) {
        if (contents == null) {
            contents = "";
        }

        Log.i(TAG, contents);
    }

    /**
     * Applies String.format only when at least one argument is given, so a message with no
     * arguments is logged verbatim even if it contains %.
     */
    public static void info(String formatString, String...param) {
        String msg = formatString;
        if (param.length > 0) {
            msg = String.format(formatString, (Object[]) param);
        }

        Log.i(TAG, msg);
    }


}
