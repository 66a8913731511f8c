/*
 * Gives IPlatform a default implementation in which every lifecycle, login, pay, report and
 * download hook does nothing, so a platform subclass overrides only the calls it needs.
 * setActivity and setBoardcast only store their arguments in protected fields that subclasses
 * read. getPlatform answers 0, and the two string queries answer empty strings.
 */
package com.talveza.android_sdk_base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talveza.android_sdk_core.IPlatform;
import com.talveza.android_sdk_core.SDKBoardcastListener;

public class AbstractPlatform implements IPlatform{
	/**
	 * Holds the Activity passed to setActivity; it stays null until that call.
	 */
	protected Activity _activtiy = null;
	protected SDKBoardcastListener _listener = null;
	
	@Override
	public void setActivity(Activity activity)
	{
		this._activtiy = activity;
	}
	
	@Override
	public void setBoardcast(SDKBoardcastListener listener)
	{
		this._listener = listener;
	}

	@Override
	public int getPlatform() {
		// 0 matches none of the ids defined in Platform.
		return 0;
	}

	@Override
	public void exitGame() {
		
	}
	
	@Override
	public void obbDownload(int obbCount) {
		
	}

	public void LoginSendData(String json)
	{
	}
	public void CreateRoleSendData(String json)
	{
	}
	public void LevelUpSendData(String json)
	{
	}
	public void PaySendData(String json)
	{
	}
	public void LoginoutSendData(String json)
	{	
	}
	public void ExitSendData(String json)
	{	
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onRestart() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	}

	@Override
	public void onNewIntent(Intent intent) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
	}	
	
	@Override
	public void onLogin() {
		
	}
	
	@Override
	public void onLogout() {
		
	}
	
	@Override
	public void onPay(String data) {
		
	}
	
	public String getSkuDetailJson(String goodsId)
	{
		// Returns an empty string rather than null, so callers can use the result without a null
		// check.
		return "";
	}

	@Override
	public String getPriceProperty(String name) {
		return "";
	}
}
