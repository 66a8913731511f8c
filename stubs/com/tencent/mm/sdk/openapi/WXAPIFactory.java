// Stand-in for the com.tencent.mm.sdk.openapi WXAPIFactory. The real SDK cannot be had here. The
// api it makes reads an answer from the intent: int extra "errCode" (-1 when absent) and string
// extra "errStr", and hands it to the handler's onResp.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp = new BaseResp();
                resp.errCode = intent == null ? -1 : intent.getIntExtra("errCode", -1);
                resp.errStr = intent == null ? null : intent.getStringExtra("errStr");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
