// Stand-in for the com.google.android.gms.auth.api.signin account: only the ID token. The real
// library cannot be had here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
