/*
 * Bridges VK login to a class loaded at runtime through reflection, so this code runs without the
 * VK library present. The first login gets the channel from
 * com.vk.ICC_VKLogin.getInstance(Activity), passing the HTML activity of ICC_SDK_T, and caches it
 * in vkChannel. Later logins and activity results go to that channel. If the class or method is
 * missing, login only logs the error.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.melrodor.sdk.util.ICC_Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ICC_VKLogin {
	
	protected static ICC_VKLogin _instance = null;
	/**
	 * Null until the first successful login or setChannel; while it is null, onActivityResult
	 * drops results.
	 */
	protected ICC_FunctionBase vkChannel;// 工厂，生成具体实例
	private Activity mActivity;
	/**
	 * Get the ICC_VKLogin singleton object.
	 * 
	 * @return ICC_VKLogin
	 */
	public static synchronized ICC_VKLogin getInstance() {
		// Returns null without logging if getInstance(Activity) has not been called.
		return _instance;
	}

	/**
	 * Get the ICC_VKLogin singleton object.
	 * 
	 * @return ICC_VKLogin
	 */
	public static synchronized ICC_VKLogin getInstance(Activity activity) {
		if (_instance == null) {
			ICC_Logger.info("ICC_VKLogin Initialization");
			_instance = new ICC_VKLogin(activity);
		}
		return getInstance();
	}

	/**
	 * The activity is not stored; the channel gets its activity from ICC_SDK_T.
	 */
	protected ICC_VKLogin(Activity activity) {

	}
	
	public void login() {
		try {
			// The lookup runs on every call, so a missing class makes every login fail, not just
			// the first.
			Class<?> vkClass = Class.forName("com.vk.ICC_VKLogin");
			Method getInstance = vkClass.getDeclaredMethod("getInstance", Activity.class);
			if (null == vkChannel) {
				setChannel((ICC_FunctionBase) getInstance.invoke(null, ICC_SDK_T.getInstance().getHtmlActivity()));
			}
			vkChannel.login();
		} catch (ClassNotFoundException e) {
			ICC_Logger.error(String.format("Class %s not exists", e.getMessage()));
			// substring(11) drops "com.vk.ICC_", leaving "VKLogin".
			ICC_Logger.error(String.format("%s jar not exists", "com.vk.ICC_VKLogin".substring(11)));
		} catch (NoSuchMethodException e) {
			ICC_Logger.error(String.format("No NoSuch Method %s", e.getMessage()));
		} catch (IllegalAccessException e) {
			ICC_Logger.error(String.format("Illegal Access Exception %s", e.getMessage()));
		} catch (InvocationTargetException e) {
			ICC_Logger.error(String.format("Invocation Target Exception %s", e.getMessage()));
		}
	}
	
	public void setChannel(ICC_FunctionBase channel) {
		vkChannel = channel;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ICC_Logger.error("0 onActivityResult");
		if (vkChannel != null) {
			ICC_Logger.error("0 onActivityResult ==");
			vkChannel.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
