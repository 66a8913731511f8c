package com.melrodor.sdk.deviceInfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of the active network.
 */
public class ICC_Network extends ICC_AbstractPermission {

    public static final int NETWORKTYPE_WIFI = 1;

    public ICC_Network(Context context) {
        super(context);
    }

    /**
     * NETWORKTYPE_WIFI when the active network is a connected Wi-Fi, 0 otherwise.
     */
    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORKTYPE_WIFI;
        }
        return 0;
    }
}
