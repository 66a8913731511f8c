package com.melrodor.sdk;

import android.app.Activity;

import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.ICC_ScriptBuilder;
import com.melrodor.sdk.util.UdpThread;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton facade. Each call runs a window.MELRODOR_PASSPORT function through evalJavascript and
 * passes the value from registerCallback(callback) as its callback argument.
 */
public class ICC_SDK_T extends ICC_SDKCallbacks {

    protected static ICC_SDK_T _instance = null;

    /**
     * Get the ICC_SDK_T singleton object.
     *
     * @return ICC_SDK_T
     */
    public static synchronized ICC_SDK_T getInstance() {
        // Before getInstance(Activity) has run, this logs an error and returns null.
        if (_instance == null) {
            ICC_Logger.error("First call must use ICC_SDK_T.getInstance(Activity activity).");
        }
        return _instance;
    }

    /**
     * Get the ICC_SDK_T singleton object.
     *
     * @return ICC_SDK_T
     */
    public static synchronized ICC_SDK_T getInstance(Activity activity) {
        // The activity is used only on the first call. Later calls ignore it and return the
        // existing instance.
        if (_instance == null) {
            ICC_Logger.info("SDK_T Initialization");
            _instance = new ICC_SDK_T(activity);
        }
        return getInstance();
    }

    protected ICC_SDK_T(Activity activity) {
        super(activity);
    }


    /**
     * open register
     *
     * @param callback
     */
    public void register(ICC_Callback callback) {
        ICC_Logger.info("ICC_SDK_T.register(ICC_Callback)");
        evalJavascript(String.format("window.MELRODOR_PASSPORT.register(%s);", registerCallback(callback)));
    }

    /**
     * open login
     *
     * @param callback
     */
    public void login(ICC_Callback callback) {
        ICC_Logger.info("ICC_SDK_T.login(ICC_Callback)");
        evalJavascript(String.format("window.MELRODOR_PASSPORT.login(%s);", registerCallback(callback)));
    }

    /**
     * open payment
     *
     * @param tradeInfo
     * @param callback
     */
    public void pay(String tradeInfo, ICC_Callback callback) {
        ICC_Logger.info("ICC_SDK_T.pay(String, ICC_Callback)");
        Map<String, Object> input = new LinkedHashMap<>();
        // Only game_order is sent over UdpThread, cut out of tradeInfo by strSubstring. It is sent
        // before the page is asked to pay.
        input.put("game_order", UdpThread.strSubstring(tradeInfo, "&", "notify_url", "sign_type", "sign"));
        UdpThread.getInstance().send(1000, input);
        // tradeInfo is placed as-is inside a double-quoted script string, so it must not contain
        // an unescaped double quote or backslash.
        evalJavascript(String.format("window.MELRODOR_PASSPORT.pay(\"%s\", %s);", tradeInfo, registerCallback(callback)));
    }

    /**
     * open center
     *
     * @param callback
     */
    public void center(ICC_Callback callback) {
        ICC_Logger.info("ICC_SDK_T.center(ICC_Callback)");
        evalJavascript(String.format("window.MELRODOR_PASSPORT.center(%s);", registerCallback(callback)));
    }

    /**
     * 用户中心缩减版入口
     *
     * @param callback
     */
    public void simpleCenter(ICC_Callback callback) {
        ICC_Logger.info("ICC_SDK_T.simpleCenter(ICC_Callback)");
        evalJavascript(String.format("window.MELRODOR_PASSPORT.userCenterV2(%s);", registerCallback(callback)));
    }


    /**
     * open logout
     *
     * @param callback
     */
    public void logout(ICC_Callback callback) {
        ICC_Logger.info("ICC_SDK_T.logout(ICC_Callback)");
        evalJavascript(String.format("window.MELRODOR_PASSPORT.logout(%s);", registerCallback(callback)));
    }

    /**
     * open exit
     *
     * @param callback
     */
    public void exit(ICC_Callback callback) {
        ICC_Logger.info("ICC_SDK_T.exit(ICC_Callback)");
        evalJavascript(String.format("window.MELRODOR_PASSPORT.exit(%s);", registerCallback(callback)));
    }

    /**
     * Switch the status of the suspended touch.
     *
     * @param status true = show, false = hidden.
     */
    public void setAssistiveTouchState(boolean status) {
        ICC_Logger.info(String.format("ICC_SDK_T.setAssistiveTouchState(%s)", status ? "true" : "false"));
        evalJavascript(ICC_ScriptBuilder.dispatchEvent("assistive_touch_state", status ? "true" : "false"));
    }

    /**
     * The game province uses this function to send the data to the SDK for reporting.
     *
     * @param data data object
     * @param code User behavior pre-defined
     */
    public void putAcctData(ICC_AcctData data, int code) {
        // Only codes 1 to 6 are accepted. Any other code throws before anything is sent.
        if (code < 1 || 6 < code)
            throw new RuntimeException("status invalid");
        JSONObject result = new JSONObject();
        try {
            result.put("trigger", code);
            result.put("data", data.getJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ICC_Logger.info(String.format("ICC_SDK_T.putAcctData(ICC_AcctData, %d)", code));
        // If a put throws, the partly filled object is still dispatched.
        evalJavascript(ICC_ScriptBuilder.dispatchEvent("receive_acct_data", result));
    }

    /*
     * This method is defined by the peripherals that this module needs to release resources.
     */
    public void destroy()
    {
        // Assistive touch is removed before the parent is torn down. _instance is cleared last, so
        // getInstance() returns null afterwards and the Google Play config loop stops.
        removeAssistiveTouch();
    	
    	super.destroy();
    	
    	_instance = null;
    }
}
