/*
 * Stand-in for WeChat's open SDK IWXAPI: WeChat answers the app by intent; handleIntent reads its
 * authorization answer (_wxapi_baseresp_errcode, _wxapi_sendauth_resp_token, _wxapi_sendauth_resp_state).
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class IWXAPI {
    /**
     * Here any error-code intent becomes SendAuth.Resp; the open SDK dispatches by message type.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra("_wxapi_baseresp_errcode")) {
            return false;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
        resp.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
        resp.state = intent.getStringExtra("_wxapi_sendauth_resp_state");
        handler.onResp(resp);
        return true;
    }
}
