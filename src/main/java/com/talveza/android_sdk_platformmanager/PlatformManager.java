package com.talveza.android_sdk_platformmanager;

import android.app.Activity;

import com.talveza.android_sdk_base.util.GameDebug;
import com.talveza.android_sdk_core.IPlatform;
import com.talveza.android_sdk_core.Platform;

/**
 * Makes the IPlatform that Platform.PlatformClassNameDic names for a platform id.
 */
public class PlatformManager {

	private static PlatformManager _instance;

	public static synchronized PlatformManager getInstance()
	{
		if (_instance == null) {
			_instance = new PlatformManager();
		}
		return _instance;
	}

	/**
	 * Returns null, after logging, when the id or its class is unknown.
	 */
	public IPlatform getPlatform(int type, Activity activity)
	{
		String className = Platform.PlatformClassNameDic.get(type);
		if (className == null) {
			GameDebug.error("PlatformManager: no platform for type " + type);
			return null;
		}
		try {
			IPlatform platform = (IPlatform) Class.forName(className).getDeclaredConstructor().newInstance();
			platform.setActivity(activity);
			return platform;
		} catch (ReflectiveOperationException e) {
			GameDebug.error("PlatformManager: cannot create " + className + " " + e);
			return null;
		}
	}
}
