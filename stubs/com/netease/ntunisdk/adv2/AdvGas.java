/*
 * Stand-in for UniSDK's adv2 AdvGas, the client of UniSDK's ad-reward service (a server that is not
 * rebuilt): it confirms the reward of a rewarded ad that showed, once per show, and keeps the
 * confirmed rewards.
 */
package com.netease.ntunisdk.adv2;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdvGas {
    public enum AdvGasCallbackResult { SUCCESS, FAIL }

    public interface AdvGasCallback {
        void onResult(AdvGasCallbackResult result, String data);
    }

    /** The rewards confirmed so far: channel, ad unit, goods and how long the ad was watched. */
    public static final List<JSONObject> confirmed = Collections.synchronizedList(new ArrayList<>());

    static void confirm(String channel, AdUnit adUnit, AdvGasCallback callback) {
        try {
            if (adUnit.showTime == 0) {
                callback.onResult(AdvGasCallbackResult.FAIL, "{\"msg\":\"the ad did not show\"}");
                return;
            }
            JSONObject reward = new JSONObject().put("channel", channel).put("adUnitId", adUnit.adUnitId)
                    .put("goodsId", adUnit.request.opt("goodsId")).put("goodsCount", adUnit.request.opt("goodsCount"))
                    .put("watch_ms", (adUnit.finishTime > adUnit.showTime ? adUnit.finishTime : System.currentTimeMillis()) - adUnit.showTime);
            adUnit.showTime = 0;
            confirmed.add(reward);
            callback.onResult(AdvGasCallbackResult.SUCCESS, reward.toString());
        } catch (Exception e) {
            callback.onResult(AdvGasCallbackResult.FAIL, String.valueOf(e));
        }
    }
}
