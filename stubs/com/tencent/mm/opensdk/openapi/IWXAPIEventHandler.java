/* Stand-in for WeChat's open SDK IWXAPIEventHandler. */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    /**
     * The open SDK's handler also has onReq, for requests from WeChat.
     */
    void onResp(BaseResp resp);
}
