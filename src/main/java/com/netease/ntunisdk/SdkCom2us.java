package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.google.gson.Gson;
import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.prilerex.hiveprotocol.UrlManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter from the SdkBase interface onto the Hive calls. Init, login, logout and exit all finish
 * in Hive callbacks, after the public method has already returned.
 *
 * Bridges SdkBase to the Hive SDK. Activity lifecycle callbacks are forwarded to HiveActivity, and
 * payments and product queries go through IAPV4.INSTANCE.
 *
 * Channel adapter for the Hive IAPV4 market. On each game login it restores unfinished purchases
 * and sends each one through checkOrderDone with a client log entry.
 */
public class SdkCom2us extends SdkBase {
    static{
        // Runs once, when the class loads. If the native library is missing, UnsatisfiedLinkError
        // is thrown and the class can't be used.
        System.loadLibrary("com2us-jni");
    }
    private static final String SDK_VERSION = "4.24.2.0";
    private static final String TAG = "SdkCom2us";

    /**
     * Whether IAPV4's market is connected: set by the marketConnect that init starts, by the
     * connect that gameLoginSuccess makes when it is not, and by the one querySkuDetails makes.
     * While it is false, gameLoginSuccess and querySkuDetails connect before they restore or query.
     */
    private boolean isMarketConnect = false;
    /**
     * Market product id mapped to the payload JSON of its last successful purchase ("sn", "hostid",
     * "roleid"), kept in the app's files by writeObjectReceiptInfo and read back at init. Restore
     * fills a restored order from it; a finished transaction drops its entry.
     */
    private Map<String, String> receiptMap = new HashMap<>();

    /**
     * Only exactly 1 gives true, so 2 or -1 both give false. A null argument throws
     * NullPointerException when it is unboxed.
     */
    public boolean IntToBoolean(Integer in) {
        if(in == 1) {
            return true;
        } else {
            return false;
        }
    }

    public SdkCom2us(Context ctx) {
        super(ctx);
    }

    @Override
    public void init(OnFinishInitListener initListner) {
        UniSdkUtils.d(TAG, "init...");

        UniSdkUtils.d(TAG, "Channel:" + SdkMgr.getInst().getChannel());
        receiptMap = readObject();
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_EXIT_VIEW", true);
        setFeature("FEATURE_HAS_MANAGER", true);
        setFeature("FEATURE_HAS_QUERYSKUDETAILS", true);

        String zone = getPropStr("ZONE", "REAL");
        UniSdkUtils.d(TAG, "ZoneType:" + zone);
        // valueOf needs the exact, case-sensitive enum name. Any other ZONE value throws
        // IllegalArgumentException and stops init. The "REAL" default must match the one used for
        // is_sandbox at login.
        Configuration.setZone(Configuration.ZoneType.valueOf(zone));

        String hiveCertKey = getPropStr("APP_KEY");
        // Logs only whether the key is present, never its value.
        UniSdkUtils.d(TAG, "hiveCertKey:" + (hiveCertKey == null || hiveCertKey.isEmpty() ? "<empty>" : "<set>"));
        Configuration.setHiveCertificationKey(hiveCertKey);

        String appId = getPropStr("APPID");
        UniSdkUtils.d(TAG, "appid:" + appId);
        Configuration.setAppId(appId);

        String ServerId = getPropStr("ServerId", "kr");
        Configuration.setServerId(ServerId);

        String GameLanguage = getPropStr("GameLanguage", "zh-Hans");
        Configuration.setGameLanguage(GameLanguage);

        String HiveTheme = getPropStr("HiveTheme", "HiveLight");
        // Same rule as ZONE: an unknown HiveTheme name throws IllegalArgumentException.
        Configuration.setHiveTheme(Configuration.HiveTheme.valueOf(HiveTheme));

        String HiveOrientation = getPropStr("HiveOrientation", "UNDEFINED");
        Configuration.setHiveOrientation(HiveOrientation);

        boolean AgeGateU13 = IntToBoolean(getPropInt("AgeGateU13",0));
        Configuration.setAgeGateU13(AgeGateU13);

        String HiveCommunityUrl = getPropStr("HiveCommunityUrl", "");
        Configuration.setHiveCommunityUrl(HiveCommunityUrl);

        boolean UseHercules = IntToBoolean(getPropInt("UseHercules",1));
        Configuration.setUseHercules(UseHercules);

        boolean HivePermissionViewOn = IntToBoolean(getPropInt("HivePermissionViewOn",1));
        Configuration.setHivePermissionViewOn(HivePermissionViewOn);

        String Company = getPropStr("Company", "C2S");
        Configuration.setCompany(Company);

        boolean  DEBUG_LOG = IntToBoolean(getPropInt("DEBUG_LOG",1));
        Configuration.setUseLog(DEBUG_LOG);

        // These logs run after every Configuration setter, so they show the values actually
        // applied.
        UniSdkUtils.d(TAG, "setServerId:" + Configuration.getServerId());
        UniSdkUtils.d(TAG, "getServer:" + UrlManager.Provision.INSTANCE.getServer());
        UniSdkUtils.d(TAG, "zone:" + Configuration.getZone());
        UniSdkUtils.d(TAG, "appId:" + Configuration.getAppId());

        // Casts myCtx to Activity, which throws ClassCastException if the SDK was built with a
        // non-Activity context. All Configuration values are already set at this point.
        HiveActivity.onCreate((Activity)myCtx, null);

        // finishInit is called only from this callback, with 0 on success and 1 on failure. init
        // itself returns before either.
        AuthV4.setup(new AuthV4.AuthV4SetupListener(){

            @Override
            public void onAuthV4Setup(ResultAPI resultAPI, boolean isEnableSignInButton, String APIServerStatus, ArrayList<AuthV4.ProviderType> availableProviders) {
                UniSdkUtils.d(TAG, "resultAPI code：" + resultAPI.getErrorCode());
                UniSdkUtils.d(TAG, "resultAPI msg：" + resultAPI.getErrorMessage());

                if(resultAPI.isSuccess()){
                    UniSdkUtils.d(TAG, "init Success");
                    initListner.finishInit(0);
                    return;
                } else {
                    UniSdkUtils.d(TAG, "init failed...");
                    initListner.finishInit(1);
                    return;
                }
            }
        });

        // Starts at the same time as setup and does not wait for it. isMarketConnect changes only
        // when this callback arrives, and stays false until then.
        IAPV4.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> availableMarkets) {
                if (resultAPI.isSuccess()) {
                    isMarketConnect = true;
                } else {
                    isMarketConnect = false;
                }
            }
        });
    }

    @Override
    public void login() {
        UniSdkUtils.d(TAG, "ntlogin");

        // Every branch ends in exactly one loginDone: 0 on success, 10 on failure. The conflict
        // and sign-in-UI branches call it from a nested listener.
        AuthV4.Helper.signIn(new AuthV4.Helper.AuthV4HelperListener() {
            @Override
            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                UniSdkUtils.i(TAG, "result:" + result.getCode());
                UniSdkUtils.i(TAG, "result:" + result.getMessage());
                // Success, a resolved conflict and a successful explicit sign-in all store UIN and
                // SESSION before loginDone(0).
                switch (result.getCode()) {
                    case Success:
                        UniSdkUtils.i(TAG, "login success");
                        UniSdkUtils.i(TAG, "playerInfo.getPlayerId():" + playerInfo.getPlayerId());
                        UniSdkUtils.i(TAG, "playerInfo.getPlayerToken() received");

                        setPropStr("UIN", String.valueOf(playerInfo.getPlayerId()));
                        setPropStr("SESSION", playerInfo.getPlayerToken());

                        // "is_sandbox" is "0" only for the REAL zone
                        JSONObject extra1 = new JSONObject();
                        // A JSONException is swallowed, so extra_data can be sent with fields
                        // missing.
                        try {
                            extra1.put("did", playerInfo.getDid());
                            extra1.put("is_sandbox", "REAL".equals(getPropStr("ZONE", "REAL")) ? "0" : "1");
                        } catch (JSONException e) {
                        }
                        UniSdkUtils.d(TAG, "setJFSauth=" + extra1.toString());
                        // Runs before setLoginStat and loginDone, so the auth extra is in place
                        // when the caller is told about the login.
                        setJFSauth("extra_data", extra1.toString(), false);
                        setLoginStat(1);
                        saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "0");
                        loginDone(0);
                        return;
                    // Stores no new UIN or SESSION. Whatever values are already held are the ones
                    // reported.
                    case AuthV4AlreadyAuthorized:
                        UniSdkUtils.i(TAG, "AuthV4AlreadyAuthorized");
                        setLoginStat(1);
                        saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "0");
                        loginDone(0);
                        return;

                    // The outer callback returns right away. The result comes only through
                    // showConflict's listener.
                    case AuthV4ConflictPlayer:
                        AuthV4.Helper.showConflict(new AuthV4.Helper.AuthV4HelperListener() {
                            @Override
                            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {

                                // Only AuthV4PlayerResolved counts as success. Every other code
                                // ends the login with 10.
                                if (result.getCode() == ResultAPI.Code.AuthV4PlayerResolved) {
                                    UniSdkUtils.i(TAG, "login success");
                                    UniSdkUtils.i(TAG, "playerInfo.getDid():" + playerInfo.getPlayerId());
                                    UniSdkUtils.i(TAG, "playerInfo.getPlayerToken() received");
                                    setPropStr("UIN", String.valueOf(playerInfo.getPlayerId()));
                                    setPropStr("SESSION", playerInfo.getPlayerToken());

                                    JSONObject extra = new JSONObject();
                                    try {
                                        extra.put("did", playerInfo.getDid());
                                        extra.put("is_sandbox", "REAL".equals(getPropStr("ZONE", "REAL")) ? "0" : "1");
                                    } catch (JSONException e) {
                                    }

                                    UniSdkUtils.d(TAG, "setJFSauth=" + extra.toString());
                                    setJFSauth("extra_data", extra.toString(), false);
                                    setLoginStat(1);
                                    saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "0");
                                    loginDone(0);
                                    return;
                                } else {
                                    UniSdkUtils.i(TAG, "login failed");
                                    saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "10");
                                    loginDone(10);
                                    return;
                                }
                            }
                        });
                        return;

                    // The silent sign-in failed, so the explicit sign-in UI is shown. Its result
                    // decides between 0 and 10.
                    case AuthV4HelperImplifiedLoginFail:
                        AuthV4.INSTANCE.showSignIn(new AuthV4.AuthV4SignInListener() {
                            @Override
                            public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                                UniSdkUtils.i(TAG, "login result code:" + result.getErrorCode());
                                UniSdkUtils.i(TAG, "login result:" + result.getErrorMessage());

                                if (result.isSuccess()) {
                                    UniSdkUtils.i(TAG, "login success");
                                    UniSdkUtils.i(TAG, "playerInfo.getPlayerId():" + playerInfo.getPlayerId());
                                    UniSdkUtils.i(TAG, "playerInfo.getPlayerToken() received");
                                    setPropStr("UIN", String.valueOf(playerInfo.getPlayerId()));
                                    setPropStr("SESSION", playerInfo.getPlayerToken());

                                    JSONObject extra = new JSONObject();
                                    try {
                                        extra.put("did", playerInfo.getDid());
                                        extra.put("is_sandbox", "REAL".equals(getPropStr("ZONE", "REAL")) ? "0" : "1");
                                    } catch (JSONException e) {
                                    }

                                    UniSdkUtils.d(TAG, "setJFSauth=" + extra.toString());
                                    setJFSauth("extra_data", extra.toString(), false);
                                    setLoginStat(1);
                                    saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "0");
                                    loginDone(0);
                                } else {
                                    UniSdkUtils.i(TAG, "login failed");
                                    saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "10");
                                    loginDone(10);
                                }
                            }
                        });
                        return;

                    default:
                        UniSdkUtils.i(TAG, "login failed");
                        saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "10");
                        loginDone(10);
                        return;
                }
            }
        });
        // Saved after signIn has started. The callback's own log entries may come before or after
        // this one.
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt("step", "login_start");
            extra.putOpt("func", "AuthV4.Helper.INSTANCE.signIn");
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extra.toString());
    }

    @Override
    public String getLoginSession() {
        // When logged out, this returns the marker "not_login" rather than an empty string.
        // getLoginUid returns "" instead.
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    @Override
    public void logout() {
        UniSdkUtils.d(TAG, "ntlogout");
        AuthV4.Helper.signOut(new AuthV4.Helper.AuthV4HelperListener(){
            @Override
            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {

                // Stored login props are cleared only on success. A failed signOut leaves the
                // session in place and reports 1.
                if(result.isSuccess()){
                    resetCommonProp();
                    setPropInt("LOGIN_TYPE", 0);
                    logoutDone(0);
                    saveClientLog(null, "func", "signOut", "step", "logoutDone", "unisdk_code", "0");
                } else {
                    logoutDone(1);
                    saveClientLog(null, "func", "signOut", "step", "logoutDone", "unisdk_code", "1");
                }
            }
        });

    }

    @Override
    public void openManager() {

        AuthV4.INSTANCE.showProfile(AuthV4.INSTANCE.getPlayerInfo().getPlayerId(), new AuthV4.AuthV4ShowProfileListener() {
            @Override
            public void onAuthV4ShowProfile(ResultAPI resultAPI) {
                UniSdkUtils.i(TAG, "openManager:" + resultAPI.getMessage());
            }
        });
    }

    @Override
    public boolean openExitView() {
        UniSdkUtils.d(TAG, "openExitView...");
        // exitDone fires only on a successful result of NEED_TO_EXIT. Any other outcome leaves the
        // app running with no callback.
        Promotion.INSTANCE.showExit(new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType promotionViewResultType) {
                if (result.isSuccess()) {
                    UniSdkUtils.d(TAG, "showExit isSuccess: true");
                    if (promotionViewResultType == Promotion.PromotionViewResultType.NEED_TO_EXIT) {
                        JSONObject extra = new JSONObject();
                        try {
                            extra.putOpt("step", "openExitViewDone");
                            extra.putOpt("func", "PromotionViewListener.onPromotionView");
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(null, extra.toString());
                        exitDone();
                    }
                }
            }
        });
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt("step", "openExitView_start");
            extra.putOpt("func", "Promotion.INSTANCE.showExit");
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extra.toString());
        // Returns at once with the base value, before the user has answered the exit view.
        return super.openExitView();
    }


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
                                                // A one-time order may come without a goods-type map.
                                                jsonObject.put("channelGoodsType", order.getChannelGoodsTypes() == null ? null : order.getChannelGoodsTypes().get(getChannel()));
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

    /**
     * Looks up store product details for the ';'-separated skus and replies through extendFuncCall
     * with the caller's jsonString plus the result fields. itemType "subs" (any case) queries
     * subscriptions; every other value queries regular products. jsonString must parse as a JSON
     * object, or the query callback throws a RuntimeException.
     */
    private void querySkuDetails(String itemType, String skus, String jsonString)
    {
        // An empty itemType or skus ends the call with only a log line, and no reply is sent.
        if (TextUtils.isEmpty(itemType))
        {
            UniSdkUtils.d("SdkCom2us", "itemType is empty");
            return;
        }

        if (TextUtils.isEmpty(skus))
        {
            UniSdkUtils.d("SdkCom2us", "skus is empty");
            return;
        }

        // String.split drops trailing empty pieces but keeps inner ones, so "a;b;" gives [a, b]
        // while "a;;b" gives [a, , b].
        String[] skuArr = skus.split(";");
        UniSdkUtils.d("SdkCom2us", "skuArr:" + Arrays.toString(skuArr));
        ArrayList<String> skuList = new ArrayList<>();
        for (String sku : skuArr)
        {
            skuList.add(sku);
        }

        UniSdkUtils.d("SdkCom2us", "itemType:" + itemType);
        // The market is connected once and the flag is remembered. The four product-query
        // callbacks below are near copies, so a change to the reply format has to be made in all
        // four.
        if(isMarketConnect)
        {
            //query SkuDetails
            if ("subs".equalsIgnoreCase(itemType))
            {
                // The callback runs later, so jsonString and skuList are captured here and read
                // only when the store answers.
                IAPV4.getSubscriptionProductInfo((responseCode, productList, countAllEntitlements) -> {
                    UniSdkUtils.d("SdkCom2us", "responseCode:" + responseCode.getCode());
                    JSONObject obj;
                    try
                    {
                        obj = new JSONObject(jsonString);
                    }
                    catch (JSONException e)
                    {
                        throw new RuntimeException(e);
                    }
                    // A successful response with a null or empty list takes the else branch, so
                    // the reply carries no "result" key.
                    if (responseCode.isSuccess() && productList != null && !productList.isEmpty())
                    {
                        UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + productList.size());
                        List<IAPV4.IAPV4Product>  productNewList = new ArrayList<>();
                        // The loop runs over skus first, so productNewList follows the requested
                        // order. Ids are matched exactly and case-sensitively, and a sku given
                        // twice adds its product twice.
                        for(String sku : skuList)
                        {
                            for(IAPV4.IAPV4Product product : productList)
                            {
                                if(product.getMarketPid().equals(sku))
                                {
                                    UniSdkUtils.d("SdkCom2us", productList.toString());
                                    productNewList.add(product);
                                }
                            }
                        }
                        try {
                            Gson gson = new Gson();
                            // The list is serialized by Gson into one string and stored as a
                            // string value, so a reader of "result" has to parse it as JSON a
                            // second time.
                            String productListJson = gson.toJson(productList);
                            obj.put("result", productListJson);
                            obj.put("errorMsg", responseCode.getErrorMessage());
                            obj.put("errorCode", responseCode.getErrorCode());
                            // These puts overwrite any keys of the same name that the caller's
                            // jsonString already held.
                            obj.put("respCode", 0);
                            obj.put("respMsg", "success");
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        try {
                            obj.put("errorMsg", responseCode.getErrorMessage());
                            obj.put("errorCode", responseCode.getErrorCode());
                            obj.put("respCode", 0);
                            obj.put("respMsg", "success");
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else
            {
                IAPV4.getProductInfo((responseCode, productList, countAllEntitlements) -> {
                    UniSdkUtils.d("SdkCom2us", "responseCode:" + responseCode.getCode());
                    JSONObject obj;
                    try
                    {
                        obj = new JSONObject(jsonString);
                    }
                    catch (JSONException e)
                    {
                        throw new RuntimeException(e);
                    }
                    if (responseCode.isSuccess() && productList != null && !productList.isEmpty())
                    {
                        UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + productList.size());
                        List<IAPV4.IAPV4Product>  productNewList = new ArrayList<>();
                        for(String sku : skuList)
                        {
                            for(IAPV4.IAPV4Product product : productList)
                            {
                                if(product.getMarketPid().equals(sku))
                                {
                                    UniSdkUtils.d("SdkCom2us", productList.toString());
                                    productNewList.add(product);
                                }
                            }
                        }
                        try {
                            Gson gson = new Gson();
                            String productListJson = gson.toJson(productList);
                            obj.put("result", productListJson);
                            obj.put("errorMsg", responseCode.getErrorMessage());
                            obj.put("errorCode", responseCode.getErrorCode());
                            obj.put("respCode", 0);
                            obj.put("respMsg", "success");
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        try {
                            obj.put("errorMsg", responseCode.getErrorMessage());
                            obj.put("errorCode", responseCode.getErrorCode());
                            obj.put("respCode", 0);
                            obj.put("respMsg", "success");
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        else{
            // Not connected yet, so the product query is chained inside the marketConnect callback
            // and runs only when the connection succeeds.
            IAPV4.marketConnect((responseCode, resultMarketTypeList) -> {
                if (responseCode.isSuccess()) {
                    if ("subs".equalsIgnoreCase(itemType))
                    {
                        IAPV4.getSubscriptionProductInfo((responseCode1, productList, countAllEntitlements) -> {
                            UniSdkUtils.d("SdkCom2us", "responseCode:" + responseCode1.getCode());
                            JSONObject obj;
                            try
                            {
                                obj = new JSONObject(jsonString);
                            }
                            catch (JSONException e)
                            {
                                throw new RuntimeException(e);
                            }
                            if (responseCode1.isSuccess() && productList != null && !productList.isEmpty())
                            {
                                UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + productList.size());
                                List<IAPV4.IAPV4Product>  productNewList = new ArrayList<>();
                                for(String sku : skuList)
                                {
                                    for(IAPV4.IAPV4Product product : productList)
                                    {
                                        if(product.getMarketPid().equals(sku))
                                        {
                                            UniSdkUtils.d("SdkCom2us", productList.toString());
                                            productNewList.add(product);
                                        }
                                    }
                                }
                                try {
                                    Gson gson = new Gson();
                                    String productListJson = gson.toJson(productList);
                                    obj.put("result", productListJson);
                                    obj.put("errorMsg", responseCode1.getErrorMessage());
                                    obj.put("errorCode", responseCode1.getErrorCode());
                                    obj.put("respCode", 0);
                                    obj.put("respMsg", "success");
                                    extendFuncCall(obj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                try {
                                    obj.put("errorMsg", responseCode1.getErrorMessage());
                                    obj.put("errorCode", responseCode1.getErrorCode());
                                    obj.put("respCode", 0);
                                    obj.put("respMsg", "success");
                                    extendFuncCall(obj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    else
                    {
                        IAPV4.getProductInfo((responseCode12, productList, countAllEntitlements) -> {
                            UniSdkUtils.d("SdkCom2us", "responseCode:" + responseCode12.getCode());
                            JSONObject obj;
                            try
                            {
                                obj = new JSONObject(jsonString);
                            }
                            catch (JSONException e)
                            {
                                throw new RuntimeException(e);
                            }
                            if (responseCode12.isSuccess() && productList != null && !productList.isEmpty())
                            {
                                UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + productList.size());
                                List<IAPV4.IAPV4Product>  productNewList = new ArrayList<>();
                                for(String sku : skuList)
                                {
                                    for(IAPV4.IAPV4Product product : productList)
                                    {
                                        if(product.getMarketPid().equals(sku))
                                        {
                                            UniSdkUtils.d("SdkCom2us", productList.toString());
                                            productNewList.add(product);
                                        }
                                    }
                                }
                                try {
                                    Gson gson = new Gson();
                                    String productListJson = gson.toJson(productList);
                                    obj.put("result", productListJson);
                                    obj.put("errorMsg", responseCode12.getErrorMessage());
                                    obj.put("errorCode", responseCode12.getErrorCode());
                                    obj.put("respCode", 0);
                                    obj.put("respMsg", "success");
                                    extendFuncCall(obj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                try {
                                    obj.put("errorMsg", responseCode12.getErrorMessage());
                                    obj.put("errorCode", responseCode12.getErrorCode());
                                    obj.put("respCode", 0);
                                    obj.put("respMsg", "success");
                                    extendFuncCall(obj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Set after the query is started, so later calls skip marketConnect. Calls
                    // made before this callback runs each start their own connection.
                    isMarketConnect=true;
                }else {
                    // On a failed connection this request gets no reply, and the next call tries
                    // to connect again.
                    isMarketConnect=false;
                }
            });
        }

    }

    /**
     * Builds a JSON object keyed by each ProviderType's toString(), with the ProviderInfo's own
     * JSON as the value. A null map gives an empty object.
     */
    private JSONObject mapToJson1(HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo> map) {
        UniSdkUtils.d("SdkCom2us", "mapToJson1....");
        JSONObject jsonObject = new JSONObject();
        if(map == null)
            return jsonObject;

        for (Map.Entry<AuthV4.ProviderType, AuthV4.ProviderInfo> entry : map.entrySet()) {
            AuthV4.ProviderType key = entry.getKey();
            AuthV4.ProviderInfo value = entry.getValue();
            try {
                // If one entry fails to serialize, it is logged and left out, and the remaining
                // entries are still added.
                jsonObject.put(key.toString(), value.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        UniSdkUtils.d("SdkCom2us", "jsonObj: " + jsonObject.toString());
        return jsonObject;
    }

    /**
     * Same as mapToJson1, but for maps that are already keyed by String.
     */
    private JSONObject mapToJson2(HashMap<String, AuthV4.ProviderInfo> map)
    {
        UniSdkUtils.d("SdkCom2us", "mapToJson2....");
        JSONObject jsonObject = new JSONObject();
        if(map == null)
            return jsonObject;

        for (Map.Entry<String, AuthV4.ProviderInfo> entry : map.entrySet()) {
            String key = entry.getKey();
            AuthV4.ProviderInfo value = entry.getValue();
            try {
                jsonObject.put(key.toString(), value.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        UniSdkUtils.d("SdkCom2us", "jsonObj: " + jsonObject.toString());
        return jsonObject;
    }

    /**
     * The role-quit notice goes out through ntExtendFunc before logoutDone. logoutDone is still
     * called when building that notice fails.
     */
    private void doLogoutDone(int code)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("methodId", "unisdkChannelAASRoleQuit");
            obj.put("code", code);
            obj.put("step", "logoutDone");
            ntExtendFunc(obj.toString());
        } catch (JSONException e) {
            UniSdkUtils.d("SdkCom2us", "unisdkChannelAASRoleQuit JSONException:" + e.getMessage());
        }
        logoutDone(code);
    }

    /**
     * Writes the whole receiptMap as one serialized object, replacing whatever the file held
     * before. IO errors are only logged, so a failed write leaves the caller unaware.
     */
    private void writeObjectReceiptInfo() {
        UniSdkUtils.d("SdkCom2us", "writeObject, receipt count:" + receiptMap.size());

        ObjectOutputStream os = null;
        try {
            String path = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            File file = new File(path);
            if (!file.exists())
            {
                UniSdkUtils.d("SdkCom2us", path + " not exists");
                file.mkdirs();
            }

            // This file name must stay the same as the one in readObject, or saved receipts are
            // not found again.
            path = path + File.separator + "SdkCom2usReceiptInfo";
            FileOutputStream oc = new FileOutputStream(path);
            os = new ObjectOutputStream(oc);
            os.writeObject(receiptMap);
            // Asks the system to push the file's written bytes to storage.
            oc.getFD().sync();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(os!=null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the receipt map saved by writeObjectReceiptInfo. A missing file, a corrupt stream or
     * an unknown class gives an empty map, and the error is only logged.
     */
    private Map<String, String> readObject() {
        Map<String, String> readMap = new HashMap<>();

        try {
            String path = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            path = path + File.separator + "SdkCom2usReceiptInfo";
            File file = new File(path);
            if(file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream is = new ObjectInputStream(fis);
                Object obj = is.readObject();
                if(obj!=null){
                    // The unchecked cast holds only while this file is written solely by
                    // writeObjectReceiptInfo with a Map<String, String>.
                    readMap = (Map<String, String>) obj;
                    UniSdkUtils.d("SdkCom2us", "Receipt read success");
                }
                is.close();
            }else
            {
                UniSdkUtils.d("SdkCom2us", path + " not exists");
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        UniSdkUtils.d("SdkCom2us", "history Receipt");
        UniSdkUtils.d("SdkCom2us", "Receipt Count: " + readMap.size());
        readMap.forEach((key, value) -> System.out.println("Key: " + key + ", Value: " + value));

        return readMap;
    }

    /**
     * The native methods below need a loaded library that provides them, otherwise each call
     * throws UnsatisfiedLinkError.
     */
    private native String getFunnelsFromJNI();

    // 安全功能相关函数定义
    private native int getProxyStatusFromJNI();
    private native int getVPNStatusFromJNI();
    private native int isEmulatorFromJNI();
    private native int isRootedDeviceFromJNI();
    private native String getCertHashFromJNI();
    private native String getCertDescFromJNI();

    // Hercules preference相关函数定义
    private native void herculesPrefsSetIntFromJNI(String key, int value);
    private native void herculesPrefsSetFloatFromJNI(String key, float value);
    private native void herculesPrefsSetStringFromJNI(String key, String value);

    private native int herculesPrefsHasKeyFromJNI(String key);
    private native void herculesPrefsDeleteKeyFromJNI(String key);
    private native void herculesPrefsDeleteAllFromJNI();

    private native float herculesPrefsGetFloatFromJNI(String key, float defaultValue);
    private native int herculesPrefsGetIntFromJNI(String key, int defaultValue);
    private native String herculesPrefsGetStringFromJNI(String key, String defaultValue);
    private native void herculesSaveFromJNI();

    @Override
    public String getChannel() {
        return "com2us";
    }

    @Override
    public String getSDKVersion() {
        return "4.24.2.0";
    }

    /**
     * Shares its base with getSDKVersion and adds a "(2)" suffix.
     */
    protected String getUniSDKVersion() {
        return "4.24.2.0(2)";
    }

    public void upLoadUserInfo() {}
}
