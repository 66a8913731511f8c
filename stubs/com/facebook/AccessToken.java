// Stand-in for the com.facebook AccessToken: the token string and the current token. The real
// SDK cannot be had here.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;

    AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
