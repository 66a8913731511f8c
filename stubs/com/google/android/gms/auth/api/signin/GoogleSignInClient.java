// Stand-in for the com.google.android.gms.auth.api.signin client. The real library cannot be had
// here; the sign-in intent carries what was asked for, and whoever answers it sets the result
// extras read by GoogleSignIn.getSignedInAccountFromIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("idTokenClientId", options.idTokenClientId);
        intent.putExtra("requestEmail", options.requestEmail);
        return intent;
    }

    // No account is kept between sign-ins, so there is nothing to clear.
    public void signOut() {
    }
}
