package com.melrodor.sdk.util;

import org.json.JSONObject;

/**
 * Builds the scripts that hand data to the page as DOM events on window; the page reads the data
 * from the event's detail.
 */
public class ICC_ScriptBuilder {

    public static String dispatchEvent(String event, JSONObject data) {
        return dispatchScript(event, String.valueOf(data));
    }

    /**
     * The string is passed as a quoted script string.
     */
    public static String dispatchEvent(String event, String data) {
        return dispatchScript(event, JSONObject.quote(data));
    }

    private static String dispatchScript(String event, String detail) {
        return String.format("window.dispatchEvent(new CustomEvent(%s, {detail: %s}));", JSONObject.quote(event), detail);
    }
}
