/*
 * Base class for the SDK's login and payment features. Each subclass passes in an event tag and
 * reports results to the web page through dispatchEvent, which builds a script with
 * ICC_ScriptBuilder and runs it through ICC_SDK_T. generateContent builds the {type, msg} payload
 * used by the login events. generateCallbackContent builds an {sdk_result, sdk_message} JSON
 * string, and the request codes tell the features' activity results apart.
 */
package com.melrodor.sdk;

import android.content.Intent;

import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.ICC_ScriptBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ICC_FunctionBase {

    /**
     * Distinct request codes for startActivityForResult, so that each feature can pick out its own
     * result in onActivityResult.
     */
    public static final int REQUEST_CODE_GOOGLE_LOGIN = 9001;
    public static final int REQUEST_CODE_GOOGLE_PAY = 9002;
    public static final int REQUEST_CODE_FACEBOOK_LOGIN = 9003;
    public static final int REQUEST_CODE_PAYNOW_PAY = 9004;
    public static final int REQUEST_CODE_PAYPAL_PAY = 9005;

    /**
     * Event name the page receives for every dispatchEvent call made by this feature.
     */
    private String eventTag;

    protected ICC_FunctionBase(String eventTag) {
        this.eventTag = eventTag;
    }

    /**
     * Stays false until a subclass calls setIsInit(true).
     */
    private boolean _isInit = false;

    public boolean isInit() {
        return _isInit;
    }

    public void setIsInit(boolean value) {
        _isInit = value;
    }

    protected abstract PriceProperty getPriceProperty(String id);

    protected abstract void getSkuDetailJson(String[] skus, ICC_Callback callback);

    protected abstract void login();

    protected abstract void pay(String id);

    protected void dispatchEvent(JSONObject data) {
        ICC_SDK_T.getInstance().evalJavascript(
                ICC_ScriptBuilder.dispatchEvent(
                        eventTag,
                        data
                )
        );
    }
    protected JSONObject generateContent(int type, String msg) {
        // The int type is stored as a string, so 0 goes into the JSON as "0".
        return generateContent( type + "", msg);
    }
    /**
     * Returns null if JSONObject.put throws.
     */
    protected JSONObject generateContent(String type, String msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", type);
            jsonObject.put("msg", msg);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the JSON as a string, or null on a JSONException.
     */
    protected String generateCallbackContent(int result, Object message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sdk_result", result);
            jsonObject.put("sdk_message", message);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only logs an error; features that start activities override this to handle their results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ICC_Logger.error("ICC_FunctionBase onActivityResult");
    }
}
