/*
 * Keeps the current Wi-Fi signal level in a public field, which UnityPlayerActivity reads through
 * GetWifiState.
 */
package com.talnovan.silkroadonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiReceiver extends BroadcastReceiver{
    public int state =0;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reset on every broadcast, so the level reads 0 when there is no BSSID or the lookup
        // throws.
        state = 0;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        try {
            String bssid = info.getBSSID();
            if (bssid != null) {
            // 获取wifi的信号强度
            int  strength = info.getRssi();
            // wifi的分层
            state = WifiManager.calculateSignalLevel(strength, 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
