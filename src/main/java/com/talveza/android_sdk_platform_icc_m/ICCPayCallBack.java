/*
 * Receives the result of one payment started through ICC_SDK and, on success, notifies the game
 * through the listener. It uses the product id captured at construction to look up that product's
 * price details, which become the payload of the Pay_Analyze notification. Cancel and error
 * results are only logged.
 */
package com.talveza.android_sdk_platform_icc_m;

import android.util.Log;

import com.melrodor.sdk.ICC_Callback;
import com.melrodor.sdk.ICC_SDK;
import com.melrodor.sdk.PriceProperty;
import com.talveza.android_sdk_core.PlatformResponseCode;
import com.talveza.android_sdk_core.SDKBoardcastListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ICCPayCallBack implements ICC_Callback {
    private String _productId;
    private SDKBoardcastListener _listener;
    public ICCPayCallBack(String productId, SDKBoardcastListener listener){
        _productId = productId;
        _listener = listener;
    }
    @Override
    public void result(String resultJSON) {
        // The sdk_result code picks the branch: 0 is success, -3102 is a cancel, and anything else
        // is an error whose sdk_message is logged.
        JSONObject object =  Utils.ParseJson(resultJSON);

        switch (object.optInt("sdk_result")){
            case 0: {
                Logger.info("SDK Pay MELRODOR Trade No" + object.optString("sdk_trade_no"));
                Logger.info("SDK Pay    GAME Trade No" + object.optString("sdk_out_trade_no"));
                //Pay Success時、請通知遊戲，進入遊戲發貨。
                _listener.receiveProcess(PlatformResponseCode.Pay_Analyze,getPriceProperty(_productId));
                break;
            }
            case -3102: {
                Logger.info("SDK Pay Cancel");
                break;
            }
            default: {
                Logger.info("SDK Pay Error " + object.optString("sdk_message"));
                break;
            }
        }
    }
    /**
     * 获取SKU 详细数据
     * @param productId 商品id
     * @return JSON: priceAmount 价格, priceCurrencyCode 货币代码, error 错误信息
     */
    public String getPriceProperty(String productId){
        // 物品の詳細をもらう;
        String priceCurrencyCode = "";
        // Each field stays an empty string when its branch does not set it: success leaves error
        // empty, and failure leaves amount and currency empty.
        String priceAmount = "";
        String error = "";
        PriceProperty priceProperty =  ICC_SDK.getInstance().getPriceProperty(productId);
        if(priceProperty.isSuccess()){
            priceAmount =priceProperty.getPriceAmount();
            priceCurrencyCode =priceProperty.getPriceCurrencyCode();
        }else{
            error = priceProperty.getMessage();
            Log.w("unity","getPriceProperty: "+ error);
        }
        // Builds the result as a JSON string with all three keys present; if put throws, an empty
        // string is returned instead.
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
}
