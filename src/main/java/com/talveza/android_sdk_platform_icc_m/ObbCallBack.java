/*
 * Callback that receives a single obbname string as its result.
 */
package com.talveza.android_sdk_platform_icc_m;

public interface ObbCallBack {
    public void result(String obbname);
}
