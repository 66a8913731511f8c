// Stand-in for the com.tencent.mm.sdk.modelbase BaseReq. The real SDK cannot be had here.
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
