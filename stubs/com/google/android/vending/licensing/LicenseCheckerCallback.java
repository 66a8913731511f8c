// Stand-in for the com.google.android.vending.licensing LicenseCheckerCallback. The real library
// cannot be had here.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
