// Stand-in for the com.facebook CallbackManager. The real SDK cannot be had here. It turns the
// result of the login activity (request code LoginManager.LOGIN_REQUEST_CODE) into the login
// callback: a string extra "error" gives onError, RESULT_OK with a string extra "access_token"
// gives onSuccess, RESULT_CANCELED gives onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    // Called by LoginManager.registerCallback.
    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.LOGIN_REQUEST_CODE) {
            return false;
        }
        if (loginCallback == null) {
            return true;
        }
        String error = data == null ? null : data.getStringExtra("error");
        String token = data == null ? null : data.getStringExtra("access_token");
        if (error != null) {
            loginCallback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(token);
            AccessToken.setCurrentAccessToken(accessToken);
            loginCallback.onSuccess(new LoginResult(accessToken));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            loginCallback.onCancel();
        } else {
            loginCallback.onError(new FacebookException("login returned no access token"));
        }
        return true;
    }
}
