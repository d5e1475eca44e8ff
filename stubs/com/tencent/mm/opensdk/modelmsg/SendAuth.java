/* Stand-in for WeChat's open SDK SendAuth. */
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class SendAuth {
    /**
     * The open SDK's Resp also carries url, lang and country.
     */
    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
