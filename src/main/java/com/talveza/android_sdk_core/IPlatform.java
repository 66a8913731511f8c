/*
 * Contract for a platform implementation: it receives the host Activity, an SDKBoardcastListener
 * and the Activity's lifecycle callbacks, and it takes calls for login, logout, pay, exit,
 * obbDownload, data reports and price lookups. AbstractPlatform supplies no-op versions of all of
 * them.
 */
package com.talveza.android_sdk_core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface IPlatform {

	void setActivity(Activity activity);
	void setBoardcast(SDKBoardcastListener boardcastListener);
	
	/**
	 * 返回自己平台识别码
	 */
	int getPlatform();
	
	void exitGame();

	void obbDownload(int obbCount);
	
	/**
	 * 登陆相关
	 */
	void onLogin();
	void onLogout();
	
	/**
	 * 支付相关
	 */
	void onPay(String json);
	
	/**
	 * 数据上报
	 */
	void LoginSendData(String loginResult);
	void CreateRoleSendData(String roleResult);
	void LevelUpSendData(String levelUpResult);
	void PaySendData(String phoneResult);
	void LoginoutSendData(String loginoutResult);
	void ExitSendData(String exitResult);
	
	/**
	 * 开始生命周期
	 */
	void onStart();
	
	/**
	 * 重新开始生命周期
	 */
	void onRestart();
	
	/**
	 * 停止生命周期
	 */
	void onStop();
	
	/**
	 * 暂停生命周期
	 */
	void onPause();
	
	/**
	 * 恢复生命周期
	 */
	void onResume();
	
	/**
	 * 销毁生命周期
	 */
	void onDestroy();
	
	/**
	 * 创建生命周期
	 */
	void onCreate(Bundle savedInstanceState);
	
	/**
	 * 接收到新Intent时，消息返回
	 */
	void onNewIntent(Intent intent);
	
	/**
	 * 接收或者发送数据消息返回
	 */
	void onActivityResult(int requestCode, int resultCode,  Intent data);
	
	void onWindowFocusChanged(boolean focus); 
	
	/**
	 * Takes a product id and returns its details as a string; AbstractPlatform's version returns
	 * an empty string.
	 */
	String getSkuDetailJson(String ios_id);
	
	String getPriceProperty(String propertiesName);

}
