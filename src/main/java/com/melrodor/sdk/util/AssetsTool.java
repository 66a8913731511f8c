/*
 * Reads text assets and picks one value out of the SDK conf. getAssets2String copies an asset into
 * memory in 4 KB chunks, decodes it as UTF-8, and turns a missing asset into "" with a warning.
 * parseSiteId reads the conf's remoteUrl and scans it for a site_id pair.
 */
package com.melrodor.sdk.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsTool {

    /**
     * The asset's text, or "" when it is missing.
     */
    public static String getAssets2String(Context context, String name) {
        try (InputStream is = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read may return fewer bytes than the buffer holds, so only count bytes are written;
            // -1 marks the end of the stream.
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            ICC_Logger.warn(String.format("Asset %s not found", name));
        }
        return "";
    }

    /**
     * The site_id of the conf's remoteUrl, read from its "&"-separated key=value pairs (the last
     * one wins); "" when there is none.
     */
    public static String parseSiteId(String confText) {
        String siteId = "";
        try {
            // The whole URL is split on &. The first piece therefore still holds the address:
            // "p?site_id=4&x=1" splits into "p?site_id=4" and "x=1", and neither has key site_id.
            // By contrast, "p?a=1&site_id=4" gives "4".
            for (String pair : new JSONObject(confText).optString("remoteUrl").split("&")) {
                int index = pair.indexOf("=");
                // index > 0 skips pieces with no key, such as "=5". A key with no value gives "".
                if (index > 0 && "site_id".equals(pair.substring(0, index))) {
                    siteId = pair.substring(index + 1);
                }
            }
        } catch (JSONException e) {
            ICC_Logger.warn("ICC_SDK.conf is not JSON: " + e.getMessage());
        }
        return siteId;
    }
}
