// Stand-in for the com.tencent.mm.sdk.openapi IWXAPI. The real SDK cannot be had here.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
