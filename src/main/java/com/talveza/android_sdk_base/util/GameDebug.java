/*
 * Thin wrappers over android.util.Log at four levels, all silenced when the static IsShowDebug
 * flag is false. Each one-argument form checks the flag and forwards to its two-argument form with
 * the fixed TAG.
 */
package com.talveza.android_sdk_base.util;

import android.util.Log;

public class GameDebug {

	/**
	 * Tag used by every one-argument method, so all such lines can be filtered under one logcat
	 * tag.
	 */
	public static final String TAG = "MillerGame";
	
	/**
	 * 信息控制输出开关控制，true就是要输出信息，false就是不输出信息。
	 */
	public static boolean IsShowDebug = true;
	
	public static final int DEBUG = 0, 
							INFO = 10, 
							WARN = 20, 
							ERROR = 30;
	
	public static void debug(String msg, String tag)
	{
		if (IsShowDebug)
		{
			Log.d(tag, msg);
		}
	}
	
	public static void debug(String msg)
	{
		if (IsShowDebug)
		{
			debug(msg, TAG);
		}
	}
	
	
	public static void info(String msg, String tag)
	{
		if (IsShowDebug)
		{
			Log.i(tag, msg);
		}
	}
	
	public static void info(String msg)
	{
		if (IsShowDebug)
		{
			info(msg, TAG);
		}
	}
	
	public static void warn(String msg, String tag)
	{
		if (IsShowDebug)
		{
			Log.w(tag, msg);
		}
	}
	
	public static void warn(String msg)
	{
		if (IsShowDebug)
		{
			warn(msg, TAG);
		}
	}
	
	public static void error(String msg, String tag)
	{
		if (IsShowDebug)
		{
			Log.e(tag, msg);
		}
	}
	
	public static void error(String msg)
	{
		if (IsShowDebug)
		{
			error(msg, TAG);
		}
	}

}
