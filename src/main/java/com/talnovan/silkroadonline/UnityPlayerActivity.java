/*
 * Hosts the Unity player view and bridges it to a platform SDK, device sensors and local alarms.
 * onCreate fixes the config values, builds the player and then starts the SDK, either at once when
 * every listed permission is held or from the permission callback. InitSDK creates the platform
 * object that every later lifecycle forward and game call checks for null. Platform results come
 * back through boardcastListener, which passes them to the Unity object named in strReceiveObj.
 * Battery and Wi-Fi receivers, registered in onCreate and removed in onDestroy, keep the values
 * returned by GetBatteryInfo and GetWifiState.
 */
package com.talnovan.silkroadonline;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.melrodor.sdk.ICC_SDK;
import com.talveza.android_sdk_core.IPlatform;
import com.talveza.android_sdk_core.PlatformResponseCode;
import com.talveza.android_sdk_core.SDKBoardcastListener;
import com.talveza.android_sdk_log.LogCollector;
import com.talveza.android_sdk_platformmanager.PlatformManager;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class UnityPlayerActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;		// don't change the name of this variable; referenced from native code

	/**
	 * Stays null until InitSDK runs, and also when PlatformManager offers no platform for the
	 * type, so every forward below is guarded.
	 */
	private IPlatform _platform = null;
	/**
	 * Target object for every UnitySendMessage call from this class.
	 */
	private String strReceiveObj = "MainGame";
	private BatteryReceiver batteryReceiver;
	private WifiReceiver wifiReceiver;
	/**
	 * Static handle to the most recently created activity; it stays null until the end of
	 * onCreate.
	 */
	public static UnityPlayerActivity mainUnityActivity;
	/**
	 * Kept because InitSDK may run later from the permission callback, and CreatePlatformSDK still
	 * needs the bundle for the platform's onCreate.
	 */
	private Bundle savedInstanceState;
	/**
	 * Filled by CheckPermission with the permissions not yet granted, and then passed to
	 * RequestPermission.
	 */
	private ArrayList<String> requestPermission = new ArrayList<>();
	//下载OBB
	private boolean needObbDownload = false;
	/**
	 * Set once InitSDK has run; with needObbDownload it tells obbDownload whether to defer a
	 * request or answer it at once.
	 */
	private boolean sdkStarted = false;
	/**
	 * Passed unchanged to the platform's obbDownload; SetConfig writes the same value again.
	 */
	private int obbCount = 989;

	// Setup activity layout
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LogCollector.init(this);
		LogCollector.logInfo("UnityPlayerActivity", "onCreate");
		// SetConfig has to run before InitSDK, which reads mServerType to choose the log upload
		// address.
		SetConfig();

		// Unity Player Code
		{
			// Writing the result back into the "unity" extra means the intent holds the adjusted
			// arguments before the player is created.
			String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
			getIntent().putExtra("unity", cmdLine);
		}
		mUnityPlayer = new UnityPlayerNew(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
		// End Unity Player Code

		this.savedInstanceState = savedInstanceState;
		// InitSDK runs at once only when CheckPermission finds nothing missing; otherwise it runs
		// from onRequestPermissionsResult.
		if(CheckPermission()) {
			InitSDK();
		} else {
			RequestPermission();
		}

		//注册设备电量和wifi强弱的接收
		batteryReceiver = new BatteryReceiver();
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered
		// as soon as the receiver is registered.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		wifiReceiver = new WifiReceiver();
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));

		mainUnityActivity = this;
		LogCollector.logInfo("UnityPlayerActivity", "onCreate end");
	}

	private void RequestPermission() {
		// Below API 23, CheckPermission never adds entries, so this request is made only at 23 or
		// above; request code 1 is not checked in the callback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(requestPermission.toArray(new String[requestPermission.size()]), 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs whether or not the user granted anything, so the SDK starts even after a denial.
		InitSDK();
	}

	private void InitSDK(){
		// mServerType holds a status, not an ordinal, so the type is looked up by its status.
		LogCollector.upload(this.GetHttpServerInfo(ServerType.valueOf(mServerType)), "");
		// The returned instance is not kept here.
		ICC_SDK.getInstance(this);
		CreatePlatformSDK();
		sdkStarted = true;

		// Handles an obbDownload call that came in before the SDK started: it goes to the new
		// platform, or, with no platform, the finish status is reported with empty info.
		if(needObbDownload) {
			needObbDownload = false;
			if(_platform != null) {
				_platform.obbDownload(obbCount);
			}  else {
				boardcastListener.receiveProcess(PlatformResponseCode.OBB_DownLoadFinish, "");
			}
		}
	}

	/**
	 * Only ENRelease has an upload address; every other type yields an empty string. The system
	 * property talveza.log.url, when set, takes the place of ENRelease's address.
	 */
	public String GetHttpServerInfo(ServerType type) {
		String address;
		switch (type){
			case ENRelease:
				//英语REL环境
				address=System.getProperty("talveza.log.url", "https://log.gamehost.example/upload/clientUploadLog");
				break;
			default:
				address = "";
		}
		return  address;
	}

	//设置各种config
	private int mIsShowLog = 0;
	private int mIsUseHttps = 0;
	private int mIsUseUpdate = 0;
	private int mServerType = 0;
	private int mLanguageType = 0;
	private int isObb = 0;
	/**
	 * Fixed values: EN gives language 2 and ENRelease gives server status 7, which InitSDK and
	 * uploadLog turn back into ENRelease through ServerType.valueOf(int).
	 */
	private void SetConfig()
	{
		mIsShowLog = 0;
		mIsUseHttps = 1;
		mIsUseUpdate = 0;
		mLanguageType = LanguageType.valueOf("EN").getLanguage();
		obbCount = 989;
		isObb = 1;
		mServerType = ServerType.valueOf("ENRelease").getStatus();

		Log.i("unity", "VERSION_NAME=8.0.18440");
		Log.i("unity", "VERSION_CODE=" + 18440);
		Log.i("unity", "IsShowLog=" + mIsShowLog);
		Log.i("unity", "IsUseHttps=" + mIsUseHttps);
		Log.i("unity", "IsUseUpdate=" + mIsUseUpdate);
		Log.i("unity", "LanguageType=" + mLanguageType);
		Log.i("unity", "ServerType=" + mServerType);
		Log.i("unity", "IsObb=" + isObb);

	}

	private boolean CheckPermission() {
		// Cleared first so that a second check does not keep permissions from an earlier call.
		requestPermission.clear();
		String[] permissions;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			//Android 13
			permissions = new String[] {
					android.Manifest.permission.INTERNET,
					android.Manifest.permission.ACCESS_NETWORK_STATE,
					android.Manifest.permission.ACCESS_WIFI_STATE,
					android.Manifest.permission.VIBRATE,
					android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
					android.Manifest.permission.POST_NOTIFICATIONS,
					android.Manifest.permission.READ_MEDIA_AUDIO,

					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.RECORD_AUDIO,
					android.Manifest.permission.READ_PHONE_STATE,
					android.Manifest.permission.GET_ACCOUNTS,
					android.Manifest.permission.READ_CONTACTS,
					android.Manifest.permission.WAKE_LOCK,
					android.Manifest.permission.BLUETOOTH,
					"com.android.vending.CHECK_LICENSE",
					//Google
					"com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE"
			};
		} else {
			permissions = new String[] {
					android.Manifest.permission.INTERNET,
					android.Manifest.permission.ACCESS_NETWORK_STATE,
					android.Manifest.permission.ACCESS_WIFI_STATE,
					android.Manifest.permission.VIBRATE,
					android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
					android.Manifest.permission.READ_EXTERNAL_STORAGE,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.RECORD_AUDIO,
					android.Manifest.permission.READ_PHONE_STATE,
					android.Manifest.permission.GET_ACCOUNTS,
					android.Manifest.permission.READ_CONTACTS,
					android.Manifest.permission.WAKE_LOCK,
					android.Manifest.permission.BLUETOOTH,
					"com.android.vending.CHECK_LICENSE",
					"com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE"
			};
		}

		boolean hasPermission = true;
		for (int i = 0; i < permissions.length; i++) {
			// Every permission is checked, not just the first missing one, so requestPermission
			// ends up holding every permission that still needs a request.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				requestPermission.add(permissions[i]);
				hasPermission = false;
			}
		}

		return hasPermission;
	}

	//初始化sdk函数
	private void CreatePlatformSDK(){
		//初始化平台
		_platform = PlatformManager.getInstance().getPlatform(GetPlatformType(), this);
		if(_platform != null){
			LogCollector.logInfo("UnityPlayerActivity", "CreatePlatformSDK ");
			_platform.onCreate(savedInstanceState);
			//Set user registed event listener
			_platform.setBoardcast(boardcastListener);
		}

		LogCollector.logInfo("UnityPlayerActivity", "CreatePlatformSDK end");
	}

	public int IsShowLog(){
		return mIsShowLog;
	}

	public int IsUseHttps(){
		return mIsUseHttps;
	}

	public int IsUseUpdate(){
		return mIsUseUpdate;
	}

	public int GetServerType(){
		return mServerType;
	}

	public int GetLanguageType(){
		return mLanguageType;
	}

	public int GetAdjustEnvironment() {
		return AdjustEnvironment.Production.getAdjustEnvironment();
	}

	/**
	 * Reads the site_id entry from the remoteUrl string of the asset config; it returns 0 when the
	 * string is empty, the key is absent or parsing fails.
	 */
	public int GetSiteId(){
		int siteId = 0;
		try {
			String remoteUrl = loadDefaultData();
			if(remoteUrl == null || remoteUrl.length() < 1) {
				Log.i("unity", "GetPlatformType remoteUrl is empty");
				return siteId;
			}

			//jsonData拼接的字符串
			HashMap<String, String> hashMap = new HashMap<String, String>();
			String[] pairs = null;
			int index;
			//分割出<String,String> 并放在hashMap里面
			pairs = remoteUrl.split("&");
			for (int i = 0; i < pairs.length; i++) {
				index = pairs[i].indexOf("=");
				String key = pairs[i].substring(0, index);
				hashMap.put(key, pairs[i].substring(index+1));
			}

			if(hashMap.containsKey("site_id")) {
				String value = hashMap.get("site_id");
				// A value that is not numeric throws NumberFormatException, which is caught below,
				// and the method returns 0.
				siteId = Integer.parseInt(value);
				Log.i("unity", "GetSiteId remoteUrl siteId " + siteId);
			}
		} catch(Exception e) {
			Log.i("unity", "GetSiteId Exception:" + e.toString());
		}
		Log.i("unity", "SiteId is " + siteId);
		return siteId;
	}

	/**
	 * Reads the integer meta-data SRSDKPlatformType from the manifest; a missing key gives 0 from
	 * getInt, while a missing meta-data bundle throws and falls back to -100.
	 */
	public int GetPlatformType(){
		int platformType = -100;
		try {
			PackageManager packageManager = this.getPackageManager();
			ApplicationInfo app = packageManager.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;//获取Bundle对象
			platformType = bundle.getInt("SRSDKPlatformType");
		} catch(Exception e) {
			Log.i("unity", "GetPlatformType Exception:" + e.toString());
			platformType = -100;
		}
		Log.i("unity", "platformType is " + platformType);

		return platformType;
	}

	protected JSONObject getAssetJSON() {
		// Reads the whole asset in 4 KB chunks and parses it as UTF-8 JSON; a missing file or bad
		// JSON gives an empty object, so loadDefaultData returns "".
		try (InputStream is = getApplicationContext().getAssets().open("ICC_SDK.conf")) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0) {
				baos.write(buffer, 0, bytesRead);
			}
			return new JSONObject(baos.toString("utf-8"));
		}catch (Exception e){
			Log.i("unity", "getAssetJSON Asset ICC_SDK not found.");
		}

		return new JSONObject();
	}

	private String loadDefaultData() {
		JSONObject assetJSON = getAssetJSON();
		return assetJSON.optString("remoteUrl", "");
	}

	public  void logToInternet(String title, String log)
	{
		LogCollector.logInfo(title, log);
	}

	public  void uploadLog(String url, String log) {
			// A null or empty url falls back to the address configured for mServerType.
			String address = (url == null || url.isEmpty()) ? this.GetHttpServerInfo(ServerType.valueOf(mServerType)) : url;
			LogCollector.upload(address, log);
	}

	public int GetVersionCode() {
		int versionCode = 0;
		try {
			// Returns 0 when the package lookup fails.
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	//获取手机磁盘可用空间
	public long GetFreeDiskSpace() {
		// Measures free space on the data partition; the battery and Wi-Fi values are only logged.
		File path = Environment.getDataDirectory();

		StatFs stat = new StatFs(path.getPath());
		long availableBytes = stat.getAvailableBytes();
		Log.d("","可用大小:" + availableBytes);
		//获取电池信息
		Log.d("","剩余电量:" + this.GetBatteryInfo());
		//获取wifi强度
		Log.d("","wifi强度:" + this.GetWifiState());
		return availableBytes;
	}

	//获取电池信息
	public int GetBatteryInfo() {
		int battery = 0;
		// Both getters return 0 until their receiver exists and has handled a broadcast.
		if(batteryReceiver != null) {
			battery = batteryReceiver.battery;
		}

		return battery;
	}

	//获取wifi强度
	public int GetWifiState() {
		int state = 0;
		if(wifiReceiver != null) {
			state = wifiReceiver.state;
		}

		return state;
	}

	public String getPriceProperty(String sku) {
		String jsonStr = "";
		// Returns "" when no platform exists; GetSkuDetailJson below does the same.
		if(_platform != null){
			jsonStr = _platform.getPriceProperty(sku);
		}
		return jsonStr;
	}

	@Override protected void onNewIntent(Intent intent)
	{
		// To support deep linking, we need to make sure that the client can get access to
		// the last sent intent. The clients access this through a JNI api that allows them
		// to get the intent set on launch. To update that after launch we have to manually
		// replace the intent with the one caught here.
		setIntent(intent);
	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
		// The Unity player quits first, then the platform is told, and finally the two receivers
		// registered in onCreate are removed.
		mUnityPlayer.quit();
		super.onDestroy();
		if(_platform != null)
			_platform.onDestroy();
		//反注册电池栏、Wifi
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(wifiReceiver);
	}

	@Override protected void onStart()
	{
		super.onStart();
		// Each lifecycle forward goes to the platform only after InitSDK has created it.
		if(_platform != null) 
			_platform.onStart();
	}

	@Override protected void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
		if(_platform != null) 
			_platform.onPause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
		if(_platform != null) 
			_platform.onResume();
	}

	@Override protected void onStop()
	{
		super.onStop();
		if(_platform != null)
			_platform.onStop();
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(_platform != null)
			_platform.onActivityResult(requestCode, resultCode, data);
	}

	// Pass any events not handled by (unfocused) views straight to UnityPlayer
	@Override public boolean dispatchKeyEvent(KeyEvent event) { if (event.getAction() == KeyEvent.ACTION_MULTIPLE) return mUnityPlayer.injectEvent(event); return super.dispatchKeyEvent(event); }
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer.injectEvent(event); }

	public  void  onLogin(){
		//调用SDK登陆接口
		if(_platform != null) 
			_platform.onLogin();
	}

	public void obbDownload(){
		// With isObb set, the request is deferred to InitSDK if it has not run yet. Otherwise, or
		// when InitSDK found no platform, status 70 is reported right away with empty info.
		if(isObb == 1) {
			if (_platform != null) {
				_platform.obbDownload(obbCount);
			} else if (sdkStarted) {
				boardcastListener.receiveProcess(PlatformResponseCode.OBB_DownLoadFinish, "");
			} else {
				needObbDownload = true;
			}
		} else {
			boardcastListener.receiveProcess(PlatformResponseCode.OBB_DownLoadFinish, "");
		}
	}

	public void onLogout() {
		if(_platform != null)
			_platform.onLogout();
	}

	public void exitGame(String jsonData) {
		if(_platform != null)
			_platform.exitGame();
	}
	public void CreateRoleSendData(String jsonData){
		if(_platform != null)
			_platform.CreateRoleSendData(jsonData);
	}
	public void LevelUpSendData(String jsonData){
		if(_platform != null)
			_platform.LevelUpSendData(jsonData);
	}
	public void LoginSendData(String jsonData){
		if(_platform != null)
			_platform.LoginSendData(jsonData);
	}
	public void onPay(String jsonData) {
		if(_platform != null)
			_platform.onPay(jsonData);
	}

	public void LoginoutSendData(String jsonData){
		if(_platform != null)
			_platform.LoginoutSendData(jsonData);
	}

	public void ExitSendData(String jsonData){
		if(_platform != null)
			_platform.ExitSendData(jsonData);
	}
	public String GetSkuDetailJson(String sku){
		String json="";
		if(_platform != null){
			json=_platform.getSkuDetailJson(sku);
		}
		return json;
	}
	// Low Memory Callback. This may only work on low API Level, such as API level 14.
	@Override public void onLowMemory() {
		super.onLowMemory();
		mUnityPlayer.lowMemory();
	}

	@Override public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only TRIM_MEMORY_RUNNING_CRITICAL triggers this; the player frees memory and the game
		// object receives lowMem with "memoryLow".
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			mUnityPlayer.lowMemory();
			UnityPlayer.UnitySendMessage(strReceiveObj, "lowMem", "memoryLow");
		}

	}

	//消息震动
	public void MessageVibrate(int vibrateTime) {
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null){
			// The int time is widened to the long duration in milliseconds that vibrate takes.
			vibrator.vibrate(vibrateTime);
		}
	}

	//跳转应用市场
	public void OpenMarket(String url) {
		String marketUrl = "market://details?id=" + this.getPackageName();
		Intent oIntent = new Intent(Intent.ACTION_VIEW);
		oIntent.setData(Uri.parse(marketUrl));
		startActivity(oIntent);
	}

	/**
	 * 设置本地通知提醒
	 * @param pId          通知的Id, 同一Id的旧提醒会被替换
	 * @param pTitle       通知标题
	 * @param pContent     推送内容
	 * @param pIsDailyLoop 是否按天循环
	 * @param pIsWeekLoop  是否按周循环(仅记录日志)
	 * @param pDelaySecond 延时多少秒后发送到通知栏(> = 0)
	 * @throws IllegalArgumentException
	 */
	public void ShowNotification(int pId, String pTitle, String pContent, boolean pIsDailyLoop, boolean pIsWeekLoop, int pDelaySecond) throws IllegalArgumentException {
		// pIsWeekLoop is used only in this log line.
		Log.d("通知", "title : " + pTitle + " pContent : " + pContent + " pIsDailyLoop : " + pIsDailyLoop + " pIsWeekLoop : " + pIsWeekLoop + " pDelaySecond : " + pDelaySecond);
		if(pDelaySecond < 0) {
			throw new IllegalArgumentException("The param: pDelaySecond < 0");
		}

		Activity activity = UnityPlayer.currentActivity;

		// MsgPushReceiver gets the title, content and id as extras when the alarm fires.
		Intent oIntent = new Intent(activity, MsgPushReceiver.class);
		oIntent.putExtra("appname", this.getPackageName());
		oIntent.putExtra("title", pTitle);
		oIntent.putExtra("content", pContent);
		oIntent.putExtra("id", pId);

		//pId区分不同的闹钟; FLAG_CANCEL_CURRENT会替换同一pId之前的闹钟
		PendingIntent oPendingIntent = PendingIntent.getBroadcast(activity,
				pId, oIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager oAlarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);//初始化闹钟服务
		Calendar oTime = Calendar.getInstance();//获得时间
		// Example: a pDelaySecond of 90 sets the first trigger 90 seconds after the current
		// wall-clock time.
		oTime.add(Calendar.SECOND, pDelaySecond);
		long nWhenBootToAlarm = oTime.getTimeInMillis();//获得要设置闹钟的时间是多少

		if(pIsDailyLoop) {//如果是按天,还是一次性的
			// The interval 24 * 3600 * 1000L is 86,400,000 ms, one day; the L keeps the product in
			// long arithmetic.
			oAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nWhenBootToAlarm, 24 * 3600 * 1000L, oPendingIntent);
		}
		else {
			oAlarmManager.set(AlarmManager.RTC_WAKEUP, nWhenBootToAlarm, oPendingIntent);
		}
	}
	/**
	 * 取消指定某条已经设置的提醒
	 * @param pId 	            与ShowNotification对应的id
	 */
	public void CancleNotification(int pId) {
		Activity activity = UnityPlayer.currentActivity;
		Intent oIntent = new Intent(activity, MsgPushReceiver.class);
		// PendingIntent matching ignores extras, so this intent with the same pId finds the alarm
		// set by ShowNotification.
		PendingIntent oPendingIntent = PendingIntent.getBroadcast(activity, pId, oIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager oAlarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		oAlarmManager.cancel(oPendingIntent);

		//需要在这里移除已经通知的消息
		NotificationManager oNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes a notification already posted under the same id.
		oNotifyManager.cancel(pId);
	}

	public String GetLanguageConfig() {
		return "English,ChineseSimplified,ChineseTraditional,Turkish";
	}

	//是否使用Sdk进行资源更新，固定为不使用
	public int IsUseSDK()
	{
		return 0;
	}

	protected String updateUnityCommandLineArguments(String cmdLine)
	{
		return cmdLine;
	}

	/**
	 * Created as a field initializer, so obbDownload and InitSDK can call it even when no platform
	 * exists. Each known status becomes a Unity message carrying userInfo as it is, and any other
	 * status is ignored.
	 */
	private SDKBoardcastListener boardcastListener = new SDKBoardcastListener() {
		@Override
		public void receiveProcess(int status, String userInfo)
		{
			switch (status)
			{
				case PlatformResponseCode.Login_OK:
				//登陆成功
				UnityPlayer.UnitySendMessage(strReceiveObj, "loginSuccess", userInfo);
				break;
				case PlatformResponseCode.Pay_Success:
				//pay success
				UnityPlayer.UnitySendMessage(strReceiveObj, "paySuccess", userInfo);
				break;
				case PlatformResponseCode.Pay_Analyze:
				UnityPlayer.UnitySendMessage(strReceiveObj, "payAnalyze", userInfo);
				break;
				case PlatformResponseCode.Logout_OK:
				//登出
				UnityPlayer.UnitySendMessage(strReceiveObj, "logoutSuccess", userInfo);
				break;
				case PlatformResponseCode.SwitchAccount_OK:
				//切换账号
				UnityPlayer.UnitySendMessage(strReceiveObj, "switchSuccess", userInfo);
				break;
				case PlatformResponseCode.Share_OK:
				// The three share results send the same message, so the Unity side has to tell
				// them apart from userInfo.
				case PlatformResponseCode.Share_Cancel:
				case PlatformResponseCode.Share_Fail:
					UnityPlayer.UnitySendMessage(strReceiveObj, "shareResult", userInfo);
					break;

				case PlatformResponseCode.Exit_OK:
				UnityPlayer.UnitySendMessage(strReceiveObj, "exitGame", userInfo);
				break;

				case PlatformResponseCode.getItemPrice:
				//返回商品价格
				UnityPlayer.UnitySendMessage(strReceiveObj,"getItemPrict",userInfo);
				break;

				case PlatformResponseCode.OBB_DownLoadFinish:
				//下载OBB回调
				UnityPlayer.UnitySendMessage(strReceiveObj,"obbDownloadCallback", userInfo);
				break;
			}
		}
	};

	public enum ServerType{
		//本地调试
		Test_CompanyInternet(-101),
		Test_CompanyInternal(-100),
		Test_PengXiang(-99),
		Test_LiuYang(-98),
		Test_LiuYan(-97),
		Test_MaFei(-96),
		Test_MaXiaoTao(-95),
		Test_HongKong(-94),
		Test_Ceshi2(-93),
		Test_Shenhe(-92),
		Test_CeHua(-70),
		LocalHost(-60),
		Youyi(1),
		AndroidRelease(2),
		review(4),

		//正式
		iOSRelease(5),
		HKRelease(6),
		ENRelease(7),
		VTRelease(8),
		KRRelease(9),
		None(0);

		private Integer status;

		ServerType(final int newStatus) {
			status = newStatus;
		}

		public Integer getStatus() {
			return status;
		}

		/**
		 * The type with this status; None when no type has it.
		 */
		public static ServerType valueOf(int status) {
			// Every status in the list is distinct, so the first match is the only one; for
			// example, 7 gives ENRelease, and an unlisted value such as 3 gives None.
			for (ServerType type : values()) {
				if (type.status == status) {
					return type;
				}
			}
			return None;
		}
	}

	/**
	 * Each constant carries a fixed integer; SetConfig takes EN, whose value is 2.
	 */
	public enum LanguageType {
		CN(0 ),
		HK(1),
		EN(2),
		VT(3),
		KR(4),
		DEV(5),
		ALPHA(6);

		private Integer language;

		LanguageType(final int newLanguage) {
			language = newLanguage;
		}

		public Integer getLanguage() {
			return language;
		}
	}

	/**
	 * GetAdjustEnvironment always returns Production, whose value is 1.
	 */
	public enum AdjustEnvironment{
		Sandbox(0),
		Production(1);
		private Integer adjustEnvironment;
		AdjustEnvironment(final int newAdjustEnvironment) {
			adjustEnvironment = newAdjustEnvironment;
		}

		public Integer getAdjustEnvironment() {
			return adjustEnvironment;
		}
	}
}
