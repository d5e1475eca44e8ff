/*
 * Stand-in for UniSDK's SdkBase (the UniSDK framework is not served): the base of a channel that
 * UniSDK creates with the game's Activity and calls. It keeps the channel properties and features
 * (shared through SdkMgr), the login state and the JF auth extras, and records what the channel
 * reports to UniSDK (loginDone, logoutDone, exitDone, checkOrderDone, querySkuDetailsDone,
 * extendFuncCall, ntExtendFunc) in [reports] and its client logs in [clientLogs], where the game's
 * side reads them. The game's calls gameLoggedIn and consumeOrder run the channel's hooks
 * gameLoginSuccess and consume.
 */
package com.netease.ntunisdk.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SdkBase {
    /** One report of the channel to UniSDK: its name, its code and what came with it. */
    public static final class Report {
        public final String name;
        public final int code;
        public final Object value;

        Report(String name, int code, Object value) {
            this.name = name;
            this.code = code;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + "(" + code + (value == null ? "" : ", " + value) + ")";
        }
    }

    protected Context myCtx;
    public final List<Report> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<String> clientLogs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> jfSauth = new HashMap<>();
    private int loginStat;

    public SdkBase(Context ctx) {
        myCtx = ctx;
        SdkMgr.register(this);
    }

    private void report(String name, int code, Object value) {
        UniSdkUtils.i("UniSDK", getChannel() + " " + name + "(" + code + ")");
        reports.add(new Report(name, code, value));
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract String getChannel();

    public abstract String getSDKVersion();

    /** The version of the channel's UniSDK adapter. */
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    /** The game's extendFunc call; a channel that takes none answers respCode 1. */
    public void extendFunc(String json) {
        try {
            extendFuncCall(new org.json.JSONObject(json).put("respCode", 1).put("respMsg", "methodId not exist").toString());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void openManager() {
    }

    /** Whether the channel shows an exit view of its own; UniSDK's default has none. */
    public boolean openExitView() {
        return false;
    }

    public void exit() {
        report("exit", 0, null);
    }

    public String getLoginSession() {
        return getPropStr("SESSION");
    }

    public String getLoginUid() {
        return getPropStr("UIN");
    }

    public void checkOrder(OrderInfo order) {
    }

    /** The game tells UniSDK that its login succeeded. */
    public void gameLoggedIn() {
        gameLoginSuccess();
    }

    protected void gameLoginSuccess() {
    }

    /** The game has delivered the order's goods: the channel consumes it. */
    public void consumeOrder(OrderInfo order) {
        consume(order);
    }

    protected void consume(OrderInfo order) {
    }

    /** UniSDK hands the game's role info to a channel that uploads it somewhere. */
    public void upLoadUserInfo() {
    }

    public void querySkuDetails(String productType, List<String> skuList) {
    }

    public void sdkOnNewIntent(android.content.Intent intent) {
    }

    public void sdkOnCreate(android.os.Bundle bundle) {
    }

    public void sdkOnStart() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnResume() {
    }

    public void sdkOnPause() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    }

    public String getPropStr(String key) {
        return getPropStr(key, null);
    }

    public String getPropStr(String key, String defaultValue) {
        synchronized (SdkMgr.props) {
            String value = SdkMgr.props.get(key);
            return value == null ? defaultValue : value;
        }
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getPropStr(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPropStr(String key, String value) {
        synchronized (SdkMgr.props) {
            SdkMgr.props.put(key, value);
        }
    }

    public void setPropInt(String key, int value) {
        setPropStr(key, String.valueOf(value));
    }

    public void setFeature(String feature, boolean on) {
        synchronized (SdkMgr.features) {
            if (on) {
                SdkMgr.features.add(feature);
            } else {
                SdkMgr.features.remove(feature);
            }
        }
    }

    public boolean hasFeature(String feature) {
        synchronized (SdkMgr.features) {
            return SdkMgr.features.contains(feature);
        }
    }

    /** An extra of the login that UniSDK sends JF's auth with. */
    public void setJFSauth(String key, String value, boolean encode) {
        jfSauth.put(key, value);
    }

    public String getJFSauth(String key) {
        return jfSauth.get(key);
    }

    public void setLoginStat(int stat) {
        loginStat = stat;
    }

    public boolean hasLogin() {
        return loginStat == 1;
    }

    /** Forgets the login: its uid, session and state. */
    public void resetCommonProp() {
        setPropStr("UIN", null);
        setPropStr("SESSION", null);
        jfSauth.clear();
        loginStat = 0;
    }

    public void loginDone(int code) {
        report("loginDone", code, getPropStr("UIN"));
    }

    public void logoutDone(int code) {
        report("logoutDone", code, null);
    }

    public void exitDone() {
        report("exitDone", 0, null);
    }

    public void checkOrderDone(OrderInfo order) {
        report("checkOrderDone", order.getOrderStatus(), order);
    }

    public void querySkuDetailsDone(List<SkuDetailsInfo> list) {
        report("querySkuDetailsDone", list.size(), list);
    }

    /** The channel's answer to the game's extendFunc call. */
    public void extendFuncCall(String json) {
        report("extendFuncCall", 0, json);
    }

    /** A message of the channel to UniSDK itself. */
    public void ntExtendFunc(String json) {
        report("ntExtendFunc", 0, json);
    }

    public void saveClientLog(OrderInfo order, String json) {
        clientLogs.add((order == null ? "" : order.getOrderId() + " ") + json);
    }
}
