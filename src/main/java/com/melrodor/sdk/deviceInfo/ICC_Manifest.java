/*
 * Reads one meta-data entry from the app's own manifest and returns it as a string, or "" when
 * nothing usable is found.
 */
package com.melrodor.sdk.deviceInfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

public class ICC_Manifest {

    /**
     * A non-empty string value wins. Otherwise the int value is used unless it is 0, since getInt
     * also returns 0 for an absent key; e.g. 42 gives "42". Any exception, such as a null metaData
     * bundle, gives "".
     */
    public static String getStringMetaData(Context context, String key) {
        String m = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            String value = bundle.getString(key);

            if (TextUtils.isEmpty(value)) {
                // Fall back to an integer value when no string is stored
                int intValue = bundle.getInt(key);
                String r = intValue + "";
                if (!r.equals("0")) {
                    m = r;
                }
            } else {
                m = value;
            }
        } catch (Exception e) {
        }
        return m;
    }
}
