/*
 * Robolectric tests of the sign-in, review and WeChat pay paths that the web page reaches through
 * its JavaScript bridge. start boots the activity, answers its config and fetches the object
 * registered on the game's WebView as "MELRODOR_NATIVE". Tests call that object, then replay each
 * provider's answer through onActivityResult or by creating the pay result activity. result pulls
 * the event's "d" object out of the last script the WebView ran, and assertResult checks its type
 * and the start of its msg.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.talnovan.silkroadonline.Game;
import com.talnovan.silkroadonline.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Sign-in services are stand-ins: each test plays their answer as the activity result they would give. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private ICC_SDKCallbacks page;

    private void start(String config) throws Exception {
        controller = Game.start();
        activity = controller.get();
        Game.answerConfig(activity, config);
        // page is the bridge object the page scripts call; the tests call it directly as the page
        // would.
        page = (ICC_SDKCallbacks) shadowOf(Game.webView(activity)).getJavascriptInterface("MELRODOR_NATIVE");
    }

    @After
    public void tearDown() throws Exception {
        Game.stop(controller);
    }

    private JSONObject result(String event) throws Exception {
        // Only the last script is read, so this must run after the step that raised the event and
        // before anything else runs a script.
        return AccountPageTest.eventDetail(Game.lastScript(activity), event).getJSONObject("d");
    }

    private void assertResult(String event, String type, String msg) throws Exception {
        JSONObject result = result(event);
        assertEquals(type, result.getString("type"));
        // The actual msg is the failure text, and only its start is compared.
        assertTrue(result.getString("msg"), result.getString("msg").startsWith(msg));
    }

    @Test
    public void googleLoginFailuresNameTheirCode() throws Exception {
        start("{\"client_id\":\"web-client\"}");
        // Login type 2 starts Google sign-in for a result under REQUEST_CODE_GOOGLE_LOGIN, passing
        // the config's client_id as idTokenClientId.
        page.login(2);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ICC_FunctionBase.REQUEST_CODE_GOOGLE_LOGIN, signIn.requestCode);
        assertEquals("web-client", signIn.intent.getStringExtra("idTokenClientId"));

        // With no data the failure is reported as a cancel with code 12501; a statusCode of 12502
        // is reported as in progress, and any other code, such as 7, as a plain failure naming it.
        activity.onActivityResult(ICC_FunctionBase.REQUEST_CODE_GOOGLE_LOGIN, Activity.RESULT_CANCELED, null);
        assertResult("google_login_result", "1", "google login cancel > code:12501");
        activity.onActivityResult(ICC_FunctionBase.REQUEST_CODE_GOOGLE_LOGIN, Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 12502));
        assertResult("google_login_result", "1", "google login inProgress > code:12502");
        activity.onActivityResult(ICC_FunctionBase.REQUEST_CODE_GOOGLE_LOGIN, Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 7));
        assertResult("google_login_result", "1", "google login fail >code:7");
    }

    @Test
    public void googleLoginWithoutClientIdAsksForTheConfigAgain() throws Exception {
        // Without client_id the login fails at once, the page is asked again through
        // getGooglePlayConfig(, and no sign-in activity starts.
        start("{}");
        page.login(2);
        assertResult("google_login_result", "1", "The google login parameter cannot be empty");
        Game.awaitScript(activity, "getGooglePlayConfig(", Game.lastScript(activity));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void facebookLoginSuccessCancelAndError() throws Exception {
        start("{}");
        // Login type 1 starts Facebook login under LoginManager's request code.
        page.login(1);
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // Three answers on the same request code: RESULT_OK with a token gives type 0 with the
        // token, a cancel gives type 1, and RESULT_OK carrying an error gives type 2 with the
        // error text.
        activity.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-token"));
        assertResult("facebook_login_result", "0", "fb-token");
        activity.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
        assertResult("facebook_login_result", "1", "login cancel");
        activity.onActivityResult(LoginManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("error", "network down"));
        assertResult("facebook_login_result", "2", "network down");
    }

    @Test
    public void vkLoginWithoutItsJarOnlyLogs() throws Exception {
        start("{}");
        // A snapshot of the last script shows the VK call runs no script; it only logs and starts
        // no activity.
        String before = Game.lastScript(activity);
        page.vkLogin();
        assertTrue(Game.logged("MELRODOR", "VKLogin jar not exists"));
        assertEquals(before, Game.lastScript(activity));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void reviewRequestsAndLaunchesTheFlow() throws Exception {
        start("{}");
        // The review flow is checked only through its log line.
        page.review();
        assertTrue(Game.logged("MELRODOR", "ICC_GoogleReview1  status(true)"));
    }

    @Test
    public void weChatPayResultIsDispatchedUnderTheRegisteredEvent() throws Exception {
        start("{}");
        // The pay result is raised under the event name registered here; creating
        // WXPayEntryActivity with errCode and errStr extras is enough to dispatch it and finish
        // the activity.
        page.registerWeChat("wx-app", "wechat_pay_result");
        ActivityController<WXPayEntryActivity> wx = Robolectric.buildActivity(WXPayEntryActivity.class,
                new Intent().putExtra("errCode", -2).putExtra("errStr", "user cancelled")).create();

        JSONObject result = result("wechat_pay_result");
        assertEquals(-2, result.getInt("errCode"));
        assertEquals("user cancelled", result.getString("errStr"));
        assertTrue(wx.get().isFinishing());
    }
}
