/*
 * Robolectric tests of the game activity: start-up with all permissions and with two refused, the
 * device and config getters, site id parsing, lifecycle and input passed to the engine, and SDK
 * status codes turned into game messages. The engine's work is seen through its log lines and the
 * messages collected by Game.unityMessages. Each test that starts the game keeps the controller so
 * tearDown can hand it to Game.stop.
 */
package com.talnovan.silkroadonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.melrodor.sdk.ICC_SDK;
import com.talveza.android_sdk_core.SDKBoardcastListener;
import com.talveza.android_sdk_platform_icc_m.PlatformICCAbroad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    private ActivityController<UnityPlayerActivity> controller;

    @After
    public void tearDown() throws Exception {
        Game.stop(controller);
    }

    @Test
    public void startsWithSdkPlatformAndAccountPage() throws Exception {
        controller = Game.start();
        UnityPlayerActivity activity = controller.get();

        // After a full start the SDK singleton and the platform exist, and the account page has
        // loaded the configured address.
        assertNotNull(ICC_SDK.getInstance());
        assertTrue(Game.field(activity, "_platform") instanceof PlatformICCAbroad);
        assertEquals("https://passport.example/sdk/?game_id=1&site_id=2", shadowOf(Game.webView(activity)).getLastLoadedUrl());
        // This log line marks the end of platform creation.
        assertTrue(Game.logged("Unity", "UnityPlayerActivity CreatePlatformSDK end"));
    }

    @Test
    public void refusedPermissionsAreRequestedAndTheSdkStartsFromTheAnswer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Game.manifestPermissions());
        // Everything is granted first and then two are denied, so only those two should be
        // requested.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the refused permissions are asked for, in this order.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Nothing is created until the permission answer arrives.
        assertNull(ICC_SDK.getInstance());
        assertNull(Game.field(activity, "_platform"));

        // -1 is PERMISSION_DENIED; even with both refused, the answer starts the SDK and the
        // platform.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertNotNull(ICC_SDK.getInstance());
        assertTrue(Game.field(activity, "_platform") instanceof PlatformICCAbroad);
    }

    @Test
    public void deviceFacts() throws Exception {
        controller = Game.start();
        UnityPlayerActivity activity = controller.get();

        assertEquals(2, activity.GetSiteId());
        assertEquals(7, activity.GetPlatformType());
        assertEquals(18440, activity.GetVersionCode());
        // 100 blocks in total, 20 free and 10 available; the free space is available blocks times
        // the 4096-byte block size, 10 × 4096 = 40,960.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100, 20, 10);
        assertEquals(10L * 4096, activity.GetFreeDiskSpace());
        assertEquals("English,ChineseSimplified,ChineseTraditional,Turkish", activity.GetLanguageConfig());
        assertEquals(0, activity.IsShowLog());
        assertEquals(1, activity.IsUseHttps());
        assertEquals(0, activity.IsUseUpdate());
        assertEquals(7, activity.GetServerType());
        assertEquals(2, activity.GetLanguageType());
        assertEquals(1, activity.GetAdjustEnvironment());
        assertEquals(0, activity.IsUseSDK());

        // Level 45 on a scale of 100 gives 45; idle delivers the broadcast to the activity's
        // receiver.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Game.idle();
        assertEquals(45, activity.GetBatteryInfo());

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(wifiInfo("00:11:22:33:44:55", -50));
        // An RSSI of -50 is expected to map to the same level the platform computes for five
        // levels, and above zero.
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        Game.idle();
        assertEquals(WifiManager.calculateSignalLevel(-50, 5), activity.GetWifiState());
        assertTrue(activity.GetWifiState() > 0);
    }

    /**
     * WifiInfo has no public constructor, so the shadow builds it and sets its fields.
     */
    private static android.net.wifi.WifiInfo wifiInfo(String bssid, int rssi) {
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        return info;
    }

    @Test
    public void siteIdIsZeroWithoutANumericSiteId() {
        // With no site_id, a non-numeric one or an empty URL the result is 0; a repeated key takes
        // the last value, 12.
        assertEquals(0, withRemoteUrl("https://passport.example/sdk/?game_id=1").GetSiteId());
        assertEquals(0, withRemoteUrl("https://passport.example/sdk/?site_id=abc").GetSiteId());
        assertEquals(0, withRemoteUrl("").GetSiteId());
        assertEquals(12, withRemoteUrl("a=1&site_id=3&site_id=12").GetSiteId());
    }

    /**
     * The subclass supplies remoteUrl through getAssetJSON, and GetSiteId is called on it without
     * any lifecycle step.
     */
    private static UnityPlayerActivity withRemoteUrl(final String remoteUrl) {
        return new UnityPlayerActivity() {
            @Override
            protected JSONObject getAssetJSON() {
                try {
                    return new JSONObject().put("remoteUrl", remoteUrl);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    @Test
    public void engineGlueReachesThePlayer() throws Exception {
        controller = Game.start();
        UnityPlayerActivity activity = controller.get();

        // Each lifecycle step and input event is checked by the matching log line the engine
        // writes.
        controller.pause();
        assertTrue(Game.logged("Unity", "pause"));
        // Clearing the log keeps a resume line from start-up from satisfying the next check.
        ShadowLog.clear();
        controller.resume();
        assertTrue(Game.logged("Unity", "resume"));
        activity.onWindowFocusChanged(true);
        assertTrue(Game.logged("Unity", "windowFocusChanged true"));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The same instance after a configuration change shows the activity handled the change
        // itself instead of being recreated.
        assertSame(activity, controller.get());
        assertTrue(Game.logged("Unity", "configurationChanged"));
        assertFalse(Game.logged("Unity", "quit"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Game.logged("Unity", "injectEvent KeyEvent"));
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 2, 0));
        assertTrue(Game.logged("Unity", "injectEvent MotionEvent"));

        // RUNNING_LOW sends nothing to the game; RUNNING_CRITICAL sends exactly one low-memory
        // message.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(Game.unityMessages().isEmpty());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(Arrays.asList("MainGame lowMem memoryLow"), Game.unityMessages());
        assertTrue(Game.logged("Unity", "lowMemory"));

        activity.MessageVibrate(300);
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // An empty argument falls back to the app's own package in the store link.
        activity.OpenMarket("");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.talnovan.silkroadonline", market.getDataString());
    }

    @Test
    public void sdkStatusCodesReachTheGame() throws Exception {
        controller = Game.start();
        // The activity's listener is fed status codes directly, with no SDK round trip.
        SDKBoardcastListener listener = (SDKBoardcastListener) Game.field(controller.get(), "boardcastListener");
        ShadowLog.clear();
        // Codes 2, 11, 51 and 0 produce no message; the other eleven each send one, in call order,
        // with 40, 41 and 42 all mapping to shareResult.
        int[] codes = {1, 10, 13, 20, 30, 40, 41, 42, 50, 60, 70, 2, 11, 51, 0};
        for (int code : codes) {
            listener.receiveProcess(code, "info" + code);
        }
        List<String> expected = new ArrayList<>(Arrays.asList(
                "MainGame loginSuccess info1", "MainGame paySuccess info10", "MainGame payAnalyze info13",
                "MainGame logoutSuccess info20", "MainGame switchSuccess info30", "MainGame shareResult info40",
                "MainGame shareResult info41", "MainGame shareResult info42", "MainGame exitGame info50",
                "MainGame getItemPrict info60", "MainGame obbDownloadCallback info70"));
        assertEquals(expected, Game.unityMessages());
    }
}
