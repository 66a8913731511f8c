package com.melrodor.sdk.deviceInfo;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Base of the device readers: keeps the context and checks a runtime permission.
 */
public abstract class ICC_AbstractPermission {

    protected Context context;

    public ICC_AbstractPermission(Context context) {
        this.context = context;
    }

    public boolean checkPermission(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
