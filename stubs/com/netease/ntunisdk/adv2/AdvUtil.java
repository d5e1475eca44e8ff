/*
 * Stand-in for UniSDK's adv2 AdvUtil: routes the game's ad calls (methodId "loadAd" or "showAd", with
 * adUnitId and type) to the channel's ad of that ad unit, made by the channel's newAdv, and answers
 * every ad event to the game through the channel's extendFuncCall.
 */
package com.netease.ntunisdk.adv2;

import android.content.Context;

import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AdvUtil {
    private static final Map<String, AdCommonInterface> ads = new HashMap<>();
    private static final Map<String, AdUnit> units = new HashMap<>();

    /** A new start of the ad channels: no ad units yet. */
    public static synchronized void init(Context context) {
        ads.clear();
        units.clear();
    }

    public static void process(String json, SdkBase channel, Set<String> types, NewAdListener factory) throws Exception {
        JSONObject request = new JSONObject(json);
        String methodId = request.optString("methodId");
        String adUnitId = request.optString("adUnitId");
        String type = request.optString("type");
        AdCommonInterface ad;
        AdUnit unit;
        synchronized (AdvUtil.class) {
            ad = ads.get(adUnitId);
            if (ad == null && types.contains(type)) {
                ad = factory.newAdv(adUnitId, type);
                ads.put(adUnitId, ad);
                units.put(adUnitId, new AdUnit(adUnitId, type, request));
            }
            unit = units.get(adUnitId);
        }
        if (ad == null) {
            channel.extendFuncCall(request.put("respCode", 3).put("respMsg", "ad type not supported: " + type).toString());
            return;
        }
        unit.request = request;
        if ("loadAd".equals(methodId)) {
            ad.load(unit);
        } else if ("showAd".equals(methodId)) {
            ad.show(unit);
        } else {
            channel.extendFuncCall(request.put("respCode", 1).put("respMsg", "methodId not exist").toString());
        }
    }

    /** An ad event to the game: the ad unit's request with the error code (-999 for none), its message and the pairs given. */
    public static void onAdCallback(SdkBase channel, String methodId, String adUnitId, AdUnit adUnit, int code, String msg, Object... pairs) {
        try {
            JSONObject answer = new JSONObject(adUnit.request.toString()).put("channel", channel.getChannel()).put("methodId", methodId)
                    .put("adUnitId", adUnitId).put("errorCode", code).put("errorMsg", msg);
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                answer.put((String) pairs[i], pairs[i + 1]);
            }
            channel.extendFuncCall(answer.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Confirms a watched rewarded ad with UniSDK's ad-reward service. */
    public static void confirmAdv(String channel, String adUnitId, AdUnit adUnit, AdvGas.AdvGasCallback callback, boolean retry) {
        AdvGas.confirm(channel, adUnit, callback);
    }
}
