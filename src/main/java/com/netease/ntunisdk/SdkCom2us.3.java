package com.netease.ntunisdk;

import android.text.TextUtils;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel adapter for the Hive IAPV4 market. On each game login it restores unfinished purchases
 * and sends each one through checkOrderDone with a client log entry.
 */
public class SdkCom2us extends SdkBase {
    /**
     * Set only by a successful marketConnect inside gameLoginSuccess. It decides whether the next
     * login reconnects or only restores.
     */
    private boolean isMarketConnect = false;
    /**
     * Read by market product id. A non-empty value must be a JSON object string; its "sn",
     * "hostid" and "roleid" fill the restored order.
     */
    private Map<String, String> receiptMap = new HashMap<>();

    /**
     * Runs after the game login and re-submits purchases the market still reports, both one-time
     * products and subscriptions. The market is connected first if this instance has not connected
     * yet.
     */
    protected void gameLoginSuccess() {
        if (isMarketConnect) {
            IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> inventory) {
                    UniSdkUtils.i("SdkCom2us","restore onReceiveInfo: "+inventory);

                    // The whole inventory is serialized first so each receipt's log entry can
                    // include the full restore result.
                    JSONArray resultJsonArray = new JSONArray();
                    JSONObject extraJson = new JSONObject();
                    if (resultAPI.isSuccess()) {
                        if (inventory != null) {
                            for (int i = 0; i < inventory.size(); i++) {
                                resultJsonArray.put(inventory.get(i).toJSON());
                            }
                        }

                        // A successful restore with a null or empty inventory checks no orders and
                        // writes no client log.
                        if (inventory != null) {
                            for (IAPV4.IAPV4Receipt p : inventory) {
                                UniSdkUtils.d("SdkCom2us", "Query inventory:" + p.toString());

                                String pid = p.getProduct().getMarketPid();
                                final OrderInfo orderInfo = new OrderInfo(pid);
                                // Every restored receipt starts at status 10. Only a failed gas3
                                // createOrder in this method changes it, to 3.
                                orderInfo.setOrderStatus(10);
                                JSONObject user_data_json = new JSONObject();
                                try {
                                    // The market's bypass info is passed through unchanged as the
                                    // receipt inside the user data.
                                    user_data_json.put("receipt", p.getBypassInfo());
                                    // channelGoodsType 0 marks receipts from restore. The
                                    // subscription listeners send 8 with the same receipt layout.
                                    user_data_json.put("channelGoodsType", 0);
                                    orderInfo.setUserData(user_data_json.toString());
                                } catch (JSONException e) {
                                    // A JSON failure here is rethrown unchecked, so it escapes the
                                    // restore listener and skips the remaining receipts.
                                    throw new RuntimeException(e);
                                }
                                JSONObject receiptOrderInfo = null;
                                try {
                                    // A receiptMap entry for this market product id takes priority
                                    // over creating an order. A missing or empty entry falls
                                    // through to the gas3 or gas2 path. An entry that is not valid
                                    // JSON throws out of the listener and stops the rest of the
                                    // inventory.
                                    receiptOrderInfo = !TextUtils.isEmpty(receiptMap.get(pid)) ? new JSONObject(receiptMap.get(pid)) : null;
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                // The stored JSON supplies the order id, server and role through
                                // the "sn", "hostid" and "roleid" keys. optString yields an empty
                                // string for any key that is absent.
                                if (receiptOrderInfo != null) {
                                    orderInfo.setOrderId(receiptOrderInfo.optString("sn"));
                                    orderInfo.setServerId(receiptOrderInfo.optString("hostid"));
                                    orderInfo.setUserName(receiptOrderInfo.optString("roleid"));
                                    checkOrderDone(orderInfo);
                                } else if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
                                    UniSdkUtils.d("SdkCom2us", "using gas3");
                                    // createOrder is asked for an id only when the order has none.
                                    // An order that already has an id goes straight to
                                    // checkOrderDone.
                                    if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                        UniSdkUtils.d("SdkCom2us", "orderInfo pid:" + orderInfo.getProductId());
                                        JfGas mJfGas = new JfGas((SdkBase) SdkMgr.getInst());
                                        mJfGas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                            @Override
                                            public void callbackResult(String arg0) {
                                                try {
                                                    JSONObject json = new JSONObject(arg0);

                                                    int code = json.optInt("code");
                                                    // Only code 200 supplies an order id. Any other
                                                    // code, a missing code (optInt gives 0) or an
                                                    // unparsable reply marks the order with status 3 and
                                                    // leaves its id unset.
                                                    if (200 == code) {
                                                        String sn = json.optString("sn");
                                                        orderInfo.setOrderId(sn);
                                                    } else {
                                                        orderInfo.setOrderStatus(3);
                                                    }
                                                } catch (JSONException e) {
                                                    UniSdkUtils.e("SdkCom2us", "promo codes createorderInfo fail:" + e.getMessage());
                                                    orderInfo.setOrderStatus(3);
                                                }
                                                // checkOrderDone runs whether createOrder succeeded
                                                // or failed. Every restored receipt that takes this
                                                // path gets exactly one check.
                                                checkOrderDone(orderInfo);
                                            }
                                        });
                                    } else {
                                        checkOrderDone(orderInfo);
                                    }
                                } else {
                                    UniSdkUtils.d("SdkCom2us", "using gas2");
                                    if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                        UniSdkUtils.d("SdkCom2us", "gen unisdkOrderId");
                                        // gas2 has no server order, so a random UUID gives the
                                        // restored receipt an order id before it is checked.
                                        orderInfo.setOrderId(UUID.randomUUID().toString());
                                    }
                                    checkOrderDone(orderInfo);
                                }

                                try {
                                    extraJson.putOpt("func", "IAPV4.INSTANCE.restore");
                                    extraJson.putOpt("step", "checkOrderDone");
                                    extraJson.putOpt("result", resultJsonArray.toString());
                                    extraJson.putOpt("unisdk_code", orderInfo.getOrderStatus() + "");
                                    extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                    extraJson.put("raw_code", resultAPI.getErrorCode());
                                    extraJson.put("respCode", 0);
                                    extraJson.put("respMsg", "success");
                                } catch (JSONException e) {
                                    UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                                }

                                // extraJson is reused for every receipt, so each put overwrites
                                // the previous receipt's values. Each saved log carries the whole
                                // inventory plus this receipt's status. On the gas3 path
                                // createOrder answers through a callback, so the status logged
                                // here can still be the initial 10.
                                saveClientLog(orderInfo, extraJson.toString());
                            }

                        }
                    } else {
                        try {
                            extraJson.putOpt("func", "IAPV4.INSTANCE.restore");
                            extraJson.putOpt("step", "checkOrderDone");
                            extraJson.put("raw_msg", resultAPI.getErrorMessage());
                            extraJson.put("raw_code", resultAPI.getErrorCode());
                            extraJson.put("respCode", 0);
                            extraJson.put("respMsg", "success");
                        } catch (JSONException e) {
                            UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                        }

                        // A failed restore writes one log with no order attached. No receipts are
                        // processed, so nothing is retried until the next login.
                        saveClientLog(null, extraJson.toString());
                    }

                }
            });

            // restoreSubscription is issued right after restore without waiting for it. The two
            // listeners may run in either order and each handles its own receipts.
            IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> inventory) {
                    UniSdkUtils.i("SdkCom2us","restoreSubscription onReceiveInfo: "+inventory);

                    JSONArray resultJsonArray = new JSONArray();
                    JSONObject extraJson = new JSONObject();
                    // Same handling as the restore listener above, for subscription receipts.
                    if (resultAPI.isSuccess()) {
                        if (inventory != null) {
                            for (int i = 0; i < inventory.size(); i++) {
                                resultJsonArray.put(inventory.get(i).toJSON());
                            }
                        }

                        if (inventory != null) {
                            for (IAPV4.IAPV4Receipt p : inventory) {
                                UniSdkUtils.d("SdkCom2us", "Query inventory:" + p.toString());

                                // The market product id is both the OrderInfo product id and the
                                // receiptMap key.
                                String pid = p.getProduct().getMarketPid();
                                final OrderInfo orderInfo = new OrderInfo(pid);
                                orderInfo.setOrderStatus(10);
                                JSONObject user_data_json = new JSONObject();
                                try {
                                    user_data_json.put("receipt", p.getBypassInfo());
                                    // Receipts from restoreSubscription are sent with
                                    // channelGoodsType 8, unlike the 0 used for restore.
                                    user_data_json.put("channelGoodsType", 8);
                                    orderInfo.setUserData(user_data_json.toString());
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                JSONObject receiptOrderInfo = null;
                                try {
                                    // Same lookup rule as for restored products. Invalid JSON
                                    // throws and stops the loop.
                                    receiptOrderInfo = !TextUtils.isEmpty(receiptMap.get(pid)) ? new JSONObject(receiptMap.get(pid)) : null;
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                if (receiptOrderInfo != null) {
                                    orderInfo.setOrderId(receiptOrderInfo.optString("sn"));
                                    orderInfo.setServerId(receiptOrderInfo.optString("hostid"));
                                    orderInfo.setUserName(receiptOrderInfo.optString("roleid"));
                                    checkOrderDone(orderInfo);
                                } else if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
                                    UniSdkUtils.d("SdkCom2us", "using gas3");
                                    if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                        UniSdkUtils.d("SdkCom2us", "orderInfo pid:" + orderInfo.getProductId());
                                        JfGas mJfGas = new JfGas((SdkBase) SdkMgr.getInst());
                                        // As in the restore branch, the subscription order is
                                        // checked from inside the createOrder callback.
                                        mJfGas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                            @Override
                                            public void callbackResult(String arg0) {
                                                try {
                                                    JSONObject json = new JSONObject(arg0);

                                                    int code = json.optInt("code");
                                                    if (200 == code) {
                                                        String sn = json.optString("sn");
                                                        orderInfo.setOrderId(sn);
                                                    } else {
                                                        orderInfo.setOrderStatus(3);
                                                    }
                                                } catch (JSONException e) {
                                                    UniSdkUtils.e("SdkCom2us", "promo codes createorderInfo fail:" + e.getMessage());
                                                    orderInfo.setOrderStatus(3);
                                                }
                                                checkOrderDone(orderInfo);
                                            }
                                        });
                                    } else {
                                        checkOrderDone(orderInfo);
                                    }
                                } else {
                                    // Without gas3 a subscription receipt with no id gets a random
                                    // UUID before checking.
                                    UniSdkUtils.d("SdkCom2us", "using gas2");
                                    if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                        UniSdkUtils.d("SdkCom2us", "gen unisdkOrderId");
                                        orderInfo.setOrderId(UUID.randomUUID().toString());
                                    }
                                    checkOrderDone(orderInfo);
                                }

                                try {
                                    extraJson.putOpt("func", "IAPV4.INSTANCE.restoreSubscription");
                                    extraJson.putOpt("step", "checkOrderDone");
                                    extraJson.putOpt("result", resultJsonArray.toString());
                                    extraJson.putOpt("unisdk_code", orderInfo.getOrderStatus() + "");
                                    extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                    extraJson.put("raw_code", resultAPI.getErrorCode());
                                    extraJson.put("respCode", 0);
                                    extraJson.put("respMsg", "success");
                                } catch (JSONException e) {
                                    UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                                }

                                // One log per subscription receipt. Keys are overwritten by each
                                // iteration, as in the restore listener.
                                saveClientLog(orderInfo, extraJson.toString());
                            }

                        }
                    } else {
                        try {
                            extraJson.putOpt("func", "IAPV4.INSTANCE.restoreSubscription");
                            extraJson.putOpt("step", "checkOrderDone");
                            extraJson.put("raw_msg", resultAPI.getErrorMessage());
                            extraJson.put("raw_code", resultAPI.getErrorCode());
                            extraJson.put("respCode", 0);
                            extraJson.put("respMsg", "success");
                        } catch (JSONException e) {
                            UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                        }

                        // A failed subscription restore logs once with no order attached.
                        saveClientLog(null, extraJson.toString());
                    }
                }
            });
        } else {
            // On first use the market connection must succeed before any restore is issued. Both
            // restore calls are made only from the success branch, so a failed connect restores
            // nothing on this login.
            IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
                @Override
                public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> marketInfoList) {
                    if (resultAPI.isSuccess()) {
                        // From here the restore handling matches the branch used once the market
                        // is already connected.
                        IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
                            @Override
                            public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> inventory) {
                                UniSdkUtils.i("SdkCom2us", "restore onReceiveInfo: " + inventory);

                                JSONArray resultJsonArray = new JSONArray();
                                JSONObject extraJson = new JSONObject();
                                if (resultAPI.isSuccess()) {
                                    if (inventory != null) {
                                        for (int i = 0; i < inventory.size(); i++) {
                                            resultJsonArray.put(inventory.get(i).toJSON());
                                        }
                                    }

                                    if (inventory != null) {
                                        for (IAPV4.IAPV4Receipt p : inventory) {
                                            UniSdkUtils.d("SdkCom2us", "Query inventory:" + p.toString());

                                            // The market product id doubles as the receiptMap key.
                                            String pid = p.getProduct().getMarketPid();
                                            final OrderInfo orderInfo = new OrderInfo(pid);
                                            orderInfo.setOrderStatus(10);
                                            JSONObject user_data_json = new JSONObject();
                                            try {
                                                user_data_json.put("receipt", p.getBypassInfo());
                                                // channelGoodsType 0 again marks a one-time product
                                                // restore.
                                                user_data_json.put("channelGoodsType", 0);
                                                orderInfo.setUserData(user_data_json.toString());
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            JSONObject receiptOrderInfo = null;
                                            try {
                                                // A missing or empty entry sends the receipt to the
                                                // gas3 or gas2 path. A malformed entry throws out of
                                                // the listener.
                                                receiptOrderInfo = !TextUtils.isEmpty(receiptMap.get(pid)) ? new JSONObject(receiptMap.get(pid)) : null;
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            } catch (NullPointerException e) {
                                                throw new NullPointerException(e.toString());
                                            }
                                            if (receiptOrderInfo != null) {
                                                orderInfo.setOrderId(receiptOrderInfo.optString("sn"));
                                                orderInfo.setServerId(receiptOrderInfo.optString("hostid"));
                                                orderInfo.setUserName(receiptOrderInfo.optString("roleid"));
                                                checkOrderDone(orderInfo);
                                            } else if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
                                                UniSdkUtils.d("SdkCom2us", "using gas3");
                                                if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                                    UniSdkUtils.d("SdkCom2us", "orderInfo pid:" + orderInfo.getProductId());
                                                    JfGas mJfGas = new JfGas((SdkBase) SdkMgr.getInst());
                                                    // The order is checked in this callback once
                                                    // createOrder answers, whatever the outcome.
                                                    mJfGas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                                        @Override
                                                        public void callbackResult(String arg0) {
                                                            try {
                                                                JSONObject json = new JSONObject(arg0);

                                                                int code = json.optInt("code");
                                                                if (200 == code) {
                                                                    String sn = json.optString("sn");
                                                                    orderInfo.setOrderId(sn);
                                                                } else {
                                                                    orderInfo.setOrderStatus(3);
                                                                }
                                                            } catch (JSONException e) {
                                                                UniSdkUtils.e("SdkCom2us", "promo codes createorderInfo fail:" + e.getMessage());
                                                                orderInfo.setOrderStatus(3);
                                                            }
                                                            checkOrderDone(orderInfo);
                                                        }
                                                    });
                                                } else {
                                                    checkOrderDone(orderInfo);
                                                }
                                            } else {
                                                UniSdkUtils.d("SdkCom2us", "using gas2");
                                                if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                                    UniSdkUtils.d("SdkCom2us", "gen unisdkOrderId");
                                                    // A locally generated UUID stands in as the order id
                                                    // when gas3 is off.
                                                    orderInfo.setOrderId(UUID.randomUUID().toString());
                                                }
                                                checkOrderDone(orderInfo);
                                            }

                                            try {
                                                extraJson.putOpt("func", "IAPV4.INSTANCE.restore");
                                                extraJson.putOpt("step", "checkOrderDone");
                                                extraJson.putOpt("result", resultJsonArray.toString());
                                                extraJson.putOpt("unisdk_code", orderInfo.getOrderStatus() + "");
                                                extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                                extraJson.put("raw_code", resultAPI.getErrorCode());
                                                extraJson.put("respCode", 0);
                                                extraJson.put("respMsg", "success");
                                            } catch (JSONException e) {
                                                UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                                            }

                                            // The log status may predate the gas3 callback, since
                                            // createOrder answers later.
                                            saveClientLog(orderInfo, extraJson.toString());
                                        }

                                    }
                                } else {
                                    try {
                                        extraJson.putOpt("func", "IAPV4.INSTANCE.restore");
                                        extraJson.putOpt("step", "checkOrderDone");
                                        extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                        extraJson.put("raw_code", resultAPI.getErrorCode());
                                        extraJson.put("respCode", 0);
                                        extraJson.put("respMsg", "success");
                                    }catch (JSONException e){
                                        UniSdkUtils.d("SdkCom2us","extraJson:"+e.getMessage());
                                    }

                                    // Restore failure after a successful connect still writes a
                                    // single log with no order attached.
                                    saveClientLog(null, extraJson.toString());
                                }
                            }
                        });

                        // The subscription restore is issued alongside restore and does not wait
                        // for it to finish.
                        IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
                            @Override
                            public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> inventory) {
                                UniSdkUtils.i("SdkCom2us", "restoreSubscription onReceiveInfo: " + inventory);

                                JSONArray resultJsonArray = new JSONArray();
                                JSONObject extraJson = new JSONObject();
                                if (resultAPI.isSuccess()) {
                                    if (inventory != null) {
                                        for (int i = 0; i < inventory.size(); i++) {
                                            resultJsonArray.put(inventory.get(i).toJSON());
                                        }
                                    }

                                    if (inventory != null) {
                                        for (IAPV4.IAPV4Receipt p : inventory) {
                                            UniSdkUtils.d("SdkCom2us", "Query inventory:" + p.toString());

                                            String pid = p.getProduct().getMarketPid();
                                            final OrderInfo orderInfo = new OrderInfo(pid);
                                            orderInfo.setOrderStatus(10);
                                            JSONObject user_data_json = new JSONObject();
                                            try {
                                                user_data_json.put("receipt", p.getBypassInfo());
                                                // channelGoodsType 8 marks subscription receipts,
                                                // matching the already-connected branch.
                                                user_data_json.put("channelGoodsType", 8);
                                                orderInfo.setUserData(user_data_json.toString());
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            JSONObject receiptOrderInfo = null;
                                            try {
                                                // Same receiptMap rule: an entry takes priority, and
                                                // a missing or empty one falls through.
                                                receiptOrderInfo = !TextUtils.isEmpty(receiptMap.get(pid)) ? new JSONObject(receiptMap.get(pid)) : null;
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            if (receiptOrderInfo != null) {
                                                orderInfo.setOrderId(receiptOrderInfo.optString("sn"));
                                                orderInfo.setServerId(receiptOrderInfo.optString("hostid"));
                                                orderInfo.setUserName(receiptOrderInfo.optString("roleid"));
                                                checkOrderDone(orderInfo);
                                            } else if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
                                                UniSdkUtils.d("SdkCom2us", "using gas3");
                                                if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                                    UniSdkUtils.d("SdkCom2us", "orderInfo pid:" + orderInfo.getProductId());
                                                    JfGas mJfGas = new JfGas((SdkBase) SdkMgr.getInst());
                                                    // Each subscription receipt is checked exactly once,
                                                    // from this callback.
                                                    mJfGas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                                        @Override
                                                        public void callbackResult(String arg0) {
                                                            try {
                                                                JSONObject json = new JSONObject(arg0);

                                                                int code = json.optInt("code");
                                                                if (200 == code) {
                                                                    String sn = json.optString("sn");
                                                                    orderInfo.setOrderId(sn);
                                                                } else {
                                                                    orderInfo.setOrderStatus(3);
                                                                }
                                                            } catch (JSONException e) {
                                                                UniSdkUtils.e("SdkCom2us", "promo codes createorderInfo fail:" + e.getMessage());
                                                                orderInfo.setOrderStatus(3);
                                                            }
                                                            checkOrderDone(orderInfo);
                                                        }
                                                    });
                                                } else {
                                                    checkOrderDone(orderInfo);
                                                }
                                            } else {
                                                UniSdkUtils.d("SdkCom2us", "using gas2");
                                                if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                                    UniSdkUtils.d("SdkCom2us", "gen unisdkOrderId");
                                                    orderInfo.setOrderId(UUID.randomUUID().toString());
                                                }
                                                checkOrderDone(orderInfo);
                                            }

                                            try {
                                                extraJson.putOpt("func", "IAPV4.INSTANCE.restoreSubscription");
                                                extraJson.putOpt("step", "checkOrderDone");
                                                extraJson.putOpt("result", resultJsonArray.toString());
                                                extraJson.putOpt("unisdk_code", orderInfo.getOrderStatus() + "");
                                                extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                                extraJson.put("raw_code", resultAPI.getErrorCode());
                                                extraJson.put("respCode", 0);
                                                extraJson.put("respMsg", "success");
                                            } catch (JSONException e) {
                                                UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                                            }

                                            // One log per subscription receipt, carrying the whole
                                            // inventory and this receipt's status.
                                            saveClientLog(orderInfo, extraJson.toString());
                                        }

                                    }
                                } else {
                                    try {
                                        extraJson.putOpt("func", "IAPV4.INSTANCE.restoreSubscription");
                                        extraJson.putOpt("step", "checkOrderDone");
                                        extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                        extraJson.put("raw_code", resultAPI.getErrorCode());
                                        extraJson.put("respCode", 0);
                                        extraJson.put("respMsg", "success");
                                    } catch (JSONException e) {
                                        UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                                    }

                                    saveClientLog(null, extraJson.toString());
                                }
                            }
                        });

                        // This is set only after a successful connect, once both restore calls
                        // have been issued. Later logins then skip marketConnect and go straight
                        // to restoring.
                        isMarketConnect = true;

                    } else {
                        // A failed connect logs only the market's error message and code.
                        JSONObject extraJson = new JSONObject();
                        try {
                            extraJson.putOpt("func", "IAPV4.INSTANCE.marketConnect");
                            extraJson.putOpt("step", "checkOrderDone");
                            extraJson.put("raw_msg", resultAPI.getErrorMessage());
                            extraJson.put("raw_code", resultAPI.getErrorCode());

                        } catch (JSONException e) {
                            UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                        }
                        saveClientLog(null, extraJson.toString());
                        // Leaving the flag false makes the next gameLoginSuccess try marketConnect
                        // again rather than restoring on a connection that never came up.
                        isMarketConnect = false;
                    }
                }


            });
        }

    }
}
