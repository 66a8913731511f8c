// Stand-in for the com.google.android.vending.licensing AESObfuscator. The real library cannot be
// had here; this one only keeps what it was made from, since nothing here is stored obfuscated.
package com.google.android.vending.licensing;

public class AESObfuscator {

    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
