/*
 * Static entry point for file logging: init stores a Context once, and later calls hand their work
 * to the ThreadManager singleton as Log, UpLoad or DeleteLog messages. Every call except init
 * returns early, logging only through LogHelper, while no Context is set.
 */
package com.talveza.android_sdk_log;

import android.content.Context;

public class LogCollector {
	private static Context mContext;
	private static boolean isInit = false;
	
	
	/**
	 * 初始化函数，必须在调用logInfo之前调用
	 * @param context 上下文对象
	 */
	public static void init(Context context) {

		if(context == null){
			LogHelper.Log("初始化失败 Context = null");
			return;
		}
		
		// A second init is ignored, so the first Context stays in use.
		if(isInit){
			LogHelper.Log("初始化失败 LogCollector 已经初始化");
			return;
		}
		
		mContext = context;
		isInit = true;
	}
	
	/**
	 * 写日志
	 * @param tag 自定义标签
	 * @param format 要写入的内容
	 * @param args  参考 String.format(format, args)中的args用法
	 */
	public static void logInfo(String tag, String format, String... args) {
		String result = format;
		// Without args the text is kept as is, so a '%' in it is not read as a format; with args,
		// logInfo("Net", "code %s", "200") logs "code 200".
		if (args.length > 0) {
			result = String.format(format, (Object[]) args);
		}
		
		logInfo(tag, result);
	}


	/**
	 * 写日志
	 * @param tag 自定义标签，为null时使用 "Unknown"
	 * @param info 要写入的内容
	 */
	public static void logInfo(String tag, String info) {
		if(mContext == null){
			LogHelper.Log(	"please check if init() or not");
			return;
		}
		
		String tempTag = tag;
		if(tag == null){
			tempTag = "Unknown";
		}
		
		String logInfo =  LogCollectorUtility.getCurrentTime() + " "  + tempTag + " " + info;
				
		ThreadManager.getInstance(mContext).SendMessage(ThreadManager.MessageType.Log, logInfo);
		LogHelper.Log(logInfo);
	}


	/**
	 * 上传日志到服务器
	 * @param url 服务器地址
	 * @param uid 上传文件头信息中包括这个uid
	 */
	public static void upload(String url, String uid) {
		if(mContext == null || url == null){
			LogHelper.Log("please check if init() or not");
			return;
		}
		
		// When offline nothing is queued, and the failure is only recorded as a log line through
		// logInfo.
		if(!LogCollectorUtility.isNetworkConnected(mContext)) {
			logInfo("LogCollector", "isNetworkConnected fail");
			return;
		} 
		
		HttpParameters params = new HttpParameters(url, uid);
		ThreadManager.getInstance(mContext).SendMessage(ThreadManager.MessageType.UpLoad, params);	
	}


	/**
	 * 删除所有日志
	 */
	public static void deleteLog(){
		if(mContext == null){
			LogHelper.Log("please check if init() or not");
			return;
		}
		
		ThreadManager.getInstance(mContext).SendMessage(ThreadManager.MessageType.DeleteLog, null);
	}
	
}
