// Stand-in for the com.google.android.gms.auth.api.signin status codes. The real library cannot
// be had here.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_IN_PROGRESS = 12502;
}
