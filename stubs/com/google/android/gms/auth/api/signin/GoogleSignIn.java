// Stand-in for the com.google.android.gms.auth.api.signin entry point. The real library cannot
// be had here. The sign-in answer is read from the result intent: a string extra "idToken" means
// success; otherwise the int extra "statusCode" (default SIGN_IN_CANCELLED) and the optional
// string extra "statusMessage" make the failure.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("idToken");
        if (idToken != null) {
            return new Task<>(new GoogleSignInAccount(idToken), null);
        }
        int statusCode = GoogleSignInStatusCodes.SIGN_IN_CANCELLED;
        String statusMessage = null;
        if (data != null) {
            statusCode = data.getIntExtra("statusCode", statusCode);
            statusMessage = data.getStringExtra("statusMessage");
        }
        if (statusMessage == null) {
            statusMessage = statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED
                    ? "sign-in cancelled" : "sign-in failed";
        }
        return new Task<>(null, new ApiException(statusCode, statusMessage));
    }
}
