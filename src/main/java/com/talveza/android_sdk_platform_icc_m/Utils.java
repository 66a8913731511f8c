package com.talveza.android_sdk_platform_icc_m;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * The text as a JSONObject, or an empty one when it is not JSON.
     */
    public static JSONObject ParseJson(String json) {
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                Logger.info("ParseJson not JSON: " + json);
            }
        }
        return new JSONObject();
    }
}
