/*
 * A singleton facade that forwards game lifecycle, account and payment calls to ICC_SDK_T, which
 * its constructor initializes with the activity. getInstance(Activity) must run before any other
 * call; until then the plain getInstance logs an error and returns null. Login, pay, center,
 * logout and exit wrap the caller's callback in ICC_CallbackHelpers with a distinct code, while
 * the other forwarding calls pass it unwrapped. SKU and price lookups reread ICC_SDK.conf on every
 * call and choose a billing path by its site id.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.melrodor.sdk.util.AssetsTool;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ICC_SDK {

	/**
	 * Stays null until getInstance(Activity) runs, and destroy sets it back to null.
	 */
	protected static ICC_SDK _instance = null;
	protected HashMap<String, ICC_SDKHelper> helpers = new HashMap<>();

	public static synchronized ICC_SDK getInstance() {
		if (null == _instance) {
			ICC_Logger.error("First call must use ICC_SDK.getInstance(Activity activity).");
		}
		return _instance;
	}

	public static synchronized ICC_SDK getInstance(Activity activity) {
		if (null == _instance) {
			ICC_Logger.info("SDK Initialization");
			_instance = new ICC_SDK(activity);
		}
		// Reuses the no-arg overload so both entry points return the same field; because the field
		// was just set, no error is logged here.
		return getInstance();
	}

	protected ICC_SDK(Activity activity) {
		// Each forwarding method below calls ICC_SDK_T.getInstance() with no arguments, so it
		// relies on this activity-based call having run first.
		ICC_SDK_T.getInstance(activity);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ICC_SDK_T.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public void onNewIntent(Intent intent) {

	}

	public void onPause() {

	}

	public void onRestart() {

	}

	public void onStart() {

	}

	public void onStop() {

	}

	public void onResume() {
		ICC_SDK_T.getInstance().onResume();
	}

	public void destroy() {
		ICC_SDK_T.getInstance().destroy();
		// Clearing the field lets a later getInstance(Activity) build a new facade and initialize
		// ICC_SDK_T again.
		_instance = null;
	}

	public void register(final ICC_Callback callback) {
		ICC_SDK_T.getInstance().register(callback);
	}

	public void obbDownload(final ICC_Callback callback) {
		ICC_SDK_T.getInstance().obbDownload(callback);
	}

	/**
	 * Looks up sku details through the billing channel selected by the site id in ICC_SDK.conf.
	 * 
	 * @param skus
	 * @param callback
	 */
	public void getSkuDetailJson(String[] skus, final ICC_Callback callback) {
		// A site id other than "2", "4" or "5" matches no case, so nothing is looked up and the
		// callback is never invoked.
		switch (AssetsTool.parseSiteId(AssetsTool.getAssets2String(ICC_SDK_T.getInstance().getGameActivity(), "ICC_SDK.conf"))) {
			case "2":
				ICC_Billing.getInstance(ICC_SDK_T.getInstance().getGameActivity()).getSkuDetailJson(skus, callback);
				break;
			case "4":
				// For site ids "4" and "5" the pay channel comes from ICC_SDK_T; when it is null,
				// a short toast is shown and the callback is not called.
				if (null == ICC_SDK_T.getInstance().getPayChannel()) {
					Toast.makeText(ICC_SDK_T.getInstance().getApplicationContext(), "OneStore jar not exists", Toast.LENGTH_SHORT).show();
				} else {
					ICC_SDK_T.getInstance().getPayChannel().getSkuDetailJson(skus, callback);
				}
				break;
			case "5":
				if (null == ICC_SDK_T.getInstance().getPayChannel()) {
					Toast.makeText(ICC_SDK_T.getInstance().getApplicationContext(), "QooApp jar not exists", Toast.LENGTH_SHORT).show();
				} else {
					ICC_SDK_T.getInstance().getPayChannel().getSkuDetailJson(skus, callback);
				}
				break;
		}
	}

	public void getSkuDetailJson(String sku, final ICC_Callback callback) {
		// Wraps the single SKU in a one-element array, so it follows the same site-id dispatch.
		getSkuDetailJson(new String[] { sku }, callback);
	}

	/**
	 * Looks up price details through the billing channel selected by the site id in ICC_SDK.conf.
	 * 
	 * @param sku
	 */
	public PriceProperty getPriceProperty(String sku) {
		// The dispatch is the same as for SKU details, but a missing pay channel yields an empty
		// PriceProperty, and an unlisted site id falls through to the null return below.
		switch (AssetsTool.parseSiteId(AssetsTool.getAssets2String(ICC_SDK_T.getInstance().getGameActivity(), "ICC_SDK.conf"))) {
			case "2":
				return ICC_Billing.getInstance(ICC_SDK_T.getInstance().getGameActivity()).getPriceProperty(sku);
			case "4":
				if (null == ICC_SDK_T.getInstance().getPayChannel()) {
					Toast.makeText(ICC_SDK_T.getInstance().getApplicationContext(), "OneStore jar not exists", Toast.LENGTH_SHORT).show();
					return new PriceProperty();
				} else {
					return ICC_SDK_T.getInstance().getPayChannel().getPriceProperty(sku);
				}
			case "5":
				if (null == ICC_SDK_T.getInstance().getPayChannel()) {
					Toast.makeText(ICC_SDK_T.getInstance().getApplicationContext(), "QooApp jar not exists", Toast.LENGTH_SHORT).show();
					return new PriceProperty();
				} else {
					return ICC_SDK_T.getInstance().getPayChannel().getPriceProperty(sku);
				}
		}
		return null;
	}

	public void login(final ICC_Callback callback) {
		// The codes 2, 4, 8, 16 and 32 are distinct powers of two, one for each wrapped operation
		// here.
		ICC_SDK_T.getInstance().login(new ICC_CallbackHelpers(2, callback));
	}

	public void pay(String params, final ICC_Callback callback) {
		ICC_SDK_T.getInstance().pay(params, new ICC_CallbackHelpers(4, callback));
	}

	public void center(final ICC_Callback callback) {
		ICC_SDK_T.getInstance().center(new ICC_CallbackHelpers(8, callback));
	}

	public void simpleCenter(final ICC_Callback callback) {
		// Unlike center, the callback is passed through without an ICC_CallbackHelpers wrapper.
		ICC_SDK_T.getInstance().simpleCenter(callback);
	}

	public void logout(final ICC_Callback callback) {
		ICC_SDK_T.getInstance().logout(new ICC_CallbackHelpers(16, callback));
	}

	public void exit(final ICC_Callback callback) {
		ICC_SDK_T.getInstance().exit(new ICC_CallbackHelpers(32, callback));
	}

	public void callFunctionWithParams(Activity activity, int code, Object... args) {
		// Only logs a warning; the activity, code and arguments are ignored.
		ICC_Logger.warn(" callFunctionWithParams Empty function ... ");
	}

	public void setAssistiveTouchState(boolean flag) {
		ICC_SDK_T.getInstance().setAssistiveTouchState(flag);
	}

	public void putAcctData(final ICC_AcctData data, int type) {
		ICC_SDK_T.getInstance().putAcctData(data, type);
	}

	public void putAcctData(final String jsonstr, int type) {
		// Filled field by field from the JSON and forwarded only if parsing succeeds.
		ICC_AcctData acctData = new ICC_AcctData();
		try {
			// Only this constructor can throw. Malformed JSON is logged and nothing is forwarded.
			// Missing keys become empty strings, and a missing "extra" becomes null.
			JSONObject obj = new JSONObject(jsonstr);
			acctData.setBalance(obj.optString("balance"));
			acctData.setCreated(obj.optString("created"));
			acctData.setExtra(obj.optJSONObject("extra"));
			acctData.setId(obj.optString("id"));
			acctData.setLv(obj.optString("lv"));
			acctData.setPartyId(obj.optString("partyId"));
			acctData.setPartyName(obj.optString("partyName"));
			acctData.setRoleId(obj.optString("roleId"));
			acctData.setRoleName(obj.optString("roleName"));
			acctData.setServerId(obj.optString("serverId"));
			acctData.setServerName(obj.optString("serverName"));
			acctData.setVip(obj.optString("vip"));
		} catch (JSONException e) {
			ICC_Logger.error("putAcctData " + e.getMessage());
			return;
		}
		// Reached only after a successful parse; type is passed through unchanged to the
		// ICC_AcctData overload in ICC_SDK_T.
		ICC_SDK_T.getInstance().putAcctData(acctData, type);
	}
}
