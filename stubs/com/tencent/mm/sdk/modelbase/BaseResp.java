// Stand-in for the com.tencent.mm.sdk.modelbase BaseResp: the error code and text of an answer.
// The real SDK cannot be had here.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    public String errStr;
}
