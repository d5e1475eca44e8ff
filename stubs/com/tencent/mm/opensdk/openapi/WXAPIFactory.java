/* Stand-in for WeChat's open SDK WXAPIFactory. */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    /**
     * appId is ignored here; the open SDK binds its API object to it.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI();
    }
}
