package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges SdkBase to the Hive SDK. Activity lifecycle callbacks are forwarded to HiveActivity, and
 * payments and product queries go through IAPV4.INSTANCE.
 */
public class SdkCom2us extends SdkBase {

    /**
     * Market product id mapped to the payload JSON of its last successful purchase.
     */
    private Map<String,String> receiptMap = new HashMap();


    /*======================== SdkBase重载        ========================*/

    /**
     * 调用SDK onNewIntent
     */
    @Override
    public void sdkOnNewIntent(Intent intent) {
        UniSdkUtils.i("SdkCom2us", "sdkOnNewIntent");
        UniSdkUtils.d("SdkCom2us", "myCtx:" + myCtx);
        UniSdkUtils.d("SdkCom2us", "intent:" + intent);
        // Every forwarding method casts myCtx to Activity, so myCtx must be an Activity by the
        // time these callbacks run.
        HiveActivity.onNewIntent((Activity) myCtx, intent);
    }

    /**
     * 调用SDK onCreate
     */
    @Override
    public void sdkOnCreate(Bundle bundle) {
        UniSdkUtils.i("SdkCom2us", "sdkOnCreate, myCtx:" + myCtx);
        HiveActivity.onCreate((Activity) myCtx, bundle);
    }

    /**
     * 调用SDK onStart
     */
    @Override
    public void sdkOnStart() {
        UniSdkUtils.i("SdkCom2us", "sdkOnStart, myCtx:" + myCtx);
        HiveActivity.onStart((Activity) myCtx);
    }

    /**
     * 调用SDK onRestart
     */
    @Override
    public void sdkOnRestart() {
        HiveActivity.onRestart((Activity) myCtx);
    }

    /**
     * 调用SDK onResume
     */
    @Override
    public void sdkOnResume() {
        HiveActivity.onResume((Activity) myCtx);
    }

    /**
     * 调用SDK onPause
     */
    @Override
    public void sdkOnPause() {
        HiveActivity.onPause((Activity) myCtx);
    }

    /**
     * 调用SDK onStop
     */
    @Override
    public void sdkOnStop() {
        HiveActivity.onStop((Activity) myCtx);
    }

    /**
     * 调用SDK onRequestPermissionsResult
     */
    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        HiveActivity.onRequestPermissionsResult((Activity) myCtx, requestCode, permissions, grantResults);
    }

    /**
     * 调用SDK onActivityResult
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i("SdkCom2us", "sdkOnActivityResult, myCtx:" + myCtx);
        UniSdkUtils.d("SdkCom2us", "requestCode:" + requestCode);
        UniSdkUtils.d("SdkCom2us", "resultCode:" + resultCode);
        UniSdkUtils.d("SdkCom2us", "data:" + data);
        HiveActivity.onActivityResult((Activity) myCtx, requestCode, resultCode, data);
    }

    /**
     * Connects to the market, then buys this channel's product either as a subscription or as a
     * one-time item. The outcome is reported through the order status and checkOrderDone.
     */
    @Override
    public void checkOrder(OrderInfo order) {
        UniSdkUtils.d("SdkCom2us", "order:" + order.toString());
        Map<String, String> pidMapper = order.getSdkPids();
        // 商品id
        UniSdkUtils.d("SdkCom2us", "计费商品id列表:" + pidMapper.toString());
        String skuid = pidMapper.get(getChannel());

        UniSdkUtils.d("SdkCom2us", "商品id:" + skuid);
        UniSdkUtils.d("SdkCom2us", "商品type:" + order.getChannelGoodsTypes());

        // A null or empty channel-specific id falls back to the order's generic product id.
        if (TextUtils.isEmpty(skuid) || skuid == null) {
            // 没有规划具体计费产品ID 则使用通用产品id
            skuid = order.getProductId();
        }

        // Payload sent with the purchase and later stored in receiptMap: SDK order id, role id
        // from USERINFO_UID (empty if unset), and server id. A JSON error here aborts checkOrder
        // with an unchecked exception before any market call.
        JSONObject iapPayLoadJSONObject = new JSONObject();
        try {
            iapPayLoadJSONObject.put("sn", order.getOrderId());//SDK订单号
            iapPayLoadJSONObject.put("roleid", getPropStr("USERINFO_UID", ""));//角色ID
            iapPayLoadJSONObject.put("hostid", order.getServerId());//服务器ID
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        IAPV4 iapv4 = IAPV4.INSTANCE;
        // Effectively final copy of skuid. The listeners below capture it, and skuid itself may be
        // reassigned above.
        String finalSkuid = skuid;
        iapv4.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> arrayList) {
                // On a connect failure no product lookup or purchase runs, and the order ends with
                // status 3 below.
                if (resultAPI.isSuccess()) {
                    UniSdkUtils.d("SdkCom2us", "商品id:" + finalSkuid);
                    // Only a goods type of 8 for this channel takes the subscription path. A
                    // missing type map or a missing channel key falls through to the one-time
                    // purchase. The stored value is cast to Integer, so a value of any other type
                    // throws here.
                    if (order.getChannelGoodsTypes() != null && order.getChannelGoodsTypes().containsKey(getChannel()) && ((Integer) order.getChannelGoodsTypes().get(getChannel())) == 8) {
                        IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                            @Override
                            public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> arrayList, int i) {
                                // The lookup result is only logged; the purchase goes ahead
                                // whether or not the lookup succeeded.
                                UniSdkUtils.d("SdkCom2us", "getProductInfo:" + resultAPI.getErrorMessage());
                                IAPV4.IAPV4PurchaseParam purchaseParam =  new IAPV4.IAPV4PurchaseParam.Builder()
                                        .setMarketPid(finalSkuid)
                                        .setOldMarketPid(getPropStr("oldMarketPid",""))
                                        .setIapPayload(iapPayLoadJSONObject.toString())
                                        .setOfferToken(getPropStr("offerIdToken",""))
                                        .build();
                                //清除存储的购买参数
                                setPropStr("oldMarketPid","");
                                // Both values are read into the builder above and then blanked, so
                                // they apply to this one subscription purchase only. They are
                                // cleared before the result arrives, so a failed purchase does not
                                // keep them either.
                                setPropStr("offerIdToken","");

                                IAPV4.INSTANCE.purchaseSubscription(purchaseParam, (resultAPI1, iapV4Receipt) -> {
                                    UniSdkUtils.d("SdkCom2us", "result:" + resultAPI1.getMessage());
                                    UniSdkUtils.d("SdkCom2us", "iapV4Receipt:" + iapV4Receipt);
                                    // The receipt is attached to the order whenever one is
                                    // returned, before success is checked, so a failed purchase
                                    // can still carry receipt data.
                                    if (iapV4Receipt != null) {
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("receipt", iapV4Receipt.getBypassInfo());
                                            jsonObject.put("channelGoodsType", order.getChannelGoodsTypes().get(getChannel()));
                                            order.setUserData(jsonObject.toString());
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                    if (resultAPI1.isSuccess()) {
                                        UniSdkUtils.d("SdkCom2us", "onSuccess:");
                                        //购买成功后写入收据数据
                                        receiptMap.put(finalSkuid , iapPayLoadJSONObject.toString());
                                        writeObjectReceiptInfo();

                                        //道具发放
                                        order.setOrderStatus(2);
                                        //日志
                                        JSONObject extraJson = new JSONObject();
                                        // A JSON error while building the log is only printed, so
                                        // the client log is still saved with whatever fields were
                                        // added.
                                        try {
                                            extraJson.putOpt("func", "IAPV4.INSTANCE.purchaseSubscription");
                                            extraJson.putOpt("step", "checkOrderDone");
                                            extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                            extraJson.put("raw_code", resultAPI.getErrorCode());
                                            extraJson.putOpt("unisdk_code", "" + order.getOrderStatus());
                                        } catch (JSONException jsonException) {
                                            UniSdkUtils.d("SdkCom2us", "extraJson:" + jsonException.getMessage());
                                        }
                                        saveClientLog(order, extraJson.toString());

                                        //发货
                                        checkOrderDone(order);
                                    } else {
                                        UniSdkUtils.d("SdkCom2us", "onFailed:" +  resultAPI1.getErrorMessage());
                                        UniSdkUtils.d("SdkCom2us", "onFailed code:" +  resultAPI1.getErrorCode());
                                        //道具发放
                                        order.setOrderStatus(3);
                                        //日志
                                        JSONObject extraJson = new JSONObject();
                                        try {
                                            extraJson.putOpt("func", "IAPV4.INSTANCE.purchaseSubscription");
                                            extraJson.putOpt("step", "checkOrderDone");
                                            extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                            extraJson.put("raw_code", resultAPI.getErrorCode());
                                            extraJson.putOpt("unisdk_code", "" + order.getOrderStatus());
                                        } catch (JSONException jsonException) {
                                            UniSdkUtils.d("SdkCom2us", "extraJson:" + jsonException.getMessage());
                                        }
                                        saveClientLog(order, extraJson.toString());
                                        //发货
                                        checkOrderDone(order);
                                    }
                                });
                            }
                        });
                    } else {
                        IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                            @Override
                            public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> arrayList, int i) {
                                // As in the subscription branch, the lookup result is only logged
                                // and the purchase is started regardless.
                                UniSdkUtils.d("SdkCom2us", "getProductInfo:" + resultAPI.getErrorMessage());

                                IAPV4.INSTANCE.purchase(finalSkuid, iapPayLoadJSONObject.toString(), new IAPV4.IAPV4PurchaseListener() {
                                    @Override
                                    public void onIAPV4Purchase(ResultAPI result, IAPV4.IAPV4Receipt iapV4Receipt) {
                                        UniSdkUtils.d("SdkCom2us", "result:" + result.getMessage());
                                        UniSdkUtils.d("SdkCom2us", "iapV4Receipt:" + iapV4Receipt);
                                        if (iapV4Receipt != null) {
                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("receipt", iapV4Receipt.getBypassInfo());
                                                jsonObject.put("channelGoodsType", order.getChannelGoodsTypes().get(getChannel()));
                                                order.setUserData(jsonObject.toString());
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                        if (result.isSuccess()) {
                                            UniSdkUtils.d("SdkCom2us", "onSuccess:");

                                            //购买成功后写入收据数据
                                            receiptMap.put(finalSkuid , iapPayLoadJSONObject.toString());
                                            writeObjectReceiptInfo();

                                            //道具发放
                                            order.setOrderStatus(2);
                                            //日志
                                            JSONObject extraJson = new JSONObject();
                                            try {
                                                extraJson.putOpt("func", "IAPV4.INSTANCE.purchase");
                                                extraJson.putOpt("step", "checkOrderDone");
                                                extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                                extraJson.put("raw_code", resultAPI.getErrorCode());
                                                extraJson.putOpt("unisdk_code", "" + order.getOrderStatus());
                                            } catch (JSONException jsonException) {
                                                UniSdkUtils.d("SdkCom2us", "extraJson:" + jsonException.getMessage());
                                            }
                                            saveClientLog(order, extraJson.toString());
                                            //发货
                                            checkOrderDone(order);
                                        } else {
                                            UniSdkUtils.d("SdkCom2us", "onFailed:" + result.getErrorMessage());
                                            UniSdkUtils.d("SdkCom2us", "onFailed code:" + result.getErrorCode());
                                            //道具发放
                                            order.setOrderStatus(3);
                                            //日志
                                            JSONObject extraJson = new JSONObject();
                                            try {
                                                extraJson.putOpt("func", "IAPV4.INSTANCE.purchase");
                                                extraJson.putOpt("step", "checkOrderDone");
                                                extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                                extraJson.put("raw_code", resultAPI.getErrorCode());
                                                extraJson.putOpt("unisdk_code", "" + order.getOrderStatus());
                                            } catch (JSONException jsonException) {
                                                UniSdkUtils.d("SdkCom2us", "extraJson:" + jsonException.getMessage());
                                            }
                                            saveClientLog(order, extraJson.toString());
                                            //发货
                                            checkOrderDone(order);
                                        }
                                    }
                                });
                            }
                        });
                    }
                } else {
                    UniSdkUtils.d("SdkCom2us", "onFailed:" +  resultAPI.getErrorMessage());
                    UniSdkUtils.d("SdkCom2us", "onFailed code:" +  resultAPI.getErrorCode());
                    //道具发放
                    order.setOrderStatus(3);
                    //日志
                    JSONObject extraJson = new JSONObject();
                    try {
                        extraJson.putOpt("func", "IAPV4.INSTANCE.marketConnect");
                        extraJson.putOpt("step", "checkOrderDone");
                        extraJson.put("raw_msg", resultAPI.getErrorMessage());
                        extraJson.put("raw_code", resultAPI.getErrorCode());
                        extraJson.putOpt("unisdk_code", "" + order.getOrderStatus());
                    } catch (JSONException jsonException) {
                        UniSdkUtils.d("SdkCom2us", "extraJson:" + jsonException.getMessage());
                    }
                    saveClientLog(order, extraJson.toString());
                    //发货
                    checkOrderDone(order);
                }
            }
        });
    }

    /**
     * Looks up store details for the given ids and hands the matches to querySkuDetailsDone.
     */
    @Override
    public void querySkuDetails(String productType, List<String> skuList) {
        UniSdkUtils.i("SdkCom2us", "querySkuDetails。。。");
        UniSdkUtils.d("SdkCom2us", "itemType:" + productType);
        // Only "subs", in any letter case, queries the subscription catalogue. Any other type,
        // including null, queries regular products.
        if("subs".equalsIgnoreCase(productType)){
            IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> list , int i) {
                    UniSdkUtils.d("SdkCom2us", "responseCode:" + resultAPI.getCode());
                    // An empty or missing product list returns without calling
                    // querySkuDetailsDone, so the caller gets no result for this query.
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + list.size());
                    List<SkuDetailsInfo> skuDetailsList = new ArrayList();
                    // Results follow the order of skuList. Ids not in the market list are left
                    // out, and an id repeated in skuList yields a repeated entry.
                    for (String sku : skuList) {
                        for (IAPV4.IAPV4Product skuDetails : list) {
                            if (skuDetails.getMarketPid().equals(sku)) {
                                SkuDetailsInfo info = new SkuDetailsInfo(
                                        skuDetails.getMarketPid(),
                                        skuDetails.getProductType(),
                                        String.valueOf(skuDetails.getPrice()),
                                        null,
                                        skuDetails.getCurrency(),
                                        skuDetails.getTitle(),
                                        skuDetails.getDescription());
                                UniSdkUtils.d("SdkCom2us", info.toString());
                                skuDetailsList.add(info);
                            }
                        }
                    }
                    querySkuDetailsDone(skuDetailsList);
                }
            });
        }else{
            IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> list , int i) {
                    UniSdkUtils.d("SdkCom2us", "responseCode:" + resultAPI.getCode());
                    // As in the subscription branch, an empty or missing list ends the query with
                    // no callback.
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + list.size());
                    List<SkuDetailsInfo> skuDetailsList = new ArrayList();
                    for (String sku : skuList) {
                        for (IAPV4.IAPV4Product skuDetails : list) {
                            if (skuDetails.getMarketPid().equals(sku)) {
                                SkuDetailsInfo info = new SkuDetailsInfo(
                                        skuDetails.getMarketPid(),
                                        skuDetails.getProductType(),
                                        String.valueOf(skuDetails.getPrice()),
                                        null,
                                        skuDetails.getCurrency(),
                                        skuDetails.getTitle(),
                                        skuDetails.getDescription());
                                UniSdkUtils.d("SdkCom2us", info.toString());
                                skuDetailsList.add(info);
                            }
                        }
                    }
                    querySkuDetailsDone(skuDetailsList);
                }
            });
        }
    }

}
