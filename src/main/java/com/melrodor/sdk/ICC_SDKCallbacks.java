/*
 * Lays a transparent, full-screen WebView over the game activity and loads the address found under
 * remoteUrl in the ICC_SDK.conf asset. It then exposes this object to the page's script. Native
 * code stores a callback with registerCallback and puts the returned quoted id into a script run
 * through evalJavascript. When the page later calls callback with that id, the stored callback is
 * removed and run on the UI thread. The page's other bridge methods move to the UI thread and
 * start the matching login, billing, review or WeChat helper.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.melrodor.sdk.util.AssetsTool;
import com.melrodor.sdk.util.ICC_Logger;
import com.melrodor.sdk.util.LoginType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge to the account page (window.MELRODOR_PASSPORT) in a WebView laid over the game. The page
 * answers a call through MELRODOR_NATIVE.callback(id, json) with the id registerCallback gave, and
 * starts the store and sign-in providers through the other MELRODOR_NATIVE methods.
 */
public class ICC_SDKCallbacks extends ICC_SDKPermissions {

    private Activity gameActivity;
    private WebView webView;
    /**
     * Pending answers, keyed by id string. Access is guarded by this object's lock because
     * registerCallback and the bridge thread both touch the map.
     */
    private Map<String, ICC_Callback> callbacks = new HashMap<>();
    /**
     * The last id handed out. Ids start at 1 and only grow, so each pending call has its own key.
     */
    private int callbackId = 0;
    /**
     * Store channel of sites 4 and 5; it comes from a store jar, and this build ships none.
     */
    protected ICC_FunctionBase payChannel;

    ICC_SDKCallbacks(Activity activity) {
        super(activity);
        gameActivity = activity;

        webView = new WebView(activity);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches the public methods marked @JavascriptInterface under this name. Those
        // calls arrive on a WebView background thread, which is why each of them hops to the UI
        // thread.
        webView.addJavascriptInterface(this, "MELRODOR_NATIVE");
        activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        String remoteUrl = "";
        try {
            remoteUrl = new JSONObject(AssetsTool.getAssets2String(activity, "ICC_SDK.conf")).optString("remoteUrl");
        } catch (JSONException e) {
            ICC_Logger.error("ICC_SDK.conf is not JSON: " + e.getMessage());
        }
        // If the asset is missing (read as "") or is not JSON, remoteUrl stays "" and loadUrl is
        // still called with it.
        webView.loadUrl(remoteUrl);

        // setGooglePlayConfig reads the singleton, which exists only once this constructor returns.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                setGooglePlayConfig();
            }
        });
    }

    /**
     * Keeps the callback until the page answers and returns the script literal that names it.
     */
    public synchronized String registerCallback(ICC_Callback callback) {
        // The id is pre-incremented under the lock, so the first call gives "1". It is returned
        // quoted as "\"1\"", ready to paste into a script call.
        String id = String.valueOf(++callbackId);
        callbacks.put(id, callback);
        return JSONObject.quote(id);
    }

    @JavascriptInterface
    public void callback(final String id, final String json) {
        final ICC_Callback callback;
        synchronized (this) {
            // remove rather than get, so an answer is delivered only once. A second answer with
            // the same id finds nothing and is only logged.
            callback = callbacks.remove(id);
        }
        if (callback == null) {
            ICC_Logger.warn("No callback for id " + id);
            return;
        }
        // Bridge calls run off the UI thread, so the result is posted there before the callback
        // touches views or the game.
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.result(json);
            }
        });
    }

    public void evalJavascript(final String script) {
        ICC_Logger.debug("evalJavascript " + script);
        // A WebView must be driven from its own thread. A call already on the main looper runs at
        // once; any other call is queued on getHandler() instead of running on the caller's
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, null);
        } else {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    public Activity getGameActivity() {
        return gameActivity;
    }

    /**
     * The page lives in the game activity, so activities for a result start from there.
     */
    public Activity getHtmlActivity() {
        return gameActivity;
    }

    public Context getApplicationContext() {
        return gameActivity.getApplicationContext();
    }

    public ICC_FunctionBase getPayChannel() {
        return payChannel;
    }

    /**
     * Detaches the overlay so it no longer covers the game. If the WebView has no ViewGroup
     * parent, nothing happens.
     */
    public void removeAssistiveTouch() {
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    /**
     * Forwards an activity result to each login helper that already exists; a helper whose
     * getInstance() returns null is skipped. The game has to pass its onActivityResult here for
     * sign-in results to arrive.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != ICC_GoogleLogin.getInstance()) {
            ICC_GoogleLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (null != ICC_FaceBookLogin.getInstance()) {
            ICC_FaceBookLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        }
        if (null != ICC_VKLogin.getInstance()) {
            ICC_VKLogin.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void destroy() {
        // The WebView is destroyed first, then the parent's own teardown runs.
        webView.destroy();
        super.destroy();
    }

    @JavascriptInterface
    public void login(final int type) {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's integer is mapped to a LoginType. Any value other than Facebook or
                // Google only logs an error.
                LoginType loginType = LoginType.Google.valueOf(type);
                if (LoginType.Facebook == loginType) {
                    ICC_FaceBookLogin.getInstance(gameActivity).login();
                } else if (LoginType.Google == loginType) {
                    ICC_GoogleLogin.getInstance(gameActivity).login();
                } else {
                    ICC_Logger.error("Unknown login type " + type);
                }
            }
        });
    }

    @JavascriptInterface
    public void vkLogin() {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ICC_VKLogin.getInstance(gameActivity).login();
            }
        });
    }

    @JavascriptInterface
    public void pay(final String json) {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page's JSON reaches ICC_Billing unchanged.
                ICC_Billing.getInstance(gameActivity).pay(json);
            }
        });
    }

    @JavascriptInterface
    public void review() {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ICC_GoogleReview.getInstance(gameActivity).show();
            }
        });
    }

    @JavascriptInterface
    public void registerWeChat(final String appId, final String eventName) {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WXPayEntryActivity.registerAppId(appId);
                WXPayEntryActivity.registerEventName(eventName);
            }
        });
    }
}
