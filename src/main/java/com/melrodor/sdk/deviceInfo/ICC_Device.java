/*
 * Reads device, app and storage details from Android system services and returns them as strings
 * or ints for the SDK. Each getter stands alone and reads from the context field inherited from
 * ICC_AbstractPermission, except getAndroidID, which goes through the game activity held by
 * ICC_SDK_T. Lookups that can throw are wrapped in try blocks. A failure then gives "", 0 or null
 * instead of an exception. getScreenType casts the context to Activity, so it needs an Activity
 * context.
 */
package com.melrodor.sdk.deviceInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.melrodor.sdk.ICC_SDK_T;
import com.melrodor.sdk.util.ICC_Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>ICC_Device</code> class represents device parameters.
 */
@SuppressLint("HardwareIds")
public class ICC_Device extends ICC_AbstractPermission {

    public ICC_Device(Context context) {
        super(context);
    }

    /**
     * Resolves ANDROID_ID through the application context of ICC_SDK_T's game activity, not
     * through the context passed to the constructor.
     */
    public String getAndroidID() {
        return Settings.Secure.getString(ICC_SDK_T.getInstance().getGameActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    public String getDevice() {
        return Build.MODEL;
    }

    /**
     * Joins the labels of packages that lack FLAG_SYSTEM with newlines, e.g. user apps labelled
     * "A" and "B" give "A\nB". An exception during the scan is printed, and the labels gathered so
     * far are still joined, so the result may be partial or empty.
     */
    public String getInstalledPackages() {
        List<String> gameList = new ArrayList<>();
        try {
            PackageManager manager = context.getPackageManager();
            List<PackageInfo> mPackageList = manager.getInstalledPackages(0);
            for (PackageInfo mPackage : mPackageList) {
                // A zero result of the mask means the system flag is clear, so only non-system
                // packages are kept.
                if ((mPackage.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    gameList.add(mPackage.applicationInfo.loadLabel(manager).toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return TextUtils.join("\n", gameList);
    }

    /**
     * Returns "" when the app's own package cannot be found; the label is loaded through the same
     * PackageManager.
     */
    public String getAppName() {
        String appName = "";
        try {
            appName = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    public String getPackageVersion() {
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appVersion;
    }

    /**
     * Reads the int versionCode field and falls back to 0 on any exception.
     */
    public int getPackageVersionCode() {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Hashes the first signing certificate with MD5 into 32 lowercase hex characters (16 bytes,
     * two characters each). Returns null when the package has no signatures or any exception
     * occurs.
     */
    public String getPackageSignatureHash() {
        String hash = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures.length < 1)
                return null;

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(packageInfo.signatures[0].toByteArray());
            byte[] data = digest.digest();
            StringBuilder hashCode = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // %02x keeps leading zeros and prints bytes unsigned, e.g. 0x0a gives "0a" and the
                // byte -1 gives "ff".
                hashCode.append(String.format("%02x", data[i]));
            }
            hash = hashCode.toString();
        } catch (Exception ignored) {

        }
        return hash;
    }

    /**
     * Hashes the first signature with SHA and Base64-encodes it with DEFAULT flags, which end the
     * text with a newline. Returns "" when there is no signature or the lookup or algorithm fails.
     */
    public String getSecretkeyHash() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // digest() resets the digest, so compute the hash only once
                String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                ICC_Logger.debug(String.format("KeyHash: %s", keyHash));
                return keyHash;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getSerialNumber() {
        return Build.SERIAL;
    }

    public String getExternalStoragePath() {
        String state = Environment.getExternalStorageState();

        // A state other than MEDIA_MOUNTED or MEDIA_MOUNTED_READ_ONLY returns "" after logging the
        // read-permission warning; read-only storage logs the write warning and keeps its path.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            ICC_Logger.warn("android.permission.READ_EXTERNAL_STORAGE permission denied.");
            return "";
        }

        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            ICC_Logger.warn("android.permission.WRITE_EXTERNAL_STORAGE permission denied.");
        }

        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Returns the public Downloads directory without checking the storage state, unlike
     * getExternalStoragePath.
     */
    public String getDownloadPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public String getPicturePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    /**
     * Picks a density bucket by upper bounds, e.g. 400 dpi is above 320 but not above 480, so it
     * gives "xxhdpi". Anything above 480 is "xxxhdpi". A context that is not an Activity throws
     * ClassCastException at the cast.
     */
    public String getScreenType(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int densityDpi = displayMetrics.densityDpi;
        if (densityDpi<=120){
            return "ldpi";
        } else if (densityDpi<=160){
            return "mdpi";
        } else if (densityDpi<=240){
            return "hdpi";
        } else if (densityDpi<=320){
            return "xhdpi";
        } else if (densityDpi<=480){
            return "xxhdpi";
        } else {
            return "xxxhdpi";
        }
    }

}
