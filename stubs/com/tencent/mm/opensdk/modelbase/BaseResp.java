/* Stand-in for WeChat's open SDK BaseResp (WeChat sign-in is a sign-in service, not rebuilt). */
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    /**
     * The open SDK has more codes, such as ERR_AUTH_DENIED (-4).
     */
    public static final int ERR_OK = 0;
    public static final int ERR_USER_CANCEL = -2;

    public int errCode;
}
