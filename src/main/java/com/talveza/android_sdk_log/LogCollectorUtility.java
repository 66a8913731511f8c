/*
 * Static helpers with no shared state. They read the clock, the connectivity service, secure
 * settings, Build constants and the package manager. Lookups that can fail return a fallback
 * ("unknown", "" or 0) instead of throwing.
 */
package com.talveza.android_sdk_log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device, app and time facts for the log lines and the log file's header.
 */
public class LogCollectorUtility {

	public static String getCurrentTime() {
		// A new SimpleDateFormat is made on each call because the class is not thread-safe.
		// Locale.US keeps ASCII digits whatever the device locale. The time is in the device's
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// True only when an active network exists and is connected. A missing manager counts as no
		// network.
		return info != null && info.isConnected();
	}

	/**
	 * The device's ANDROID_ID, stable for this app on this device; "unknown" when there is none.
	 */
	public static String getMid(Context context) {
		String mid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return TextUtils.isEmpty(mid) ? "unknown" : mid;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getAppProcessName(Context context) {
		return context.getApplicationInfo().processName;
	}

	public static String getVerName(Context context) {
		try {
			// Looks up the app's own package; the checked exception falls back to "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getVerCode(Context context) {
		try {
			// The same lookup as getVerName, returning 0 on failure.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
