/*
 * Overrides the player's phone-call listener setup so that it is skipped from Android 12 (API 31)
 * upward and kept on earlier versions.
 */
package com.talnovan.silkroadonline;

import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNew extends UnityPlayer{
    public UnityPlayerNew(Context context) {
        super(context);
    }
    @Override
    protected void addPhoneCallListener() {
        //Android 12及以上不添加通话事件监听
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }

        super.addPhoneCallListener();
    }
}
