package com.melrodor.sdk;

import com.melrodor.sdk.util.UdpThread;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the result of a page call over UdpThread before handing it on. act is the UdpThread bit
 * of the call: 2 login, 4 pay, 8 center, 16 logout, 32 exit.
 */
public class ICC_CallbackHelpers implements ICC_Callback {

    private int act;
    private ICC_Callback callback;

    public ICC_CallbackHelpers(int act, ICC_Callback callback) {
        this.act = act;
        this.callback = callback;
    }

    @Override
    public void result(String resultJSON) {
        int sdkResult;
        try {
            sdkResult = new JSONObject(resultJSON).optInt("sdk_result", -3108);
        } catch (JSONException e) {
            sdkResult = -3108;
        }
        // The login answer carries acct_game_user_id, which becomes the "u" of this and later
        // reports.
        if (act == 2) {
            UdpThread.getInstance().setToken(resultJSON);
        }
        UdpThread.getInstance().send(act, sdkResult);
        callback.result(resultJSON);
    }
}
