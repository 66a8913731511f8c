/*
 * Reads, writes and clears login-related values in the app's default SharedPreferences: a guest
 * token, the stored guest account name and password, an auto-login status, a Google login
 * parameter, a generated UUID and a Google advertising ID. Each setter and remover applies its
 * edit with commit(), so the change is written before the method returns and the boolean reports
 * whether it succeeded. writeGoogleAdvertisingIDToSP invokes a separately loaded class by
 * reflection, and readGoogleAdvertisingIDFromSP polls a preference key until a value appears
 * there.
 */
package com.melrodor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesUtil {

	/**
	 * 读取游客token
	 * 
	 * @param context
	 * @return
	 */
	public static String getEnjoyGuest(Activity context) {

        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns an empty string when no token is stored, so callers test for emptiness rather
        // than null.
        return sf.getString("GUEST_TAG_FLAG", "");
    }

	/**
	 * 清除游客token
	 * 
	 * @param context
	 * @return
	 */
	public static boolean removeEnjoyGuest(Activity context) {

		
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sf.edit();
		editor.remove("GUEST_TAG_FLAG");

		return editor.commit();
	}


	/**
	 * 读取游客旧账号密码
	 * 
	 * @param context
	 * @return
	 */
	public static String getEnjoyUser(Activity context){
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
        // A key missing from the preferences comes out as an empty string, so the JSON object
        // carries both acc_name and acc_pass; the method returns "" only if building the JSON
        // throws.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("acc_name", sf.getString("accountid", ""));
            jsonObject.putOpt("acc_pass", sf.getString("password", ""));

            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

	/**
	 * 清除游客旧账号密码
	 * 
	 * @param context
	 * @return
	 */
	public static boolean removeEnjoyUser(Activity context) {

		
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sf.edit();
		editor.remove("accountid");
		editor.remove("password");

		return editor.commit();
	}


	/**
	 * 读取游客登录状态
	 * 
	 * @param context
	 * @return
	 */
	public static String getEnjoyLoginStatus(Activity context) {

        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);

        return sf.getString("AUTO_LOGIN_STATUS", "");
    }

	/**
	 * 清除游客登录状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean removeEnjoyLoginStatus(Activity context) {

		
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sf.edit();
		editor.remove("AUTO_LOGIN_STATUS");

		return editor.commit();
	}
	
	/**
	 * 读取google登录参数
	 * 
	 * @param context
	 * @return
	 */
	public static String getGoogleParam(Activity context) {
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
		// Empty until setGoogleParam has stored a value.
		return sf.getString("GOOGLE_PARAM", "") ;
	}
	
	/**
	 * 写入google登录参数
	 * 
	 * @param context
	 * @return
	 */
	public static boolean setGoogleParam(Activity context, String value) {
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sf.edit();
		
		editor.putString("GOOGLE_PARAM", value) ;
		return editor.commit();
	}

    /**
     * 写google广告ID
     * @param context
     */
    public static void writeGoogleAdvertisingIDToSP(Activity context){

        try {
            String classPath = "com.adid.GoogleAdvertisingId";
            // The class is looked up by name, so this code runs without a compile-time dependency
            // on it; each reflective failure is logged and swallowed rather than thrown to the
            // caller.
            Class<?> adIdClass = Class.forName(classPath);
            Object adId = adIdClass.newInstance();

            // getID is called on a fresh instance with the activity as its Context, and its return
            // value is discarded.
            adIdClass.getDeclaredMethod("getID", Context.class).invoke(adId, context);
        } catch(ClassNotFoundException err) {
            ICC_Logger.error(String.format("Class %s not exists", err.getMessage()));
        } catch(NoSuchMethodException err) {
            ICC_Logger.error(String.format("No NoSuch Method %s", err.getMessage()));
        } catch(IllegalAccessException err) {
            ICC_Logger.error(String.format("Illegal Access Exception %s", err.getMessage()));
        } catch(InvocationTargetException err) {
            ICC_Logger.error(String.format("Invocation Target Exception %s", err.getMessage()));
        } catch(InstantiationException err) {
            ICC_Logger.error(String.format("Instantiation Exception %s", err.getMessage()));
        }
    }

    /**
     * 读google广告ID
     * @param context
     */
    public static String readGoogleAdvertisingIDFromSP(Activity context){

        try {
            String classPath = "com.adid.GoogleAdvertisingId";
            // When the class is absent, the method returns "" at once instead of polling for a
            // value.
            Class.forName(classPath);
        } catch(ClassNotFoundException err) {
            ICC_Logger.error(String.format("Class %s not exists", err.getMessage()));
            return "";
        }

        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
        String gaid = sf.getString("GOOGLE_AdvertisingID", "");
        int maxNum = 10;

        // Polls every 200 ms while the value is empty. maxNum counts down from 10 to -1, so there
        // are at most 11 sleeps, about 2.2 seconds, all on the calling thread. An interrupted
        // sleep skips the decrement, so that round is retried without being counted.
        while (TextUtils.isEmpty(gaid) && maxNum >= 0){
            try {
                Thread.sleep(200);
                --maxNum;
                gaid= sf.getString("GOOGLE_AdvertisingID", "");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return gaid;
    }

    public static void writeUUIDToSP(Activity context){
        ICC_Logger.info("writeUUIDToSP");

        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);

        String currentUUID = sf.getString("CURRENT_UUID","");

        // An existing UUID is kept, so the identifier stays the same across calls until the
        // preferences are cleared.
        if(!TextUtils.isEmpty(currentUUID))
            return;

        SharedPreferences.Editor editor = sf.edit();
        UUID uuid = UUID.randomUUID();

        editor.putString("CURRENT_UUID",uuid.toString());
        editor.commit();
    }

    public static String readUUIDFromSP(Activity context){

        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns empty until writeUUIDToSP has run once.
        return sf.getString("CURRENT_UUID","");
    }
}
