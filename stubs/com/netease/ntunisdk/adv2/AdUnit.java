/* Stand-in for UniSDK's adv2 AdUnit: an ad unit of the game, its latest request, and when its ad showed and finished. */
package com.netease.ntunisdk.adv2;

import org.json.JSONObject;

public class AdUnit {
    final String adUnitId;
    final String type;
    JSONObject request;
    long showTime;
    long finishTime;

    AdUnit(String adUnitId, String type, JSONObject request) {
        this.adUnitId = adUnitId;
        this.type = type;
        this.request = request;
    }

    public void markShowTime() {
        showTime = System.currentTimeMillis();
    }

    public void markFinishTime() {
        finishTime = System.currentTimeMillis();
    }
}
