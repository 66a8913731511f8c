/*
 * Provides Google sign-in for the web page and reports the outcome under the event tag
 * "google_login_result". A GoogleSignInClient that asks for the email and an ID token is built
 * from the client_id of the SDK's Google Play config. This happens in the constructor or, if that
 * failed, on the first login(), and the init flag is set only then. login() signs out the cached
 * account and launches the sign-in intent from the HTML activity. The host activity must forward
 * the result to onActivityResult, which dispatches type 0 with the ID token or type 1 with a
 * reason.
 */
package com.melrodor.sdk;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.melrodor.sdk.util.ICC_Logger;

import org.json.JSONObject;

public class ICC_GoogleLogin extends ICC_FunctionBase {

    private Activity mActivity;

    private GoogleSignInClient mGoogleSignInClient;

    protected static ICC_GoogleLogin _instance;

    /**
     * Not read anywhere in this class; the client id comes from the Google Play config instead.
     */
    final private String GOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID";

    public static synchronized ICC_GoogleLogin getInstance() {
        return _instance;
    }

    public static synchronized ICC_GoogleLogin getInstance(Activity activity) {
        if (_instance == null) {
            ICC_Logger.info(String.format("ICC_GoogleLogin Initialization(Activity:%s)", activity));
            _instance = new ICC_GoogleLogin(activity);
        }
        return getInstance();
    }

    protected ICC_GoogleLogin(Activity activity) {
        super("google_login_result");
        this.mActivity = activity;

        JSONObject googlePlay = ICC_SDK_T.getInstance().getGooglePlayConfig();
        // A missing config becomes "", and optString also gives "" for an absent key, so either
        // case leaves the client unbuilt and isInit false.
        String webClientId = googlePlay == null ? "" : googlePlay.optString("client_id");
        if (webClientId != null && !webClientId.equals("")) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(webClientId)
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
            setIsInit(true);
        }
    }

    protected PriceProperty getPriceProperty(String id) {
        return null;
    }

    public void pay(String id) {
    }

    @Override
    public void getSkuDetailJson(String[] skus, ICC_Callback callback) {

    }

    @Override
    public void login() {
        // Retries the setup here, because the config may have arrived after construction.
        if (!isInit()) {
            JSONObject googlePlay = ICC_SDK_T.getInstance().getGooglePlayConfig();
            String webClientId = googlePlay == null ? "" : googlePlay.optString("client_id");
            if (webClientId == null || webClientId.equals("")) {
                dispatchEvent(generateContent(
                        1,
                        "The google login parameter cannot be empty"
                ));
                // After reporting type 1, it asks ICC_SDK_T to set the Google Play config; login
                // must be called again afterwards.
                ICC_SDK_T.getInstance().setGooglePlayConfig();
                return;
            }
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(webClientId)
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
            setIsInit(true);
        }
        // Clears the cached account before each attempt; the returned Task is not awaited.
        mGoogleSignInClient.signOut();

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ICC_SDK_T.getInstance().getHtmlActivity().startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_LOGIN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are ignored.
        if (requestCode == REQUEST_CODE_GOOGLE_LOGIN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                handleSignInResult(task);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) throws Exception {
        try {
            // getResult(ApiException.class) rethrows a failed sign-in as ApiException, which the
            // catch below turns into an event.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                dispatchEvent(generateContent(
                        0,
                        account.getIdToken()
                ));
            } else {
                dispatchEvent(generateContent(
                        1,
                        "account is null"
                ));
            }

        } catch (ApiException e) {
            e.printStackTrace();
            int statusCode = e.getStatusCode();
            // All three branches report type 1 and differ only in the message, which carries the
            // status code and its text.
            switch (statusCode) {
                case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                    dispatchEvent(generateContent(1, String
                            .format("google login cancel > code:%d  msg:%s",
                                    e.getStatusCode(), e.getStatusMessage())));
                    break;
                case GoogleSignInStatusCodes.SIGN_IN_IN_PROGRESS:
                    dispatchEvent(generateContent(1, String
                            .format("google login inProgress > code:%d  msg:%s",
                                    e.getStatusCode(), e.getStatusMessage())));
                    break;
                default:
                    dispatchEvent(generateContent(1, String
                            .format("google login fail >code:%d  msg:%s", e.getStatusCode(),
                                    e.getStatusMessage())));
            }
        }
    }

    /**
     * Clears the singleton so the next getInstance(activity) builds a new client; getInstance()
     * returns null until then.
     */
    public void destroy(){
        _instance = null;
    }
}
