// Stand-in for the com.facebook FacebookException. The real SDK cannot be had here.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
