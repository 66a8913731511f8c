package com.melrodor.sdk.util.download.entities;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package, so the SDK needs no R of its own.
 */
public class ResUtils {

    public static int getStyle(String name, Context context) {
        return getIdentifier(name, "style", context);
    }

    public static int getLayout(String name, Context context) {
        return getIdentifier(name, "layout", context);
    }

    public static int getId(String name, Context context) {
        return getIdentifier(name, "id", context);
    }

    private static int getIdentifier(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
