/*
 * Keeps the latest battery charge from battery broadcasts in a public field that other code reads.
 */
package com.talnovan.silkroadonline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {
    /**
     * Charge in percent, from ACTION_BATTERY_CHANGED's level and scale.
     */
    public int battery = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division: level 37 on scale 50 gives 74. A scale of zero or below gives 0 rather
        // than dividing by zero.
        battery = scale > 0 ? level * 100 / scale : 0;
    }
}
