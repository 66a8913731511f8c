/*
 * Receives a payment response from the WX API and forwards its error code and message to the web
 * layer as a JavaScript event, then closes itself. appId and eventName are static and are read in
 * onCreate and onResp, so they must be registered before the activity starts.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.ICC_ScriptBuilder;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    protected static String appId;

    protected static String eventName;

    protected IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent routes a payment response in the launch intent to onResp.
        api = WXAPIFactory.createWXAPI(this, appId);
        api.handleIntent(getIntent(), this);
    }

    public static void registerAppId(String registerAppId){
        appId = registerAppId;
    }

    public static void registerEventName(String registerEventName){
        eventName = registerEventName;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest intent.
        setIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        ICC_Logger.info("WXPayEntryActivity.onResp(BaseResp)");

        JSONObject jsonObject = new JSONObject();
        try {
            // Values are passed through unchanged; the event is still dispatched if building the
            // JSON failed.
            jsonObject.put("errCode",resp.errCode);
            jsonObject.put("errStr",resp.errStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ICC_SDK_T.getInstance().evalJavascript(ICC_ScriptBuilder.dispatchEvent(eventName,jsonObject));
        // Closes the activity once the result has been forwarded.
        finish();
    }

}
