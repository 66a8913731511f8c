/*
 * Writes non-empty messages to the Android info log under tag Unity.
 */
package com.talveza.android_sdk_log;

import android.util.Log;

public class LogHelper {
    public  static void Log(String info){
        if(info.isEmpty()){
            return ;
        }
        Log.i("Unity",info);

    }
}
