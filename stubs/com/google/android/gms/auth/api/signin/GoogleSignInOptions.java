// Stand-in for the com.google.android.gms.auth.api.signin options and their builder. The real
// library cannot be had here; this one keeps the email request and the ID-token client id.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    final boolean requestEmail;
    final String idTokenClientId;

    private GoogleSignInOptions(boolean requestEmail, String idTokenClientId) {
        this.requestEmail = requestEmail;
        this.idTokenClientId = idTokenClientId;
    }

    public static class Builder {

        private boolean requestEmail;
        private String idTokenClientId;

        public Builder(GoogleSignInOptions base) {
            requestEmail = base.requestEmail;
            idTokenClientId = base.idTokenClientId;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestEmail, idTokenClientId);
        }
    }
}
