// Stand-in for the com.google.android.vending.licensing LicenseChecker. The real library and its
// licence server cannot be had here. The key must still be a Base64 X.509 RSA public key, and
// every check is refused: dontAllow(NOT_LICENSED) is called from a background thread.
package com.google.android.vending.licensing;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class LicenseChecker {

    private static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
        try {
            byte[] keyBytes = Base64.getDecoder().decode(encodedPublicKey);
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an RSA public key: " + e.getMessage(), e);
        }
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        }).start();
    }
}
