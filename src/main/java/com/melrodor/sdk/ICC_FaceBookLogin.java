/*
 * Wraps the Facebook SDK's LoginManager as a login feature that reports its outcome to the web
 * page under the event tag "facebook_login_result". The constructor registers one callback on a
 * new CallbackManager; login() or loginWithFriendPermissions() opens the read-permission flow from
 * the HTML activity. The result comes back only when the host activity forwards onActivityResult
 * here, and the callback then dispatches type 0 with the access token, type 1 on cancel or type 2
 * with the error message.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melrodor.sdk.util.ICC_Logger;

import java.util.Arrays;

public class ICC_FaceBookLogin extends ICC_FunctionBase {

    private Activity mActivity;

    /**
     * The single instance, created by the Activity overload of getInstance.
     */
    protected static ICC_FaceBookLogin _instance;

    /**
     * Bridges activity results into the callback registered in the constructor.
     */
    private CallbackManager callbackManager;

    public static synchronized ICC_FaceBookLogin getInstance() {
        // Null until the Activity overload has run.
        return _instance;
    }

    /**
     * Creates the instance only on the first call; later calls ignore the activity passed in.
     */
    public static synchronized ICC_FaceBookLogin getInstance(Activity activity) {
        if (_instance == null) {
            ICC_Logger.info("ICC_FaceBookLogin Initialization");
            _instance = new ICC_FaceBookLogin(activity);
        }
        return getInstance();
    }

    protected ICC_FaceBookLogin(Activity activity) {
        super("facebook_login_result");
        this.mActivity = activity;
        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the LoginManager singleton when the instance is built.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The token is read from the current AccessToken rather than from
                        // loginResult.
                        dispatchEvent(
                                generateContent(
                                        0,
                                        AccessToken.getCurrentAccessToken().getToken()
                                )
                        );
                    }

                    @Override
                    public void onCancel() {
                        dispatchEvent(
                                generateContent(
                                        1,
                                        "login cancel"
                                )
                        );
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        dispatchEvent(
                                generateContent(
                                        2,
                                        exception.getMessage()
                                )
                        );
                    }
                });
    }

    protected PriceProperty getPriceProperty(String id) {
        return null;
    }

    protected void pay(String id) {
    }

    @Override
    protected void getSkuDetailJson(String[] skus, ICC_Callback callback) {

    }

    @Override
    public void login() {
        // Opens the flow from the SDK's HTML activity, not from mActivity, asking only for
        // public_profile.
        LoginManager.getInstance().logInWithReadPermissions(
                ICC_SDK_T.getInstance().getHtmlActivity(),
                Arrays.asList("public_profile")
        );
    }

    public void loginWithFriendPermissions() {
        // Same flow as login(), but also asks for user_friends.
        LoginManager.getInstance().logInWithReadPermissions(
                ICC_SDK_T.getInstance().getHtmlActivity(),
                Arrays.asList("public_profile","user_friends")
        );
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding none of the callbacks above fire.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
