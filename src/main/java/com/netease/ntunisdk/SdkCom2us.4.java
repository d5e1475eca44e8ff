package com.netease.ntunisdk;
import android.text.TextUtils;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCom2us extends SdkBase {
    private Map<String, String> receiptMap = new HashMap<>();

    public Map<String, String> getJfQueryOrderlMap(OrderInfo order) {
        Map<String, String> maps = new HashMap<>();
        if (!TextUtils.isEmpty(order.getUserData())) {
            // 添加channel官方自主参数
            try {
                JSONObject extJson = new JSONObject(order.getUserData());
                // receipt组
                maps.put("receipt", extJson.optString("receipt"));
                // 订阅
                maps.put("is_subscription", extJson.optInt("channelGoodsType")==8?"1":"0");
            } catch (JSONException e) {
                // Malformed user data fails the whole query instead of returning a partial map.
                throw new RuntimeException(e);
            }
        }
        // is_sandbox is "0" only when ZONE is "REAL", and an unset ZONE counts as "REAL".
        maps.put("is_sandbox", "REAL".equals(getPropStr("ZONE", "REAL"))?"0":"1");
        UniSdkUtils.d("SdkCom2us", "maps:" + maps.toString());
        return maps;
    }

    private void saveClientLog(OrderInfo order, Object... params) {
        JSONObject infJson = new JSONObject();
        try {
            // Params are read as key/value pairs, so keys must be Strings; a trailing unpaired
            // element is ignored, and fewer than two params log an empty JSON object.
            if (params != null && 0 < params.length - 1) {
                for (int i = 0; i < params.length - 1; i = i + 2) {
                    infJson.putOpt((String) params[i], params[i + 1]);
                }
            }
            super.saveClientLog(order, infJson.toString());
        } catch (Throwable throwable) {
            UniSdkUtils.w("SdkCom2us", throwable.getMessage());
        }
    }

    /**
     * 发货后解锁消耗
     */
    protected void consume(final OrderInfo orderInfo) {
        UniSdkUtils.d("SdkCom2us", "consume : " + orderInfo);

        // The transaction id is this channel's entry in sdkPids; without it nothing is finished
        // and no log is written.
        if ((orderInfo != null && orderInfo.getSdkPids() != null && !TextUtils.isEmpty(orderInfo.getSdkPids().get(getChannel())))) {
            IAPV4.INSTANCE.transactionFinish(orderInfo.getSdkPids().get(getChannel()), new IAPV4.IAPV4TransactionFinishListener() {
                @Override
                public void onIAPV4TransactionFinish(ResultAPI resultAPI, String transactionId) {
                    if (resultAPI.isSuccess()) {
                        UniSdkUtils.d("SdkCom2us", "Success to transactionFinish");
                        // The receipt is dropped and the stored copy rewritten only after a
                        // successful finish, so a failed finish keeps its receipt for a later
                        // attempt.
                        receiptMap.remove(
                                orderInfo.getSdkPids().get(getChannel())
                        );
                        writeObjectReceiptInfo();
                    } else {
                        UniSdkUtils.d("SdkCom2us", "Failed to transactionFinish");
                    }
                    JSONObject extraJson = new JSONObject();
                    try {
                        extraJson.putOpt("func", "IAPV4.INSTANCE.transactionFinish");
                        extraJson.putOpt("step", "consume");
                        extraJson.put("raw_msg", resultAPI.getErrorMessage());
                        extraJson.put("raw_code", resultAPI.getErrorCode());
                        extraJson.putOpt("unisdk_code", orderInfo.getOrderStatus() + "");
                        extraJson.put("respCode", 0);
                        extraJson.put("respMsg", "success");
                    } catch (JSONException e) {
                        UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                    }
                    saveClientLog(null, extraJson.toString());
                }
            });
        }
    }


}
