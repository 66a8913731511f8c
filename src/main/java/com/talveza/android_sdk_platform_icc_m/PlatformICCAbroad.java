/*
 * Adapts ICC_SDK to the AbstractPlatform interface. Activity lifecycle events are forwarded to the
 * SDK singleton, and login, logout, exit, pay, price and SKU requests are passed to it with
 * callbacks. Results arrive as JSON; successful ones reach the game through the
 * SDKBoardcastListener with a PlatformResponseCode, and the rest are logged. Every SDK call here
 * is skipped when ICC_SDK.getInstance() returns null. setBoardcast must run before obbDownload or
 * onPay, because it creates the PlatformObbDownLoad helper those two use.
 */
package com.talveza.android_sdk_platform_icc_m;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melrodor.sdk.ICC_Callback;
import com.melrodor.sdk.ICC_SDK;
import com.melrodor.sdk.PriceProperty;
import com.talveza.android_sdk_base.AbstractPlatform;
import com.talveza.android_sdk_core.Platform;
import com.talveza.android_sdk_core.PlatformResponseCode;
import com.talveza.android_sdk_core.SDKBoardcastListener;
import com.talveza.android_sdk_log.LogCollector;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformICCAbroad extends AbstractPlatform  {
    /**
     * Null until setBoardcast runs; onPay also stores the current order id on it.
     */
    PlatformObbDownLoad helper;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setActivity(Activity activity){
        super.setActivity(activity);
    }

    @Override
    public void setBoardcast(SDKBoardcastListener listener){
        super.setBoardcast(listener);
        // Each call builds a new helper and initializes it with this platform, the listener, and
        // whatever _activtiy holds at this point.
        helper = new PlatformObbDownLoad();
        helper.Init(this,listener,_activtiy);
    }

    @Override
    public void onDestroy(){
        // The SDK is destroyed first, and only then the base class.
        if(ICC_SDK.getInstance() != null){
            ICC_SDK.getInstance().destroy();
        }
        super.onDestroy();
    }
    @Override
    public void obbDownload(int obbCount){
        // Requires setBoardcast to have run first, since helper is null before that.
        helper.StartDownLoadObb(obbCount);
    }

    public PlatformICCAbroad() {

    }
    @Override
    public void onStart() {
        // Calls the base class first and then the SDK. onRestart, onNewIntent and onActivityResult
        // use the same order, while onResume, onPause and onStop notify the SDK before the base
        // class.
        super.onStart();
        if(ICC_SDK.getInstance()!=null){
            ICC_SDK.getInstance().onStart();
        }

    }

    @Override
    public void onRestart() {
        super.onRestart();
        if(ICC_SDK.getInstance()!=null){
            ICC_SDK.getInstance().onRestart();
        }

    }

    @Override
    public void onResume() {
        if(ICC_SDK.getInstance()!=null){
            ICC_SDK.getInstance().onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if(ICC_SDK.getInstance()!=null){
            ICC_SDK.getInstance().onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if(ICC_SDK.getInstance()!=null){
            ICC_SDK.getInstance().onStop();
        }
        super.onStop();
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(ICC_SDK.getInstance()!=null){
            ICC_SDK.getInstance().onNewIntent(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(ICC_SDK.getInstance()!=null){
            ICC_SDK.getInstance().onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public  void exitGame(){
        if(ICC_SDK.getInstance()!=null){
            // A 0 exit result reaches the game as Exit_OK with the page's message; others are only logged.
            ICC_SDK.getInstance().exit(new ICC_Callback() {
                @Override
                public void result(String resultJSON) {
                    Logger.info("SDK exit resultJSON" + resultJSON);
                    handOn(resultJSON, PlatformResponseCode.Exit_OK);
                }
            });
        }
    }
    @Override
    public void onLogin(){
        LogCollector.logInfo("PlatformICCAbroad","onLogin start");
        if(ICC_SDK.getInstance()!=null){
            // A 0 login result reaches the game as Login_OK with the page's message; others are only logged.
            ICC_SDK.getInstance().login(new ICC_Callback() {
                @Override
                public void result(String resultJSON) {
                    LogCollector.logInfo("PlatformICCAbroad","onLogin result");
                    handOn(resultJSON, PlatformResponseCode.Login_OK);


                }
            });
        }

    }
    @Override
    public void onLogout(){
        Logger.info("onLogout");
        if(ICC_SDK.getInstance()!=null){
            // A 0 logout result reaches the game as Logout_OK with its sdk_message; other results
            // are only logged.
            ICC_SDK.getInstance().logout(new ICC_Callback() {
              @Override
              public void result(String resultJSON) {
                    Logger.info("SDK Logout resultJSON" + resultJSON);
                    handOn(resultJSON, PlatformResponseCode.Logout_OK);

                }
            });
        }

    }

    // Hands a 0 sdk_result on to the game as code with its sdk_message; a missing or unreadable
    // sdk_result counts as -3108 and, like any other failure, is only logged.
    private void handOn(String resultJSON, int code){
        JSONObject object = Utils.ParseJson(resultJSON);
        if(object.optInt("sdk_result", -3108) == 0){
            _listener.receiveProcess(code, object.optString("sdk_message"));
        }
    }

    @Override
    public void onPay(String tokens){
        try{
            // tokens must be a JSON object with string TradeInfo and OrderId. If either is
            // missing, getString throws, the catch logs it and no payment starts. productId may be
            // absent, in which case it becomes an empty string.
            JSONObject object = new JSONObject(tokens);
            String tradeInfo= object.getString("TradeInfo"); //获取token
            String productId= object.optString("productId");  //获取商品id手游自定义SKU
            // The order id is stored on the helper before the SDK check, so it is set even when
            // the SDK instance is null.
            helper.OrderId = object.getString("OrderId");
            Log.i("Unity","OrderId"+helper.OrderId);

            if(ICC_SDK.getInstance()!=null){
                // The outcome arrives later in ICCPayCallBack, which reports a successful payment
                // with this product's price details.
                ICC_SDK.getInstance().pay(tradeInfo, new ICCPayCallBack(productId,_listener));
            }
        }
        catch (Exception ex){
            Log.i("onPay 组织token ：",ex.getMessage());

        }
    }
    @Override
    public String getPriceProperty(String productId){
        String priceCurrencyCode = "";
        String priceAmount = "";
        String error = "";
        // When the SDK instance is null, all three fields stay empty, error included, so the
        // caller gets no failure message.
        if(ICC_SDK.getInstance()!=null){
            PriceProperty priceProperty =  ICC_SDK.getInstance().getPriceProperty(productId);
            if(priceProperty.isSuccess()){
                priceAmount =priceProperty.getPriceAmount();
                priceCurrencyCode =priceProperty.getPriceCurrencyCode();
            }else{
                error = priceProperty.getMessage();
                Log.w("unity","getPriceProperty: "+ error);
            }
        }

        // Returns JSON with priceAmount, priceCurrencyCode and error keys, or an empty string if
        // building it throws.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("priceAmount", priceAmount);
            jsonObject.put("priceCurrencyCode", priceCurrencyCode);
            jsonObject.put("error", error);
            return jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

    }
    @Override
    public int getPlatform(){
        return Platform.Android_Icc_m;
    }
    @Override
    public String getSkuDetailJson(String SkuList){
        Logger.info(SkuList);
        // Splits on commas without trimming. For example, "a,b," gives ["a","b"] because split
        // drops trailing empty strings, while "a, b" keeps the space in " b".
        String[] skus=SkuList.split(",");
        if(ICC_SDK.getInstance()!=null){
            // The lookup is asynchronous: this method returns an empty string at once. The details
            // reach the game later as getItemPrice with the result's sdk_message, whatever
            // sdk_result was.
            ICC_SDK.getInstance().getSkuDetailJson(skus, new ICC_Callback() {
                @Override
                public void result(String resultJSON) {
                    Logger.info("getSkuDetailJson    " + resultJSON);  //获取商品信息，用作展示
                    JSONObject object =  Utils.ParseJson(resultJSON);
                    _listener.receiveProcess(PlatformResponseCode.getItemPrice,object.optString("sdk_message"));
                }
            });
        }
        return  "";
    }

}
