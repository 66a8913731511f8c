package com.talveza.android_sdk_platform_icc_m;

import android.app.Activity;

import com.melrodor.sdk.ICC_Callback;
import com.melrodor.sdk.ICC_SDK;
import com.talveza.android_sdk_core.PlatformResponseCode;
import com.talveza.android_sdk_core.SDKBoardcastListener;

/**
 * Runs the SDK's OBB download for PlatformICCAbroad and reports its result to the game as status
 * 70. Also keeps the order id of the pay in progress.
 */
public class PlatformObbDownLoad {
    public String OrderId;
    private SDKBoardcastListener listener;
    private Activity activity;

    public void Init(PlatformICCAbroad platform, SDKBoardcastListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    public void StartDownLoadObb(final int obbCount) {
        Logger.info("StartDownLoadObb " + obbCount);
        // The SDK posts the licence check to a Handler of the calling thread, so it is started on
        // the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ICC_SDK.getInstance() == null) {
                    listener.receiveProcess(PlatformResponseCode.OBB_DownLoadFinish, "");
                    return;
                }
                ICC_SDK.getInstance().obbDownload(new ICC_Callback() {
                    @Override
                    public void result(String resultJSON) {
                        Logger.info("obbDownload result " + resultJSON);
                        listener.receiveProcess(PlatformResponseCode.OBB_DownLoadFinish, resultJSON);
                    }
                });
            }
        });
    }
}
