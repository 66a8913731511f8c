/*
 * Robolectric tests that drive the game activity through the account page bridge from end to end.
 * Each test starts the game and triggers a call. It then reads the script the SDK sent to the
 * WebView and answers it as the page would. Finally it checks the UDP report, the messages passed
 * to Unity and the logs. The Game helpers do the starting, answering and inspecting; a UdpListener
 * created before each test captures the reports.
 */
package com.melrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.melrodor.sdk.util.PreferencesUtil;
import com.talnovan.silkroadonline.Game;
import com.talnovan.silkroadonline.UdpListener;
import com.talnovan.silkroadonline.UnityPlayerActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;
    private UdpListener udp;

    @Before
    public void setUp() throws Exception {
        udp = new UdpListener();
    }

    private void start() throws Exception {
        controller = Game.start();
        activity = controller.get();
        // Answers the page's Google Play config request. The two config tests skip this step so
        // they can watch those requests themselves.
        Game.answerConfig(activity, "{\"client_id\":\"web-client\"}");
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so the next test starts with the game stopped and a new
        // listener.
        Game.stop(controller);
        udp.close();
    }

    static JSONObject eventDetail(String script, String event) throws Exception {
        // Matches the whole script in the form ICC_ScriptBuilder writes and captures the detail
        // expression. For example, window.dispatchEvent(new CustomEvent("x", {detail: true}));
        // captures true. The event name goes into the regex unescaped, so it must contain no regex
        // characters.
        Matcher m = Pattern.compile("^window\\.dispatchEvent\\(new CustomEvent\\(\"" + event + "\", \\{detail: (.*)\\}\\)\\);$").matcher(script);
        assertTrue(script, m.find());
        // The detail may be a bare literal or a quoted string, not only an object. It is wrapped
        // as the value of key d so that any of these parses.
        return new JSONObject("{\"d\":" + m.group(1) + "}");
    }

    @Test
    public void loginReportsTheAccountAndTellsTheGame() throws Exception {
        start();
        activity.onLogin();
        String script = Game.lastScript(activity);
        // The login call carries one quoted numeric callback id, the literal that registerCallback
        // returns.
        assertTrue(script, script.matches("window\\.MELRODOR_PASSPORT\\.login\\(\"\\d+\"\\);"));

        ShadowLog.clear();
        // The answer is sent with the script's callback id. Its acct_game_user_id, 123456, then
        // appears as the report's u.
        Game.answer(activity, script, "{\"sdk_result\":0,\"sdk_message\":\"token=abc&acct_game_user_id=123456&sign=x\"}");
        // Waits for the login report, act 2, whose info is the page's sdk_result.
        JSONObject report = udp.next(2);
        assertEquals("123456", report.getString("u"));
        assertEquals(0, report.getInt("info"));
        assertTrue(Game.logged("Unity", "PlatformICCAbroad onLogin result"));
        // A successful login reaches Unity as MainGame loginSuccess with the raw sdk_message.
        assertEquals(Collections.singletonList("MainGame loginSuccess token=abc&acct_game_user_id=123456&sign=x"), Game.unityMessages());

        ShadowLog.clear();
        activity.onLogin();
        // A failed login is still reported, with info -1, but sends nothing to Unity.
        Game.answer(activity, Game.lastScript(activity), "{\"sdk_result\":-1,\"sdk_message\":\"denied\"}");
        assertEquals(-1, udp.next(2).getInt("info"));
        assertTrue(Game.unityMessages().isEmpty());
    }

    @Test
    public void logoutAndExitAnswersAreReportedAndTellTheGame() throws Exception {
        start();
        activity.onLogout();
        String script = Game.lastScript(activity);
        assertTrue(script, script.startsWith("window.MELRODOR_PASSPORT.logout("));
        ShadowLog.clear();
        Game.answer(activity, script, "{\"sdk_result\":0,\"sdk_message\":\"bye\"}");
        // Logout answers are reported under act 16, and exit answers under act 32.
        assertEquals(0, udp.next(16).getInt("info"));
        assertTrue(Game.logged("unity", "SDK Logout resultJSON{\"sdk_result\":0"));

        activity.exitGame("");
        script = Game.lastScript(activity);
        assertTrue(script, script.startsWith("window.MELRODOR_PASSPORT.exit("));
        Game.answer(activity, script, "{\"sdk_result\":0,\"sdk_message\":\"leave\"}");
        assertEquals(0, udp.next(32).getInt("info"));
        assertTrue(Game.logged("unity", "SDK exit resultJSON{\"sdk_result\":0"));
        // Both successful answers reach Unity in order, each carrying its sdk_message.
        assertEquals(Arrays.asList("MainGame logoutSuccess bye", "MainGame exitGame leave"), Game.unityMessages());
    }

    @Test
    public void payReportsTheOrderAndAnswersTheGame() throws Exception {
        start();
        // The trade string includes notify_url, sign_type and sign. The order report keeps only
        // out_trade_no and amount, in their original order.
        String tradeInfo = "out_trade_no=77&notify_url=https://n.example/x&amount=199&sign_type=RSA&sign=abc";
        activity.onPay(new JSONObject().put("TradeInfo", tradeInfo).put("OrderId", "o-1").put("productId", "gold_1").toString());

        // The order is reported under act 1000.
        JSONObject order = udp.next(1000);
        assertEquals("out_trade_no=77&amount=199", order.getString("game_order"));
        String script = Game.lastScript(activity);
        // The trade string is passed to the page unchanged as the first argument.
        assertTrue(script, script.startsWith("window.MELRODOR_PASSPORT.pay(\"" + tradeInfo + "\", \""));

        ShadowLog.clear();
        Game.answer(activity, script, "{\"sdk_result\":0,\"sdk_trade_no\":\"t1\",\"sdk_out_trade_no\":\"77\"}");
        assertEquals(0, udp.next(4).getInt("info"));
        assertEquals(1, Game.unityMessages().size());
        String message = Game.unityMessages().get(0);
        assertTrue(message, message.startsWith("MainGame payAnalyze "));
        JSONObject price = new JSONObject(message.substring("MainGame payAnalyze ".length()));
        // With no store to price gold_1, payAnalyze still reaches Unity. It carries an empty
        // amount and currency and an error naming the product.
        assertEquals("", price.getString("priceAmount"));
        assertEquals("", price.getString("priceCurrencyCode"));
        assertTrue(price.getString("error").contains("gold_1"));
    }

    @Test
    public void payCancelFailureAndBadJsonSendTheGameNothing() throws Exception {
        start();
        // Neither answer, sdk_result -3102 or -1, sends anything to Unity.
        for (String answer : new String[]{"{\"sdk_result\":-3102}", "{\"sdk_result\":-1,\"sdk_message\":\"no\"}"}) {
            activity.onPay("{\"TradeInfo\":\"a=1\",\"OrderId\":\"o\",\"productId\":\"p\"}");
            Game.answer(activity, Game.lastScript(activity), answer);
        }
        assertTrue(Game.unityMessages().isEmpty());

        String before = Game.lastScript(activity);
        // Pay input lacking TradeInfo, lacking OrderId, or not JSON at all is dropped before any
        // script is sent. The last script therefore stays the one from the loop.
        activity.onPay("{\"OrderId\":\"o\"}");
        activity.onPay("{\"TradeInfo\":\"a=1\"}");
        activity.onPay("not json");
        assertEquals(before, Game.lastScript(activity));
    }

    @Test
    public void facadeCallsReachThePage() throws Exception {
        start();
        ICC_SDK sdk = ICC_SDK.getInstance();
        // No answers are given here; only the scripts sent are checked.
        ICC_Callback ignore = resultJSON -> { };

        sdk.register(ignore);
        assertTrue(Game.lastScript(activity).startsWith("window.MELRODOR_PASSPORT.register(\""));
        sdk.center(ignore);
        assertTrue(Game.lastScript(activity).startsWith("window.MELRODOR_PASSPORT.center(\""));
        sdk.simpleCenter(ignore);
        // simpleCenter calls the page's userCenterV2.
        assertTrue(Game.lastScript(activity).startsWith("window.MELRODOR_PASSPORT.userCenterV2(\""));

        sdk.setAssistiveTouchState(true);
        // A boolean is sent as the bare detail true.
        assertEquals("true", eventDetail(Game.lastScript(activity), "assistive_touch_state").getString("d"));

        // The trigger code travels beside the data. Keys the JSON left out, such as vip, reach the
        // page as "", while extra stays a nested object.
        sdk.putAcctData("{\"roleId\":\"r1\",\"lv\":\"30\",\"extra\":{\"guild\":\"g\"}}", 3);
        JSONObject sent = eventDetail(Game.lastScript(activity), "receive_acct_data").getJSONObject("d");
        assertEquals(3, sent.getInt("trigger"));
        assertEquals("r1", sent.getJSONObject("data").getString("roleId"));
        assertEquals("30", sent.getJSONObject("data").getString("lv"));
        assertEquals("g", sent.getJSONObject("data").getJSONObject("extra").getString("guild"));
        assertEquals("", sent.getJSONObject("data").getString("vip"));

        ICC_AcctData data = new ICC_AcctData();
        data.setServerName("S1");
        // The ICC_AcctData form sends only the fields that were set, here serverName.
        sdk.putAcctData(data, 6);
        sent = eventDetail(Game.lastScript(activity), "receive_acct_data").getJSONObject("d");
        assertEquals(6, sent.getInt("trigger"));
        assertEquals("S1", sent.getJSONObject("data").getString("serverName"));

        // Trigger codes 0 and 7 are rejected with a RuntimeException, while 3 and 6 above pass.
        for (int code : new int[]{0, 7}) {
            try {
                sdk.putAcctData(data, code);
                fail("code " + code + " accepted");
            } catch (RuntimeException expected) {
            }
        }

        sdk.callFunctionWithParams(activity, 1, "x");
        // An unsupported function id only logs.
        assertTrue(Game.logged("MELRODOR", "callFunctionWithParams Empty function"));
    }

    @Test
    public void googlePlayConfigIsAskedUntilAnsweredAndStored() throws Exception {
        controller = Game.start();
        activity = controller.get();
        // Without an answer the SDK asks again, and the second ask carries callback id "2".
        Game.awaitScript(activity, "getGooglePlayConfig(\"1\")");
        String second = Game.awaitScript(activity, "getGooglePlayConfig(\"2\")");
        // sdk_message holds the config as a JSON string, escaped twice here: once for Java and
        // once for JSON.
        Game.answer(activity, second, "{\"sdk_result\":0,\"sdk_message\":\"{\\\"client_id\\\":\\\"c2\\\"}\"}");

        assertEquals("c2", ICC_SDK_T.getInstance().getGooglePlayConfig().getString("client_id"));
        // The accepted config is also stored in preferences as GOOGLE_PARAM.
        assertEquals("{\"client_id\":\"c2\"}", PreferencesUtil.getGoogleParam(activity));
        // After 3.5 s and a drained looper, no newer ask has been sent.
        Thread.sleep(3500);
        Game.idle();
        assertEquals(second, Game.lastScript(activity));
    }

    @Test
    public void storedConfigIsLoadedFirstAndFailedAnswersAreIgnored() throws Exception {
        // A config already stored under GOOGLE_PARAM is loaded at start, before the page answers.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("GOOGLE_PARAM", "{\"client_id\":\"stored\"}").commit();
        controller = Game.start();
        activity = controller.get();
        assertEquals("stored", ICC_SDK_T.getInstance().getGooglePlayConfig().getString("client_id"));

        String ask = Game.awaitScript(activity, "getGooglePlayConfig(");
        // An answer with sdk_result -1 is ignored even though it carries a config.
        Game.answer(activity, ask, "{\"sdk_result\":-1,\"sdk_message\":\"{\\\"client_id\\\":\\\"other\\\"}\"}");
        assertEquals("stored", ICC_SDK_T.getInstance().getGooglePlayConfig().getString("client_id"));
    }

    @Test
    public void pageStartsGoogleLoginAndTheResultComesBackThroughTheActivity() throws Exception {
        start();
        // Takes the object registered as MELRODOR_NATIVE and calls login as the page would; type 2
        // starts the Google sign-in here.
        Object bridge = shadowOf(Game.webView(activity)).getJavascriptInterface("MELRODOR_NATIVE");
        ((ICC_SDKCallbacks) bridge).login(2);
        // login posts to the UI thread, so the looper is drained before looking for the started
        // activity.
        Game.idle();

        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The sign-in result comes back through the activity's onActivityResult with an idToken
        // extra. The page then gets a google_login_result event with type "0" and the token as
        // msg.
        activity.onActivityResult(ICC_FunctionBase.REQUEST_CODE_GOOGLE_LOGIN, Activity.RESULT_OK,
                new Intent(signIn).putExtra("idToken", "id-token-1"));
        JSONObject result = eventDetail(Game.lastScript(activity), "google_login_result").getJSONObject("d");
        assertEquals("0", result.getString("type"));
        assertEquals("id-token-1", result.getString("msg"));
    }

    @Test
    public void destroyReleasesTheSdk() throws Exception {
        start();
        WebView webView = Game.webView(activity);
        // Creates the billing singleton so the test can check that destroy clears it.
        ICC_Billing.getInstance(activity);
        activity.onLogin();
        // A login answer makes a UDP report, which puts a live UdpThread in place to check after
        // destroy.
        Game.answer(activity, Game.lastScript(activity), "{\"sdk_result\":0}");
        udp.next(2);
        Thread udpThread = com.melrodor.sdk.util.UdpThread.getInstance();

        // Taking the activity through pause, stop and destroy clears the SDK singletons and
        // detaches the WebView. It also ends the UDP thread within 5 s.
        controller.pause().stop().destroy();
        assertNull(ICC_SDK.getInstance());
        assertNull(ICC_SDK_T.getInstance());
        assertNull(ICC_Billing.getInstance());
        assertNull(webView.getParent());
        udpThread.join(5000);
        assertFalse(udpThread.isAlive());
    }
}
