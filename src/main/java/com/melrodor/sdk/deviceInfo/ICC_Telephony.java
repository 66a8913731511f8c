/*
 * Reads phone identifiers and SIM details from TelephonyManager, returning "" when
 * READ_PHONE_STATE is not granted or a lookup fails. The permission check comes from
 * ICC_AbstractPermission and is run before each TelephonyManager call. getMEID skips that check
 * because it reads a system property through reflection instead.
 */
package com.melrodor.sdk.deviceInfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melrodor.sdk.util.ICC_Logger;

import java.lang.reflect.Method;

/**
 * The <code>ICC_Telephony</code> class represents telephonic device.
 */
public class ICC_Telephony extends ICC_AbstractPermission {

    public ICC_Telephony(Context context) {
        super(context);
    }

    @SuppressLint("HardwareIds")
    public String getIMEI() {
        if (!super.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            ICC_Logger.warn("READ_PHONE_STATE permission denied.");
            return "";
        }

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            // A null device ID is mapped to "" so callers get a string.
            return (imei!=null)?imei:"";
        } catch (Exception e) {
            e.printStackTrace();
        }catch (Throwable e) {

        }

        return "";
    }

    /**
     * Looks up getImei(int) by reflection and passes the slot index. Any failure, such as the
     * method being absent, gives "". A null from the call itself is returned as null.
     */
    public String getIMEI(int index){
        if(!super.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            ICC_Logger.warn("READ_PHONE_STATE permission denied.");
            return "";
        }

        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            Method getImei = tm.getClass().getMethod("getImei", int.class);
            return (String) getImei.invoke(tm, index);
        } catch (Exception e) {}

        return "";
    }
    @SuppressLint("PrivateApi")
    public String getMEID(){
        String meid = "";
        Class<?> classType = null;

        try {
            classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getMethod("get", String.class, String.class);
            meid = (String)getMethod.invoke(classType, "ril.cdma.meid", "");

            if (!TextUtils.isEmpty(meid)) {
                return meid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getSimOperator() {
        if (!super.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            ICC_Logger.warn("READ_PHONE_STATE permission denied.");
            return "";
        }
        String simOperator = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Returns the operator name as TelephonyManager reports it, or "" if the call throws.
            simOperator = tm.getSimOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simOperator;
    }

    public String getSimSerialNumber() {
        if (!super.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            ICC_Logger.warn("READ_PHONE_STATE permission denied.");
            return "";
        }
        String simSerialNumber = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Passes through whatever TelephonyManager returns, or "" if the call throws.
            simSerialNumber = tm.getSimSerialNumber();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simSerialNumber;
    }
}
