/*
 * Adapts the SdkBase channel interface to the AuthV4, IAPV4, Promotion, Push, Analytics, SocialV4
 * and ProviderGoogle calls, plus native functions from a JNI library. Entry points start
 * asynchronous calls and report back later through base callbacks such as finishInit, loginDone,
 * logoutDone, checkOrderDone, querySkuDetailsDone and exitDone, or through extendFuncCall for JSON
 * requests. Purchases share two pieces of state. The isMarketConnect flag decides whether a market
 * connect must come before a restore or product query. receiptMap ties a market product id to its
 * order payload and is saved to a private file. init must run first: it sets Configuration,
 * reloads receiptMap and starts the first connect.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import com.galvivo.Analytics;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.Permission;
import com.galvivo.PlatformHelper;
import com.galvivo.Promotion;
import com.galvivo.ProviderGoogle;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.SocialV4;
import com.google.gson.Gson;
import com.netease.ntunisdk.base.JfGas;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.StrUtil;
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
 *
 * extendFunc routes JSON method calls from the game to the matching AuthV4, Promotion, Push,
 * Analytics, IAPV4 and ProviderGoogle operations and sends the results back through extendFuncCall.
 */
public class SdkCom2us extends SdkBase {
    static{
        // Runs once when the class is first loaded, before any constructor. The native methods
        // declared near the end of the class are resolved against this library. If the library
        // cannot be loaded, class initialization fails with UnsatisfiedLinkError, so the whole
        // adapter becomes unusable and not only the native calls.
        System.loadLibrary("com2us-jni");
    }
    /**
     * Holds the same text that getSDKVersion returns as a literal, and getUniSDKVersion returns it
     * with a "(2)" suffix. When the bundled SDK version changes, all three places need the same
     * new value or the reported versions will disagree.
     */
    private static final String SDK_VERSION = "4.24.2.0";
    /**
     * Log tag for init, login, logout, openManager and openExitView. The purchase, restore,
     * lifecycle and extendFunc code writes the same text as a literal, so changing TAG alone
     * renames only part of the log output.
     */
    private static final String TAG = "SdkCom2us";

    /**
     * Whether IAPV4's market is connected: set by the marketConnect that init starts, by the
     * connect that gameLoginSuccess makes when it is not, and by the ones querySkuDetails and
     * extendFunc's getProductInfo, restore and restoreSubscription make; a failed connect clears it.
     * While it is false, those calls connect before they restore or query.
     */
    private boolean isMarketConnect = false;
    /**
     * Market product id mapped to the payload JSON of its last successful purchase ("sn", "hostid",
     * "roleid"), kept in the app's files by writeObjectReceiptInfo and read back at init. Restore
     * fills a restored order from it instead of creating one; a value here must be valid JSON, or
     * the restore listener throws. A finished transaction drops its entry.
     */
    private Map<String, String> receiptMap = new HashMap<>();

    /**
     * Converts the 0/1 integer properties that init reads. Only exactly 1 gives true, so 0, 2 or
     * -1 all give false. With no property set, AgeGateU13 falls to its default 0 and is off.
     * UseHercules, HivePermissionViewOn and DEBUG_LOG default to 1 and are on unless their
     * property says otherwise.
     */
    public boolean IntToBoolean(Integer in) {
        if(in == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only passes the context up to SdkBase. init and every lifecycle forwarder cast the base's
     * myCtx to Activity for HiveActivity, so the context the base keeps must be an Activity or
     * those casts throw ClassCastException.
     */
    public SdkCom2us(Context ctx) {
        super(ctx);
    }

    /**
     * Sets Configuration from channel properties, then starts AuthV4.setup and a market connect
     * side by side and returns at once. finishInit is called only from the setup callback: 0 on
     * success, 1 on failure. It never waits for the market connect. receiptMap is reloaded from
     * the app's files before anything else, so restores after login can match payloads saved in an
     * earlier run.
     */
    @Override
    public void init(OnFinishInitListener initListner) {
        UniSdkUtils.d(TAG, "init...");

        UniSdkUtils.d(TAG, "Channel:" + SdkMgr.getInst().getChannel());
        // Replaces the in-memory map with what writeObjectReceiptInfo last saved, or with an empty
        // map when the file is missing or unreadable. This has to happen before any restore
        // callback reads receiptMap, which is why it is the first step after logging.
        receiptMap = readObject();
        // These flags tell the base layer which optional calls this channel provides. They line up
        // with the logout, openExitView, openManager and querySkuDetails overrides further down,
        // so removing an override without its flag, or the other way round, leaves the two out of
        // step.
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_EXIT_VIEW", true);
        setFeature("FEATURE_HAS_MANAGER", true);
        setFeature("FEATURE_HAS_QUERYSKUDETAILS", true);

        // ZONE defaults to REAL and must spell a ZoneType constant exactly, because valueOf throws
        // IllegalArgumentException for any other text. That exception leaves init before setup or
        // the market connect start, so finishInit is never called. login, extendFunc's signIn and
        // showConflict, and getJfQueryOrderlMap read ZONE again for their sandbox flag.
        String zone = getPropStr("ZONE", "REAL");
        UniSdkUtils.d(TAG, "ZoneType:" + zone);
        Configuration.setZone(Configuration.ZoneType.valueOf(zone));

        // APP_KEY has no default. The log line reports only whether it is set, so the key itself
        // never reaches the log, while APPID below is logged in full.
        String hiveCertKey = getPropStr("APP_KEY");
        UniSdkUtils.d(TAG, "hiveCertKey:" + (hiveCertKey == null || hiveCertKey.isEmpty() ? "<empty>" : "<set>"));
        Configuration.setHiveCertificationKey(hiveCertKey);

        // APPID has no default either, so a missing property reaches setAppId as whatever
        // getPropStr gives for an absent key.
        String appId = getPropStr("APPID");
        UniSdkUtils.d(TAG, "appid:" + appId);
        Configuration.setAppId(appId);

        // ServerId defaults to "kr". extendFunc's setServerId later changes it at runtime through
        // Configuration.INSTANCE.updateServerId rather than this setter.
        String ServerId = getPropStr("ServerId", "kr");
        Configuration.setServerId(ServerId);

        // GameLanguage defaults to "zh-Hans". extendFunc's setGameLanguage and updateGameLanguage
        // can change it after init.
        String GameLanguage = getPropStr("GameLanguage", "zh-Hans");
        Configuration.setGameLanguage(GameLanguage);

        // Like ZONE, HiveTheme goes through valueOf, so a property value that is not an exact
        // HiveTheme constant name throws and ends init before setup is requested.
        String HiveTheme = getPropStr("HiveTheme", "HiveLight");
        Configuration.setHiveTheme(Configuration.HiveTheme.valueOf(HiveTheme));

        // Orientation is passed as plain text with no enum check here, so any value reaches
        // Configuration unchanged. The default is "UNDEFINED".
        String HiveOrientation = getPropStr("HiveOrientation", "UNDEFINED");
        Configuration.setHiveOrientation(HiveOrientation);

        // With no property, the default 0 gives false through IntToBoolean. Only the property
        // value 1 turns the under-13 age gate on.
        boolean AgeGateU13 = IntToBoolean(getPropInt("AgeGateU13",0));
        Configuration.setAgeGateU13(AgeGateU13);

        // The community URL defaults to an empty string, which is passed on as is rather than
        // skipped.
        String HiveCommunityUrl = getPropStr("HiveCommunityUrl", "");
        Configuration.setHiveCommunityUrl(HiveCommunityUrl);

        // Defaults to 1, so it is on unless the property is set to some other number. The hercules
        // native preference calls in extendFunc are separate from this switch.
        boolean UseHercules = IntToBoolean(getPropInt("UseHercules",1));
        Configuration.setUseHercules(UseHercules);

        // Also defaults to 1, so it is on unless the property holds a value other than 1.
        boolean HivePermissionViewOn = IntToBoolean(getPropInt("HivePermissionViewOn",1));
        Configuration.setHivePermissionViewOn(HivePermissionViewOn);

        String Company = getPropStr("Company", "C2S");
        Configuration.setCompany(Company);

        // DEBUG_LOG defaults to 1, so SDK logging is on unless the property is set to another
        // number, for example 0.
        boolean  DEBUG_LOG = IntToBoolean(getPropInt("DEBUG_LOG",1));
        Configuration.setUseLog(DEBUG_LOG);

        // These values are read back from Configuration instead of the local variables, so the log
        // shows what the setters actually stored, together with UrlManager.Provision's current
        // server.
        UniSdkUtils.d(TAG, "setServerId:" + Configuration.getServerId());
        UniSdkUtils.d(TAG, "getServer:" + UrlManager.Provision.INSTANCE.getServer());
        UniSdkUtils.d(TAG, "zone:" + Configuration.getZone());
        UniSdkUtils.d(TAG, "appId:" + Configuration.getAppId());

        // onCreate is sent here with a null bundle, after every Configuration setter and before
        // setup is requested. sdkOnCreate forwards onCreate again with a real bundle when the base
        // layer calls it, so this hook can run twice for the same activity.
        HiveActivity.onCreate((Activity)myCtx, null);

        // finishInit depends only on resultAPI.isSuccess(). The sign-in button flag, the API
        // server status and the provider list this callback also receives are not used.
        AuthV4.setup(new AuthV4.AuthV4SetupListener(){

            @Override
            public void onAuthV4Setup(ResultAPI resultAPI, boolean isEnableSignInButton, String APIServerStatus, ArrayList<AuthV4.ProviderType> availableProviders) {
                UniSdkUtils.d(TAG, "resultAPI code：" + resultAPI.getErrorCode());
                UniSdkUtils.d(TAG, "resultAPI msg：" + resultAPI.getErrorMessage());

                // Both branches return at once. Nothing else in init waits on this result, so the
                // market connect below can finish before or after finishInit has been called.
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

        // This connect runs alongside setup, not after it, and its market list is not used. If it
        // has not succeeded by the time the game logs in, gameLoginSuccess sees isMarketConnect
        // false and connects again before restoring.
        IAPV4.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> availableMarkets) {
                // Success sets the shared flag and failure clears it. checkOrder ignores the flag
                // and always connects, but gameLoginSuccess and extendFunc's product and restore
                // paths read it to decide whether to connect first.
                if (resultAPI.isSuccess()) {
                    isMarketConnect = true;
                } else {
                    isMarketConnect = false;
                }
            }
        });
    }

    /**
     * Starts implicit sign-in and writes the login_start log right after the request, before any
     * result arrives. loginDone follows from a callback: 0 for Success, for
     * AuthV4AlreadyAuthorized, for a conflict resolved as AuthV4PlayerResolved, or for a
     * successful explicit sign-in; 10 for every other outcome. Each loginDone comes with a
     * matching signIn client log.
     */
    @Override
    public void login() {
        UniSdkUtils.d(TAG, "ntlogin");

        AuthV4.Helper.signIn(new AuthV4.Helper.AuthV4HelperListener() {
            @Override
            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                UniSdkUtils.i(TAG, "result:" + result.getCode());
                UniSdkUtils.i(TAG, "result:" + result.getMessage());
                // The result code, not isSuccess, picks the path here, because two codes count as
                // success while two others each open a second screen whose own callback ends the
                // login.
                switch (result.getCode()) {
                    case Success:
                        UniSdkUtils.i(TAG, "login success");
                        UniSdkUtils.i(TAG, "playerInfo.getPlayerId():" + playerInfo.getPlayerId());
                        UniSdkUtils.i(TAG, "playerInfo.getPlayerToken() received");

                        // UIN and SESSION are the properties that getLoginUid and getLoginSession
                        // return. The numeric player id is stored as text, so player id 1234
                        // becomes "1234".
                        setPropStr("UIN", String.valueOf(playerInfo.getPlayerId()));
                        setPropStr("SESSION", playerInfo.getPlayerToken());

                        // "is_sandbox" is "0" only for the REAL zone
                        JSONObject extra = new JSONObject();
                        // A JSONException here is swallowed, so the extra_data built below could
                        // lack did or is_sandbox without the login failing.
                        try {
                            extra.put("did", playerInfo.getDid());
                            extra.put("is_sandbox", "REAL".equals(getPropStr("ZONE", "REAL")) ? "0" : "1");
                        } catch (JSONException e) {
                        }
                        UniSdkUtils.d(TAG, "setJFSauth=" + extra.toString());
                        // The device id and sandbox flag travel to the base auth data as one JSON
                        // string under extra_data, for example with is_sandbox "1" in any zone
                        // other than REAL.
                        setJFSauth("extra_data", extra.toString(), false);
                        // Login state is set before loginDone is called, and the client log entry
                        // is written between the two.
                        setLoginStat(1);
                        saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "0");
                        loginDone(0);
                        return;
                    // Already signed in: success is reported without refreshing UIN, SESSION or
                    // extra_data, so the getters return whatever those properties already hold.
                    case AuthV4AlreadyAuthorized:
                        UniSdkUtils.i(TAG, "AuthV4AlreadyAuthorized");
                        setLoginStat(1);
                        saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "0");
                        loginDone(0);
                        return;

                    // On a player conflict the helper's conflict screen decides. Only
                    // AuthV4PlayerResolved counts as success, and it stores the returned player's
                    // id, token and extra_data exactly as the Success branch does. Every other
                    // result from that screen gives loginDone(10).
                    case AuthV4ConflictPlayer:
                        AuthV4.Helper.showConflict(new AuthV4.Helper.AuthV4HelperListener() {
                            @Override
                            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {

                                // Only AuthV4PlayerResolved succeeds in this screen. In
                                // extendFunc's showConflict the code that switches accounts is
                                // AuthV4PlayerChange instead, so the two handlers treat the same
                                // result codes differently.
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
                                    // Any other result from the conflict screen ends the attempt
                                    // with code 10, the same failure code the main switch uses.
                                    UniSdkUtils.i(TAG, "login failed");
                                    saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "10");
                                    loginDone(10);
                                    return;
                                }
                            }
                        });
                        // Returns without reporting. loginDone comes later from the conflict
                        // screen's callback, so login() has finished long before the game hears
                        // the result.
                        return;

                    // Implicit sign-in could not finish on its own, so showSignIn is opened
                    // instead. Here any isSuccess result counts as success, rather than one
                    // specific code as in the conflict screen.
                    case AuthV4HelperImplifiedLoginFail:
                        AuthV4.INSTANCE.showSignIn(new AuthV4.AuthV4SignInListener() {
                            @Override
                            public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                                UniSdkUtils.i(TAG, "login result code:" + result.getErrorCode());
                                UniSdkUtils.i(TAG, "login result:" + result.getErrorMessage());

                                // A successful explicit sign-in stores the same UIN, SESSION and
                                // extra_data as the implicit Success case before loginDone(0).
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
                        // As with the conflict case, the result arrives later through the
                        // showSignIn listener, which sends loginDone itself.
                        return;

                    // Every code not handled above ends the attempt with loginDone(10) and a
                    // signIn log entry carrying unisdk_code "10".
                    default:
                        UniSdkUtils.i(TAG, "login failed");
                        saveClientLog(null, "func", "signIn", "step", "loginDone", "unisdk_code", "10");
                        loginDone(10);
                        return;
                }
            }
        });
        // The start log is written on the calling thread right after signIn is requested. If the
        // callback ran synchronously, its loginDone log would already be in the log before this
        // entry.
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt("step", "login_start");
            extra.putOpt("func", "AuthV4.Helper.INSTANCE.signIn");
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extra.toString());
    }

    /**
     * Returns the token stored as SESSION, or the fixed text "not_login" while hasLogin() is
     * false. Callers must treat "not_login" as a marker and never send it as a token.
     */
    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    /**
     * Returns the player id stored as UIN, or an empty string while hasLogin() is false.
     */
    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    /**
     * Signs out and reports through logoutDone. On success the common properties and LOGIN_TYPE
     * are cleared before logoutDone(0). On failure nothing is cleared and logoutDone(1) is sent.
     * In this method the client log is written after the done callback, not before it as in login.
     */
    @Override
    public void logout() {
        UniSdkUtils.d(TAG, "ntlogout");
        AuthV4.Helper.signOut(new AuthV4.Helper.AuthV4HelperListener(){
            @Override
            public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {

                // Clearing comes before logoutDone, so by the time the game reacts the stored
                // session values from the last sign-in are gone.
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

    /**
     * Opens the profile view for the current player id. getPlayerInfo() is used without a null
     * check, so this must only be called after sign-in. The view's result is only logged, and
     * nothing is reported back to the game.
     */
    @Override
    public void openManager() {

        AuthV4.INSTANCE.showProfile(AuthV4.INSTANCE.getPlayerInfo().getPlayerId(), new AuthV4.AuthV4ShowProfileListener() {
            @Override
            public void onAuthV4ShowProfile(ResultAPI resultAPI) {
                UniSdkUtils.i(TAG, "openManager:" + resultAPI.getMessage());
            }
        });
    }

    /**
     * Opens the exit promotion and returns the base result right away, without waiting for the
     * view. exitDone is called only when the view succeeds with NEED_TO_EXIT. Any other result
     * type, or a failed view, ends with no callback, so the game keeps running.
     */
    @Override
    public boolean openExitView() {
        UniSdkUtils.d(TAG, "openExitView...");
        Promotion.INSTANCE.showExit(new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType promotionViewResultType) {
                if (result.isSuccess()) {
                    UniSdkUtils.d(TAG, "showExit isSuccess: true");
                    // Only NEED_TO_EXIT leads to exitDone. A successful view with another result
                    // type is treated the same as a failure.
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
        // The start log is written after showExit is requested, on the calling thread, whatever
        // the view later does.
        JSONObject extra = new JSONObject();
        try {
            extra.putOpt("step", "openExitView_start");
            extra.putOpt("func", "Promotion.INSTANCE.showExit");
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
        }
        saveClientLog(null, extra.toString());
        // The return value comes from the base class and is independent of the exit view's
        // outcome, which arrives later.
        return super.openExitView();
    }


    /*======================== SdkBase重载        ========================*/

    /**
     * 调用SDK onNewIntent
     */
    @Override
    public void sdkOnNewIntent(Intent intent) {
        // Forwards new intents to HiveActivity for the base's activity, after logging the context
        // and the full intent. myCtx must be an Activity or the cast throws ClassCastException.
        UniSdkUtils.i("SdkCom2us", "sdkOnNewIntent");
        UniSdkUtils.d("SdkCom2us", "myCtx:" + myCtx);
        UniSdkUtils.d("SdkCom2us", "intent:" + intent);
        HiveActivity.onNewIntent((Activity) myCtx, intent);
    }

    /**
     * 调用SDK onCreate
     */
    @Override
    public void sdkOnCreate(Bundle bundle) {
        // Forwards onCreate with the real saved-state bundle. init already sent onCreate with a
        // null bundle, so the SDK can see two onCreate calls for the same activity.
        UniSdkUtils.i("SdkCom2us", "sdkOnCreate, myCtx:" + myCtx);
        HiveActivity.onCreate((Activity) myCtx, bundle);
    }

    /**
     * 调用SDK onStart
     */
    @Override
    public void sdkOnStart() {
        // Forwards onStart for the same activity object that onCreate received.
        UniSdkUtils.i("SdkCom2us", "sdkOnStart, myCtx:" + myCtx);
        HiveActivity.onStart((Activity) myCtx);
    }

    /**
     * 调用SDK onRestart
     */
    @Override
    public void sdkOnRestart() {
        // Restart, resume, pause and stop are forwarded without logging. Each casts the same
        // myCtx, so all lifecycle hooks refer to one Activity.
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
        // Forwards permission results unchanged: the request code and both arrays reach
        // HiveActivity exactly as Android delivered them.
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
        // Forwards activity results with the same request code, result code and data after logging
        // them.
        HiveActivity.onActivityResult((Activity) myCtx, requestCode, resultCode, data);
    }

    /**
     * Buys one order. It picks this channel's market product id, builds the payload, connects the
     * market, queries product info and then buys: as a subscription when this channel's goods type
     * is 8, as a one-time product otherwise. The purchase is attempted whatever the product query
     * returned. A finished purchase ends in checkOrderDone with status 2 on success or 3 on
     * failure, and a failed connect ends in checkOrderDone with status 3.
     */
    @Override
    public void checkOrder(OrderInfo order) {
        UniSdkUtils.d("SdkCom2us", "order:" + order.toString());
        // sdkPids maps channel names to market product ids and must not be null here. It is logged
        // in full before the lookup.
        Map<String, String> pidMapper = order.getSdkPids();
        // 商品id
        UniSdkUtils.d("SdkCom2us", "计费商品id列表:" + pidMapper.toString());
        // The key is getChannel(), "com2us". For sdkPids {"com2us":"gem_100"}, the market product
        // id is gem_100.
        String skuid = pidMapper.get(getChannel());

        UniSdkUtils.d("SdkCom2us", "商品id:" + skuid);
        UniSdkUtils.d("SdkCom2us", "商品type:" + order.getChannelGoodsTypes());

        // For example, sdkPids {"other":"x"} gives null for "com2us", so the order's own product
        // id is bought instead.
        if (TextUtils.isEmpty(skuid) || skuid == null) {
            // 没有规划具体计费产品ID 则使用通用产品id
            skuid = order.getProductId();
        }

        // The payload holds the SDK order number as sn, the role id from USERINFO_UID (empty if
        // unset) as roleid, and the server id as hostid. It travels with the purchase and, on
        // success, is saved in receiptMap under the market product id. That is how a later restore
        // recovers sn, hostid and roleid.
        JSONObject iapPayLoadJSONObject = new JSONObject();
        try {
            iapPayLoadJSONObject.put("sn", order.getOrderId());//SDK订单号
            iapPayLoadJSONObject.put("roleid", getPropStr("USERINFO_UID", ""));//角色ID
            iapPayLoadJSONObject.put("hostid", order.getServerId());//服务器ID
        } catch (JSONException e) {
            // All values are strings, so put does not throw here. If it did, the exception would
            // leave checkOrder before any purchase starts, and no checkOrderDone would follow.
            throw new RuntimeException(e);
        }

        // A fresh connect is made for every order whatever isMarketConnect says, and its result
        // does not update that flag.
        IAPV4 iapv4 = IAPV4.INSTANCE;
        String finalSkuid = skuid;
        iapv4.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
            @Override
            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> marketTypes) {
                // The connect result decides everything: success goes to product query and
                // purchase, failure goes straight to a failed checkOrderDone further down.
                if (resultAPI.isSuccess()) {
                    UniSdkUtils.d("SdkCom2us", "商品id:" + finalSkuid);
                    // An order is a subscription only when the goods-type map exists, has a
                    // "com2us" entry, and that entry cast to Integer equals 8. Any other order,
                    // including one with no map, takes the one-time route.
                    if (order.getChannelGoodsTypes() != null && order.getChannelGoodsTypes().containsKey(getChannel()) && ((Integer) order.getChannelGoodsTypes().get(getChannel())) == 8) {
                        // The subscription product list is only logged here. The purchase below
                        // starts whatever this query returns.
                        IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                            @Override
                            public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> productList, int balance) {
                                UniSdkUtils.d("SdkCom2us", "getProductInfo:" + resultAPI.getErrorMessage());
                                // oldMarketPid and offerIdToken are read from properties set
                                // before checkOrder was called, and each is empty when unset.
                                IAPV4.IAPV4PurchaseParam purchaseParam =  new IAPV4.IAPV4PurchaseParam.Builder()
                                        .setMarketPid(finalSkuid)
                                        .setOldMarketPid(getPropStr("oldMarketPid",""))
                                        .setIapPayload(iapPayLoadJSONObject.toString())
                                        .setOfferToken(getPropStr("offerIdToken",""))
                                        .build();
                                //清除存储的购买参数
                                setPropStr("oldMarketPid","");
                                // Both properties are cleared right after the parameters are
                                // built, so they apply to this one purchase. A later subscription
                                // with no new values sends empty ones.
                                setPropStr("offerIdToken","");

                                // The receipt can be present even when the purchase result failed.
                                // Whenever it is present, its bypass info and the goods type go
                                // into userData, which getJfQueryOrderlMap reads back as receipt
                                // and is_subscription.
                                IAPV4.INSTANCE.purchaseSubscription(purchaseParam, (resultAPI1, iapV4Receipt) -> {
                                    UniSdkUtils.d("SdkCom2us", "result:" + resultAPI1.getMessage());
                                    UniSdkUtils.d("SdkCom2us", "iapV4Receipt:" + iapV4Receipt);
                                    if (iapV4Receipt != null) {
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("receipt", iapV4Receipt.getBypassInfo());
                                            // A subscription order may come without a goods-type map too.
                                            jsonObject.put("channelGoodsType", order.getChannelGoodsTypes() == null ? null : order.getChannelGoodsTypes().get(getChannel()));
                                            order.setUserData(jsonObject.toString());
                                        } catch (JSONException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                    // The purchase result, not the earlier product query, decides
                                    // between status 2 and status 3.
                                    if (resultAPI1.isSuccess()) {
                                        UniSdkUtils.d("SdkCom2us", "onSuccess:");
                                        //购买成功后写入收据数据
                                        receiptMap.put(finalSkuid , iapPayLoadJSONObject.toString());
                                        // Saved to disk at once, before checkOrderDone, so the
                                        // payload survives a restart between purchase and consume.
                                        // Entries are keyed by market product id, so buying the
                                        // same product again overwrites the older payload until
                                        // consume removes it.
                                        writeObjectReceiptInfo();

                                        //道具发放
                                        order.setOrderStatus(2);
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
                                        // The entry is logged together with the order and before
                                        // checkOrderDone, so the log shows the status that is
                                        // delivered.
                                        saveClientLog(order, extraJson.toString());

                                        //发货
                                        checkOrderDone(order);
                                    } else {
                                        // A failed purchase is still delivered through
                                        // checkOrderDone, with status 3 and the purchase result's
                                        // own code and message in the log. Nothing is added to
                                        // receiptMap.
                                        UniSdkUtils.d("SdkCom2us", "onFailed:" +  resultAPI1.getErrorMessage());
                                        UniSdkUtils.d("SdkCom2us", "onFailed code:" +  resultAPI1.getErrorCode());
                                        //道具发放
                                        order.setOrderStatus(3);
                                        //日志
                                        JSONObject extraJson = new JSONObject();
                                        try {
                                            extraJson.putOpt("func", "IAPV4.INSTANCE.purchaseSubscription");
                                            extraJson.putOpt("step", "checkOrderDone");
                                            extraJson.put("raw_msg", resultAPI1.getErrorMessage());
                                            extraJson.put("raw_code", resultAPI1.getErrorCode());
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
                        // One-time route: query product info, then buy with the same payload.
                        IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                            @Override
                            public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> productList, int balance) {
                                // The product list only reaches the log. The purchase starts even
                                // when this query failed or returned nothing.
                                UniSdkUtils.d("SdkCom2us", "getProductInfo:" + resultAPI.getErrorMessage());

                                // The payload string passed here is the same one saved to
                                // receiptMap on success, so a restore can later parse it back into
                                // sn, hostid and roleid.
                                IAPV4.INSTANCE.purchase(finalSkuid, iapPayLoadJSONObject.toString(), new IAPV4.IAPV4PurchaseListener() {
                                    @Override
                                    public void onIAPV4Purchase(ResultAPI result, IAPV4.IAPV4Receipt iapV4Receipt) {
                                        UniSdkUtils.d("SdkCom2us", "result:" + result.getMessage());
                                        UniSdkUtils.d("SdkCom2us", "iapV4Receipt:" + iapV4Receipt);
                                        // As in the subscription route, a receipt that comes back
                                        // with a failed result still fills userData before the
                                        // status is decided.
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
                                        // Success saves the payload, sets status 2, logs and
                                        // delivers. Failure only sets status 3, logs and delivers.
                                        if (result.isSuccess()) {
                                            UniSdkUtils.d("SdkCom2us", "onSuccess:");

                                            //购买成功后写入收据数据
                                            receiptMap.put(finalSkuid , iapPayLoadJSONObject.toString());
                                            // Written before delivery for the same reason as in
                                            // the subscription route. The key is the market
                                            // product id, so two pending purchases of one product
                                            // keep only the newer payload.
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
                                            // Failure: the purchase result's code and message go
                                            // into the log, and the order is delivered with status
                                            // 3.
                                            UniSdkUtils.d("SdkCom2us", "onFailed:" + result.getErrorMessage());
                                            UniSdkUtils.d("SdkCom2us", "onFailed code:" + result.getErrorCode());
                                            //道具发放
                                            order.setOrderStatus(3);
                                            //日志
                                            JSONObject extraJson = new JSONObject();
                                            try {
                                                extraJson.putOpt("func", "IAPV4.INSTANCE.purchase");
                                                extraJson.putOpt("step", "checkOrderDone");
                                                extraJson.put("raw_msg", result.getErrorMessage());
                                                extraJson.put("raw_code", result.getErrorCode());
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
                    // Connect failed: no product query or purchase is attempted. The order is
                    // delivered with status 3, and the connect's error is logged under func
                    // IAPV4.INSTANCE.marketConnect.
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
     * Answers the base layer's product query with querySkuDetailsDone. It asks for subscription or
     * one-time products, then keeps the ones whose market product id is in skuList.
     * isMarketConnect is not checked, so this relies on a connect having succeeded earlier.
     */
    @Override
    public void querySkuDetails(String productType, List<String> skuList) {
        UniSdkUtils.i("SdkCom2us", "querySkuDetails。。。");
        UniSdkUtils.d("SdkCom2us", "itemType:" + productType);
        // Only "subs", in any letter case, asks for subscription products. Every other type,
        // including null, asks for one-time products.
        if("subs".equalsIgnoreCase(productType)){
            IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> list, int balance) {
                    // The result code is only logged. A failed result that still carries a
                    // non-empty list is matched and answered like a success.
                    UniSdkUtils.d("SdkCom2us", "responseCode:" + resultAPI.getCode());
                    // An empty or missing product list answers querySkuDetailsDone with an
                    // empty list.
                    if (list == null || list.isEmpty()) {
                        querySkuDetailsDone(new ArrayList<>());
                        return;
                    }
                    UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + list.size());
                    List<SkuDetailsInfo> skuDetailsList = new ArrayList();
                    // Output follows skuList order and keeps only ids the market returned. For
                    // example, skuList [a, b, z] with market products [b, a] gives [a, b], and z
                    // is dropped without notice. A sku listed twice in skuList appears twice in
                    // the answer.
                    for (String sku : skuList) {
                        for (IAPV4.IAPV4Product skuDetails : list) {
                            if (skuDetails.getMarketPid().equals(sku)) {
                                // The price is turned into text with String.valueOf, the fourth
                                // field is left null, and the rest come straight from the market
                                // product.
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
                    // Also called when nothing matched, with an empty list, so the game cannot
                    // tell "no match" from "empty market list".
                    querySkuDetailsDone(skuDetailsList);
                }
            });
        }else{
            // One-time products go through the same handling as the subscription branch above.
            IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                @Override
                public void onIAPV4ProductInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Product> list, int balance) {
                    UniSdkUtils.d("SdkCom2us", "responseCode:" + resultAPI.getCode());
                    // As in the subscription branch, an empty or missing list answers an empty
                    // list.
                    if (list == null || list.isEmpty()) {
                        querySkuDetailsDone(new ArrayList<>());
                        return;
                    }
                    UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + list.size());
                    List<SkuDetailsInfo> skuDetailsList = new ArrayList();
                    // Same matching as the subscription branch: output order follows skuList, and
                    // each listed sku adds one entry for every market product with that id.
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
     * Delivers purchases the market still holds, by calling restore for one-time receipts and
     * restoreSubscription for subscriptions. Each receipt becomes an OrderInfo with status 10 and
     * is passed to checkOrderDone with one log entry. When isMarketConnect is false it connects
     * first, and runs both restores only if the connect succeeds. The two restores are started
     * back to back and their callbacks run independently.
     */
    protected void gameLoginSuccess() {
        // A true flag means some earlier connect succeeded, so both restores start at once. A
        // false flag, including the case where init's connect has not answered yet, takes the
        // connect path below.
        if (isMarketConnect) {
            IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> inventory) {
                    UniSdkUtils.i("SdkCom2us","restore onReceiveInfo: "+inventory);

                    // Collects every receipt's toJSON. The same full array goes into each
                    // receipt's log entry, so with three receipts each of the three entries
                    // carries all three.
                    JSONArray resultJsonArray = new JSONArray();
                    // One extraJson is shared by all receipts in this callback. Each pass
                    // overwrites its keys, so every entry shows its own receipt's status while the
                    // other fields are the same.
                    JSONObject extraJson = new JSONObject();
                    if (resultAPI.isSuccess()) {
                        // A null inventory with a successful result delivers nothing and writes no
                        // log entry.
                        if (inventory != null) {
                            for (int i = 0; i < inventory.size(); i++) {
                                resultJsonArray.put(inventory.get(i).toJSON());
                            }
                        }

                        if (inventory != null) {
                            for (IAPV4.IAPV4Receipt p : inventory) {
                                UniSdkUtils.d("SdkCom2us", "Query inventory:" + p.toString());

                                // The market product id is both the new OrderInfo's product id and
                                // the receiptMap key that links this receipt to the payload
                                // checkOrder saved.
                                String pid = p.getProduct().getMarketPid();
                                final OrderInfo orderInfo = new OrderInfo(pid);
                                // Restored orders start at status 10. Only a failed server order
                                // creation in the GAS3 branch changes it, to 3.
                                orderInfo.setOrderStatus(10);
                                JSONObject user_data_json = new JSONObject();
                                try {
                                    user_data_json.put("receipt", p.getBypassInfo());
                                    // channelGoodsType 0 marks these as one-time orders, so
                                    // getJfQueryOrderlMap sends is_subscription "0" for them.
                                    user_data_json.put("channelGoodsType", 0);
                                    orderInfo.setUserData(user_data_json.toString());
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                JSONObject receiptOrderInfo = null;
                                try {
                                    // A saved payload must be valid JSON. A malformed one throws
                                    // out of this callback, and the receipts after it in the list
                                    // are not delivered.
                                    receiptOrderInfo = !TextUtils.isEmpty(receiptMap.get(pid)) ? new JSONObject(receiptMap.get(pid)) : null;
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                // There are three ways to get an order id. A saved payload
                                // restores sn, hostid and roleid from checkOrder. Without one, the
                                // UNISDK_JF_GAS3 feature asks the server to create an order.
                                // Otherwise a random UUID is used. The first and third deliver at
                                // once.
                                if (receiptOrderInfo != null) {
                                    orderInfo.setOrderId(receiptOrderInfo.optString("sn"));
                                    orderInfo.setServerId(receiptOrderInfo.optString("hostid"));
                                    orderInfo.setUserName(receiptOrderInfo.optString("roleid"));
                                    checkOrderDone(orderInfo);
                                } else if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
                                    UniSdkUtils.d("SdkCom2us", "using gas3");
                                    // Only an order without an id asks the server for one. An
                                    // order that already has an id is delivered at once with
                                    // status 10.
                                    if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                        UniSdkUtils.d("SdkCom2us", "orderInfo pid:" + orderInfo.getProductId());
                                        JfGas mJfGas = new JfGas((SdkBase) SdkMgr.getInst());
                                        // createOrder answers through this callback. Code 200
                                        // takes the returned sn as order id, and any other code or
                                        // an unparsable body sets status 3. checkOrderDone runs in
                                        // every case, so each receipt is delivered exactly once.
                                        mJfGas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                            @Override
                                            public void callbackResult(String result) {
                                                try {
                                                    JSONObject json = new JSONObject(result);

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
                                                // If createOrder answers later, the log entry below
                                                // is written first and shows status 10, even when
                                                // the order ends up delivered with status 3.
                                                checkOrderDone(orderInfo);
                                            }
                                        });
                                    } else {
                                        checkOrderDone(orderInfo);
                                    }
                                } else {
                                    // No saved payload and no GAS3: the order gets a random UUID
                                    // as its id, so it carries no link to the original checkOrder
                                    // order number.
                                    UniSdkUtils.d("SdkCom2us", "using gas2");
                                    if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                        UniSdkUtils.d("SdkCom2us", "gen unisdkOrderId");
                                        orderInfo.setOrderId(UUID.randomUUID().toString());
                                    }
                                    checkOrderDone(orderInfo);
                                }

                                // Logged per receipt, after delivery was started. respCode 0 and
                                // respMsg "success" are fixed values that do not depend on the
                                // outcome.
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

                                saveClientLog(orderInfo, extraJson.toString());
                            }

                        }
                    } else {
                        // A failed restore delivers nothing. One log entry without an order
                        // records the result's code and message.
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

                        saveClientLog(null, extraJson.toString());
                    }

                }
            });

            // Runs independently of the one-time restore above. It follows the same steps, but
            // marks its orders as subscriptions.
            IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
                @Override
                public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> inventory) {
                    UniSdkUtils.i("SdkCom2us","restoreSubscription onReceiveInfo: "+inventory);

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
                                    // channelGoodsType 8 makes getJfQueryOrderlMap send
                                    // is_subscription "1" for these orders.
                                    user_data_json.put("channelGoodsType", 8);
                                    orderInfo.setUserData(user_data_json.toString());
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                JSONObject receiptOrderInfo = null;
                                try {
                                    receiptOrderInfo = !TextUtils.isEmpty(receiptMap.get(pid)) ? new JSONObject(receiptMap.get(pid)) : null;
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                // The same three-way choice of order id as in the one-time
                                // restore: saved payload, GAS3 server order, or random UUID.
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
                                        mJfGas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                            @Override
                                            public void callbackResult(String result) {
                                                try {
                                                    JSONObject json = new JSONObject(result);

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
        } else {
            // Not yet connected: connect first. On success both restores start and the flag is
            // set; on failure nothing is restored, the connect error is logged, and the flag is
            // cleared.
            IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
                @Override
                public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> marketInfoList) {
                    // Both restores are requested only after a successful connect, so pending
                    // purchases are simply left for a later login or an extendFunc restore when
                    // the connect fails.
                    if (resultAPI.isSuccess()) {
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

                                            String pid = p.getProduct().getMarketPid();
                                            final OrderInfo orderInfo = new OrderInfo(pid);
                                            orderInfo.setOrderStatus(10);
                                            JSONObject user_data_json = new JSONObject();
                                            try {
                                                user_data_json.put("receipt", p.getBypassInfo());
                                                // Same one-time marking as the connected path, so
                                                // these orders also reach getJfQueryOrderlMap with
                                                // is_subscription "0".
                                                user_data_json.put("channelGoodsType", 0);
                                                orderInfo.setUserData(user_data_json.toString());
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            JSONObject receiptOrderInfo = null;
                                            try {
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
                                                    mJfGas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                                        @Override
                                                        public void callbackResult(String result) {
                                                            try {
                                                                JSONObject json = new JSONObject(result);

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

                                    saveClientLog(null, extraJson.toString());
                                }
                            }
                        });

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
                                                // Subscription marking, so these orders reach
                                                // getJfQueryOrderlMap with is_subscription "1".
                                                user_data_json.put("channelGoodsType", 8);
                                                orderInfo.setUserData(user_data_json.toString());
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            JSONObject receiptOrderInfo = null;
                                            try {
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
                                                    mJfGas.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                                        @Override
                                                        public void callbackResult(String result) {
                                                            try {
                                                                JSONObject json = new JSONObject(result);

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

                        // Set after both restores have been requested. From then on, later calls
                        // that check the flag skip the connect step.
                        isMarketConnect = true;

                    } else {
                        // The failed connect is logged without an order and with no respCode
                        // fields, unlike the restore logs.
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
                        // Cleared so the next login, or the next extendFunc product or restore
                        // call, tries to connect again.
                        isMarketConnect = false;
                    }
                }


            });
        }

    }

    /**
     * Returns the channel fields for an order. The receipt and is_subscription come from the
     * userData JSON that checkOrder or a restore stored, and is_sandbox comes from ZONE. For
     * example, userData {"receipt":"R","channelGoodsType":8} in zone REAL gives receipt=R,
     * is_subscription=1, is_sandbox=0. A missing channelGoodsType reads as 0 and gives
     * is_subscription "0".
     */
    public Map<String, String> getJfQueryOrderlMap(OrderInfo order) {
        Map<String, String> maps = new HashMap<>();
        // Empty or null userData skips both userData fields, so the map then holds only
        // is_sandbox.
        if (!TextUtils.isEmpty(order.getUserData())) {
            // 添加channel官方自主参数
            try {
                // optString and optInt never throw for missing keys: a missing receipt becomes ""
                // and a missing goods type becomes 0.
                JSONObject extJson = new JSONObject(order.getUserData());
                // receipt组
                maps.put("receipt", extJson.optString("receipt"));
                // 订阅
                maps.put("is_subscription", extJson.optInt("channelGoodsType")==8?"1":"0");
            } catch (JSONException e) {
                // userData that is not a JSON object makes this method throw instead of returning
                // partial fields.
                throw new RuntimeException(e);
            }
        }
        // Read from ZONE at call time, so it gives "0" only while the zone is REAL and "1" for
        // every other zone.
        maps.put("is_sandbox", "REAL".equals(getPropStr("ZONE", "REAL"))?"0":"1");
        UniSdkUtils.d("SdkCom2us", "maps:" + maps.toString());
        return maps;
    }

    /**
     * Builds one JSON object from alternating key/value arguments and hands it to the base
     * saveClientLog. For example, (order, "func","signIn","step","loginDone","unisdk_code","0")
     * gives {"func":"signIn","step":"loginDone","unisdk_code":"0"}. Each key must be a String for
     * the cast. Any failure is caught and logged as a warning, so logging never breaks the caller.
     */
    private void saveClientLog(OrderInfo order, Object... params) {
        JSONObject infJson = new JSONObject();
        try {
            // "0 < length - 1" needs at least two arguments. With a single argument the object
            // stays empty and "{}" is logged.
            if (params != null && 0 < params.length - 1) {
                // Steps in pairs and stops before length - 1, so params[i + 1] stays in range.
                // With an odd count the last key has no value and is dropped; for example, five
                // arguments give two pairs.
                for (int i = 0; i < params.length - 1; i = i + 2) {
                    infJson.putOpt((String) params[i], params[i + 1]);
                }
            }
            // Converts the object to text here, so the base layer always gets a string, "{}" when
            // there were no pairs.
            super.saveClientLog(order, infJson.toString());
        } catch (Throwable throwable) {
            // Any failure, including a non-String key, is only logged, and the caller carries on
            // as if logging had worked.
            UniSdkUtils.w("SdkCom2us", throwable.getMessage());
        }
    }

    /**
     * 发货后解锁消耗
     */
    protected void consume(final OrderInfo orderInfo) {
        // Asks IAPV4 to finish the transaction for a delivered order. On success the receiptMap
        // entry for that product id is removed and the file rewritten, so a later restore no
        // longer finds the saved payload for it.
        UniSdkUtils.d("SdkCom2us", "consume : " + orderInfo);

        // The transaction id is this channel's entry in sdkPids or, as in checkOrder, the order's
        // product id when the channel has none (a receipt gameLoginSuccess re-delivers); without
        // either nothing is finished and no log is written.
        String channelPid = orderInfo == null || orderInfo.getSdkPids() == null ? null : orderInfo.getSdkPids().get(getChannel());
        // Examples: sdkPids {"com2us":"p1"} gives p1; sdkPids without "com2us" and product id "p2"
        // gives p2; a null orderInfo gives null, so nothing is finished.
        final String pid = TextUtils.isEmpty(channelPid) && orderInfo != null ? orderInfo.getProductId() : channelPid;
        if (!TextUtils.isEmpty(pid)) {
            // The listener captures pid, so the entry it removes is the one this call finished,
            // even if other purchases change receiptMap in the meantime.
            IAPV4.INSTANCE.transactionFinish(pid, new IAPV4.IAPV4TransactionFinishListener() {
                @Override
                public void onIAPV4TransactionFinish(ResultAPI resultAPI, String transactionId) {
                    if (resultAPI.isSuccess()) {
                        UniSdkUtils.d("SdkCom2us", "Success to transactionFinish");
                        // Removed only when the finish succeeds. A failed finish keeps the
                        // payload, so the next restore can still match it.
                        receiptMap.remove(
                                pid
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
                        // orderInfo cannot be null here: a non-empty pid can only come from a
                        // non-null orderInfo, because a null order leaves pid null and skips
                        // transactionFinish.
                        extraJson.putOpt("unisdk_code", orderInfo.getOrderStatus() + "");
                        extraJson.put("respCode", 0);
                        extraJson.put("respMsg", "success");
                    } catch (JSONException e) {
                        UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                    }
                    // One log entry per finish attempt, success or not, written without an order
                    // and with raw_code and raw_msg from transactionFinish.
                    saveClientLog(null, extraJson.toString());
                }
            });
        }
    }

    /**
     * Serves extendFunc's querySkuDetails. It splits the ";"-separated skus, asks for subscription
     * or one-time products, keeps those whose market product id is listed, and replies through
     * extendFuncCall by adding fields to a fresh parse of the original request. Empty itemType or
     * empty skus return after a log line, with no reply.
     */
    private void querySkuDetails(String itemType, String skus, String jsonString)
    {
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

        // "a;b;c" gives [a, b, c]. "a;;b" keeps an empty entry that never matches a product.
        // Trailing separators add nothing, because split drops trailing empty strings.
        String[] skuArr = skus.split(";");
        UniSdkUtils.d("SdkCom2us", "skuArr:" + Arrays.toString(skuArr));
        ArrayList<String> skuList = new ArrayList<>();
        for (String sku : skuArr)
        {
            skuList.add(sku);
        }

        UniSdkUtils.d("SdkCom2us", "itemType:" + itemType);
        // A true flag queries at once. A false flag takes the connect path at the end, which sets
        // the flag itself.
        if(isMarketConnect)
        {
            //query SkuDetails
            if ("subs".equalsIgnoreCase(itemType))
            {
                IAPV4.getSubscriptionProductInfo((responseCode, productList, countAllEntitlements) -> {
                    UniSdkUtils.d("SdkCom2us", "responseCode:" + responseCode.getCode());
                    JSONObject obj;
                    try
                    {
                        // This text already parsed once in extendFunc before this method was
                        // reached, so the parse here cannot fail. Parsing again gives each
                        // callback its own object to fill in.
                        obj = new JSONObject(jsonString);
                    }
                    catch (JSONException e)
                    {
                        throw new RuntimeException(e);
                    }
                    // Only a successful, non-empty list gets a result field. Otherwise the reply
                    // carries just errorMsg and errorCode, still with respCode 0 and respMsg
                    // "success".
                    if (responseCode.isSuccess() && productList != null && !productList.isEmpty())
                    {
                        UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + productList.size());
                        // Matching keeps skuList order and duplicates. For example, skus "b;a"
                        // with market products [a, b] gives [b, a].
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
                            // result is a JSON array produced by Gson and stored as a string, so
                            // the receiver must parse the reply and then parse result a second
                            // time.
                            String productListJson = gson.toJson(productNewList);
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
            else
            {
                // One-time products are filtered and answered the same way as subscriptions.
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
                            String productListJson = gson.toJson(productNewList);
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
            // Not connected: connect first. On success the chosen query runs and the flag is set.
            // On failure only the flag is cleared, and no reply is sent for this request.
            IAPV4.marketConnect((responseCode, resultMarketTypeList) -> {
                if (responseCode.isSuccess()) {
                    if ("subs".equalsIgnoreCase(itemType))
                    {
                        IAPV4.getSubscriptionProductInfo((productResult, productList, countAllEntitlements) -> {
                            UniSdkUtils.d("SdkCom2us", "responseCode:" + productResult.getCode());
                            JSONObject obj;
                            try
                            {
                                obj = new JSONObject(jsonString);
                            }
                            catch (JSONException e)
                            {
                                throw new RuntimeException(e);
                            }
                            if (productResult.isSuccess() && productList != null && !productList.isEmpty())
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
                                    String productListJson = gson.toJson(productNewList);
                                    obj.put("result", productListJson);
                                    obj.put("errorMsg", productResult.getErrorMessage());
                                    obj.put("errorCode", productResult.getErrorCode());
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
                                    obj.put("errorMsg", productResult.getErrorMessage());
                                    obj.put("errorCode", productResult.getErrorCode());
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
                        IAPV4.getProductInfo((productResult, productList, countAllEntitlements) -> {
                            UniSdkUtils.d("SdkCom2us", "responseCode:" + productResult.getCode());
                            JSONObject obj;
                            try
                            {
                                obj = new JSONObject(jsonString);
                            }
                            catch (JSONException e)
                            {
                                throw new RuntimeException(e);
                            }
                            if (productResult.isSuccess() && productList != null && !productList.isEmpty())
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
                                    String productListJson = gson.toJson(productNewList);
                                    obj.put("result", productListJson);
                                    obj.put("errorMsg", productResult.getErrorMessage());
                                    obj.put("errorCode", productResult.getErrorCode());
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
                                    obj.put("errorMsg", productResult.getErrorMessage());
                                    obj.put("errorCode", productResult.getErrorCode());
                                    obj.put("respCode", 0);
                                    obj.put("respMsg", "success");
                                    extendFuncCall(obj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Set after the query has been requested, so requests that check the flag from
                    // then on skip the connect.
                    isMarketConnect=true;
                }else {
                    isMarketConnect=false;
                }
            });
        }

    }

    /**
     * Converts provider info into a JSON object keyed by each provider type's toString, with each
     * value being that info's own toJSON. A null map gives {}. An entry whose put fails is skipped
     * and the rest are kept.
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
                jsonObject.put(key.toString(), value.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        UniSdkUtils.d("SdkCom2us", "jsonObj: " + jsonObject.toString());
        return jsonObject;
    }

    /**
     * Same conversion for custom providers, whose keys are already strings. A null map also gives
     * {}.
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
     * Sends a unisdkChannelAASRoleQuit notice carrying the code through ntExtendFunc, then calls
     * logoutDone with the same code. If building the notice fails, only the notice is skipped and
     * logoutDone still runs, so the base layer always hears about the logout.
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
     * Serializes the whole receiptMap to SdkCom2usReceiptInfo in the app's private files
     * directory, replacing the previous file each time. readObject reads the same path at init, so
     * the file always holds the complete current map, not a log of changes.
     */
    private void writeObjectReceiptInfo() {
        UniSdkUtils.d("SdkCom2us", "writeObject, receipt count:" + receiptMap.size());

        ObjectOutputStream os = null;
        try {
            // The files directory normally exists already. mkdirs only covers the case where it
            // does not.
            String path = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            File file = new File(path);
            if (!file.exists())
            {
                UniSdkUtils.d("SdkCom2us", path + " not exists");
                file.mkdirs();
            }

            // The file name must stay the same as in readObject, or saved receipts are lost on the
            // next start.
            path = path + File.separator + "SdkCom2usReceiptInfo";
            FileOutputStream oc = new FileOutputStream(path);
            os = new ObjectOutputStream(oc);
            os.writeObject(receiptMap);
            // The file descriptor's sync asks the OS to push the written file to storage before
            // the stream is closed in finally.
            oc.getFD().sync();
        }
        catch (IOException e) {
            // A failed write is only printed. The caller is not told, so the in-memory map and the
            // file can differ until the next successful write.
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
     * Loads the map that writeObjectReceiptInfo saved. A missing file, corrupt stream, read error
     * or unknown class each gives an empty map instead of an exception, so init always gets a
     * usable map.
     */
    private Map<String, String> readObject() {
        Map<String, String> readMap = new HashMap<>();

        try {
            String path = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            path = path + File.separator + "SdkCom2usReceiptInfo";
            File file = new File(path);
            // A missing file is normal on a first start or before any purchase succeeded, and
            // leaves the empty map in place.
            if(file.exists()) {
                // try-with-resources closes both streams, even when readObject throws.
                try (FileInputStream fis = new FileInputStream(file);
                     ObjectInputStream is = new ObjectInputStream(fis)) {
                    Object obj = is.readObject();
                    if(obj!=null){
                        // The object is cast to the map type without checking its contents. A file
                        // written by writeObjectReceiptInfo holds receiptMap, a map of strings.
                        readMap = (Map<String, String>) obj;
                        UniSdkUtils.d("SdkCom2us", "Receipt read success");
                    }
                }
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
     * Implemented in the library the static block loads. extendFunc passes each return value back
     * unchanged as result, so this class adds no interpretation of its own.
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

    /**
     * Returns an int rather than a boolean. extendFunc's hasKey sends that int as result
     * unchanged.
     */
    private native int herculesPrefsHasKeyFromJNI(String key);
    private native void herculesPrefsDeleteKeyFromJNI(String key);
    private native void herculesPrefsDeleteAllFromJNI();

    private native float herculesPrefsGetFloatFromJNI(String key, float defaultValue);
    private native int herculesPrefsGetIntFromJNI(String key, int defaultValue);
    private native String herculesPrefsGetStringFromJNI(String key, String defaultValue);
    private native void herculesSaveFromJNI();

    /**
     * This name is the key into sdkPids and the goods-type map in checkOrder and consume, and it
     * is the value extendFunc's channel field must match, ignoring case. Changing it changes all
     * three lookups at once.
     */
    @Override
    public String getChannel() {
        return "com2us";
    }

    /**
     * Same text as SDK_VERSION, written as a literal.
     */
    @Override
    public String getSDKVersion() {
        return "4.24.2.0";
    }

    /**
     * The SDK version with a "(2)" suffix.
     */
    protected String getUniSDKVersion() {
        return "4.24.2.0(2)";
    }

    /**
     * Empty: nothing is sent for this channel when user info is uploaded.
     */
    public void upLoadUserInfo() {}

    /**
     * Entry point for JSON commands from the game. It parses the request, checks the channel, and
     * dispatches on methodId. Replies are the request object with result, errorMsg, errorCode,
     * respCode and respMsg added, sent through extendFuncCall, usually from an SDK callback after
     * this method has returned. respCode stays 0 even when the SDK call failed; failures show only
     * in errorCode and errorMsg.
     */
    public void extendFunc(String json) {
        UniSdkUtils.i("SdkCom2us", "extendFunc: " + json);
        // Declared outside the try so the catch can tell whether a channel was named. It stays
        // empty when the request text fails to parse, so malformed JSON gets no reply.
        String extendFuncChannel = "";
        try {
            // Throws for text that is not a JSON object. Every branch captures this object and
            // adds its reply fields to it.
            JSONObject jsonObject = new JSONObject(json);
            // A missing methodId becomes "" and matches no branch, which leads to the
            // unknown-method handling at the end.
            String methodId = jsonObject.optString("methodId");
            extendFuncChannel = jsonObject.optString("channel");
            // This unbraced if governs the whole else-if chain. A request naming a different
            // channel runs nothing and gets no reply, while a request with no channel is accepted
            // as if it named this one.
            if (TextUtils.isEmpty(extendFuncChannel) || getChannel().equalsIgnoreCase(extendFuncChannel))
                if ("signIn".equals(methodId)) {
                    String providerType = jsonObject.optString("providerType");
                    UniSdkUtils.i("SdkCom2us", "providerType: " + providerType);
                    AuthV4.INSTANCE.signIn(AuthV4.ProviderType.valueOf(providerType), new AuthV4.AuthV4SignInListener() {
                        @Override
                        public void onAuthV4SignIn(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                            // The login data is logged before the session setup below; a failed
                            // sign-in answers loginDone(10) there.
                            if (result.isSuccess()) {
                                UniSdkUtils.i("SdkCom2us", "login result code:" + result.getErrorCode());
                                UniSdkUtils.i("SdkCom2us", "login result:" + result.getErrorMessage());
                            }
                            // Same session setup as login's success path: UIN, SESSION and
                            // extra_data with did and is_sandbox, then login state and
                            // loginDone(0). Failure gives loginDone(10).
                            if (result.isSuccess()) {
                                UniSdkUtils.i("SdkCom2us", "login success");
                                UniSdkUtils.i("SdkCom2us", "playerInfo.getPlayerId():" + playerInfo.getPlayerId());
                                UniSdkUtils.i("SdkCom2us", "playerInfo.getPlayerToken():" + playerInfo.getPlayerToken());
                                setPropStr("UIN", String.valueOf(playerInfo.getPlayerId()));
                                setPropStr("SESSION", playerInfo.getPlayerToken());
                                JSONObject joo = new JSONObject();
                                try {
                                    joo.put("did", playerInfo.getDid());
                                    joo.put("is_sandbox", "REAL".equals(getPropStr("ZONE","REAL")) ? "0" : "1");
                                } catch (JSONException ignored) { }
                                UniSdkUtils.d("SdkCom2us","setJFSauth="+joo.toString());
                                setJFSauth("extra_data", joo.toString(), false);
                                setLoginStat(1);
                                saveClientLog(null,"func","signIn","step","loginDone","unisdk_code","0");
                                loginDone(0);
                            } else {
                                UniSdkUtils.i("SdkCom2us", "login failed");
                                saveClientLog(null,"func","signIn","step","loginDone","unisdk_code","10");
                                loginDone(10);
                            }
                        }
                    });
                } else if ("checkMaintenance".equals(methodId)) {
                    // isShow reads false when absent, because optBoolean defaults to false. The
                    // maintenance list comes back as a Gson JSON string in result.
                    boolean isShow = jsonObject.optBoolean("isShow");
                    AuthV4.INSTANCE.checkMaintenance(isShow, new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> authV4MaintenanceInfoArrayList) {
                            UniSdkUtils.i("SdkCom2us", "sharePhoto: " + authV4MaintenanceInfoArrayList);
                            if (result.isSuccess()) {
                                try {
                                    // Gson turns the list into JSON array text, so result is a
                                    // string the game must parse again.
                                    jsonObject.put("result", new Gson().toJson(authV4MaintenanceInfoArrayList));
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("showTerms".equals(methodId)) {
                    // The reply has the same fields on success and failure, so the game must read
                    // errorCode to tell them apart.
                    AuthV4.INSTANCE.showTerms(new AuthV4.AuthV4ShowTermsListener() {
                        @Override
                        public void onAuthV4ShowTerms(ResultAPI resultAPI) {
                            UniSdkUtils.i("SdkCom2us", "showTerms: ");
                            if (resultAPI.isSuccess()) {
                                try {
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("resetAgreement".equals(methodId)) {
                    // Runs synchronously and replies at once, with no error fields.
                    AuthV4.INSTANCE.resetAgreement();
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("showInquiry".equals(methodId)) {
                    // Success and failure replies carry the same fields, so errorCode is the only
                    // sign of failure.
                    AuthV4.INSTANCE.showInquiry(new AuthV4.AuthV4ShowInquiryListener() {
                        @Override
                        public void onAuthV4ShowInquiry(ResultAPI resultAPI) {
                            UniSdkUtils.i("SdkCom2us", "showInquiry: ");
                            if (resultAPI.isSuccess()) {
                                try {
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("showMyInquiry".equals(methodId)) {
                    // Same reply shape as showInquiry: errorMsg and errorCode, respCode 0 in both
                    // cases.
                    AuthV4.INSTANCE.showMyInquiry(new AuthV4.AuthV4ShowMyInquiryListener() {
                        @Override
                        public void onAuthV4ShowMyInquiry(ResultAPI resultAPI) {
                            UniSdkUtils.i("SdkCom2us", "showMyInquiry: ");
                            if (resultAPI.isSuccess()) {
                                try {
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("showChatbotInquiry".equals(methodId)) {
                    // additionalInfo is passed as given, and as an empty string when the request
                    // leaves it out.
                    String additionalInfo = jsonObject.optString("additionalInfo");
                    AuthV4.INSTANCE.showChatbotInquiry(additionalInfo, new AuthV4.AuthV4ShowChatbotInquiryListener() {
                        @Override
                        public void onAuthV4ShowChatbotInquiry(ResultAPI resultAPI) {
                            UniSdkUtils.i("SdkCom2us", "showChatbotInquiry: ");
                            if (resultAPI.isSuccess()) {
                                try {
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("getProfile".equals(methodId)) {

                    // Needs a signed-in player. Without player info, the reply carries only an
                    // errorMsg and returns at once, and no profile request is made.
                    AuthV4.PlayerInfo defaultPlayerInfo = AuthV4.INSTANCE.getPlayerInfo();
                    if (defaultPlayerInfo == null) {
                        jsonObject.put("errorMsg", "the state not signed in yet");
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                        return;
                    }

                    ArrayList<Long> playerIdArray = new ArrayList<>();
                    playerIdArray.add(defaultPlayerInfo.getPlayerId());
                    // Only the current player's id is requested, so the result list normally has
                    // one profile, returned as Gson JSON text.
                    AuthV4.INSTANCE.getProfile(playerIdArray, new AuthV4.AuthV4GetProfileListener() {
                        @Override
                        public void onAuthV4GetProfile(ResultAPI resultAPI, ArrayList<AuthV4.ProfileInfo> authV4ProfileInfoArrayList) {
                            UniSdkUtils.i("SdkCom2us", "sharePhoto: " + authV4ProfileInfoArrayList);
                            if (resultAPI.isSuccess()) {
                                try {
                                    jsonObject.put("result", new Gson().toJson(authV4ProfileInfoArrayList));
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", resultAPI.getErrorMessage());
                                    jsonObject.put("errorCode", resultAPI.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("checkBlacklist".equals(methodId)) {
                    // Uses the same listener type as checkMaintenance, so the reply shape is the
                    // same: a Gson list in result on success, error fields otherwise.
                    boolean isShow = jsonObject.optBoolean("isShow");
                    AuthV4.INSTANCE.checkBlacklist(isShow, new AuthV4.AuthV4MaintenanceListener() {
                        @Override
                        public void onAuthV4Maintenance(ResultAPI result, ArrayList<AuthV4.AuthV4MaintenanceInfo> authV4MaintenanceInfoArrayList) {
                            UniSdkUtils.i("SdkCom2us", "sharePhoto: " + authV4MaintenanceInfoArrayList);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", new Gson().toJson(authV4MaintenanceInfoArrayList));
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("getPlayerInfo".equals(methodId)) {
                    // Runs synchronously. With no player info the reply has no result field, only
                    // respCode 0 and respMsg "success".
                    AuthV4.PlayerInfo playerInfo = AuthV4.INSTANCE.getPlayerInfo();
                    if (playerInfo != null) {
                        HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo> providerInfoData = playerInfo.getProviderInfoData();
                        HashMap<String, AuthV4.ProviderInfo> p2 = playerInfo.getCustomProviderInfoData();
                        JSONObject respPlayerInfo = playerInfo.toJSON();
                        // The provider maps are nested as JSON strings inside the player JSON,
                        // which is itself a string in result. The game therefore parses the reply,
                        // then result, then providerInfoData, three levels in all.
                        respPlayerInfo.put("providerInfoData", mapToJson1(providerInfoData).toString());
                        respPlayerInfo.put("customProviderInfoData", mapToJson2(p2).toString());
                        jsonObject.put("result", respPlayerInfo.toString());
                    }
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("showConflict".equals(methodId)) {
                    // Only AuthV4PlayerChange switches accounts here. It clears the old session,
                    // reports it through doLogoutDone(0), stores the new player's UIN, SESSION and
                    // extra_data, and sends loginDone(0), all before the extendFunc reply.
                    // AuthV4PlayerResolved keeps the current login. Any other code adds errorMsg
                    // and errorCode. Every case replies with result_code, result_message and
                    // player_info.
                    AuthV4.Helper.INSTANCE.showConflict(new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                            try {
                                JSONObject resultInfo = new JSONObject();
                                resultInfo.put("result_code", result.getCode());
                                resultInfo.put("result_message", result.getMessage());
                                if (playerInfo != null) {
                                    UniSdkUtils.i("SdkCom2us", "playerInfo: " + playerInfo.toJSON());
                                    HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo> providerInfoData = playerInfo.getProviderInfoData();
                                    HashMap<String, AuthV4.ProviderInfo> p2 = playerInfo.getCustomProviderInfoData();
                                    JSONObject respPlayerInfo = playerInfo.toJSON();
                                    respPlayerInfo.put("providerInfoData", mapToJson1(providerInfoData).toString());
                                    respPlayerInfo.put("customProviderInfoData", mapToJson2(p2).toString());
                                    resultInfo.put("player_info", respPlayerInfo.toString());
                                } else {
                                    // An empty player_info string, not a missing key, marks the
                                    // case without player info.
                                    resultInfo.put("player_info", "");
                                }
                                if (result.getCode() == ResultAPI.Code.AuthV4PlayerChange) {
                                    UniSdkUtils.i("SdkCom2us", "AuthV4PlayerChange success");
                                    UniSdkUtils.i("SdkCom2us", "playerInfo.getDid():" + playerInfo.getPlayerId());
                                    UniSdkUtils.i("SdkCom2us", "playerInfo.getPlayerToken():" + playerInfo.getPlayerToken());
                                    // The old session is cleared and logged out before the new one
                                    // is stored, so the game receives logout, with its
                                    // unisdkChannelAASRoleQuit notice, before the new login.
                                    resetCommonProp();
                                    doLogoutDone(0);
                                    setPropStr("UIN", String.valueOf(playerInfo.getPlayerId()));
                                    setPropStr("SESSION", playerInfo.getPlayerToken());
                                    JSONObject joo = new JSONObject();
                                    try {
                                        joo.put("did", playerInfo.getDid());
                                        joo.put("is_sandbox", "REAL".equals(getPropStr("ZONE","REAL")) ? "0" : "1");
                                    } catch (JSONException ignored) { }
                                    UniSdkUtils.d("SdkCom2us","setJFSauth="+joo.toString());
                                    setJFSauth("extra_data", joo.toString(), false);
                                    setLoginStat(1);
                                    saveClientLog(null,"func","showConflict","step","loginDone","unisdk_code","0");
                                    loginDone(0);
                                } else if (result.getCode() == ResultAPI.Code.AuthV4PlayerResolved) {
                                    UniSdkUtils.i("SdkCom2us", "AuthV4PlayerResolved success");
                                } else {
                                    UniSdkUtils.i("SdkCom2us", "showConflict Exception");
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                }
                                // All outcomes reach this reply, since the three branches above
                                // only decide what is added before it.
                                jsonObject.put("result", resultInfo.toString());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });

                } else if ("idpDisconnect".equals(methodId)) {
                    // providerType must spell a ProviderType constant exactly. Success and failure
                    // replies carry the same fields.
                    String providerType = jsonObject.optString("providerType");
                    AuthV4.Helper.INSTANCE.disconnect(AuthV4.ProviderType.valueOf(providerType), new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                            UniSdkUtils.i("SdkCom2us", "sharePhoto: " + playerInfo);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("idpConnect".equals(methodId)) {
                    // The reply always includes errorMsg and errorCode, success or not.
                    // player_info is added only when player info comes back.
                    String providerType = jsonObject.optString("providerType");
                    AuthV4.Helper.INSTANCE.connect(AuthV4.ProviderType.valueOf(providerType), new AuthV4.Helper.AuthV4HelperListener() {
                        @Override
                        public void onAuthV4Helper(ResultAPI result, AuthV4.PlayerInfo playerInfo) {
                            UniSdkUtils.i("SdkCom2us", "result: " + result.toString());
                            try {
                                JSONObject resultInfo = new JSONObject();
                                resultInfo.put("result_code", result.getCode());
                                resultInfo.put("result_message", result.getMessage());
                                if (playerInfo != null) {
                                    UniSdkUtils.i("SdkCom2us", "playerInfo: " + playerInfo.toJSON());
                                    HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo> providerInfoData = playerInfo.getProviderInfoData();
                                    HashMap<String, AuthV4.ProviderInfo> p2 = playerInfo.getCustomProviderInfoData();
                                    JSONObject respPlayerInfo = playerInfo.toJSON();
                                    respPlayerInfo.put("providerInfoData", mapToJson1(providerInfoData).toString());
                                    respPlayerInfo.put("customProviderInfoData", mapToJson2(p2).toString());
                                    resultInfo.put("player_info", respPlayerInfo.toString());
                                }
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("result", resultInfo.toString());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if ("getAgeGateU13".equals(methodId)) {
                    // Runs synchronously and returns the current age-gate setting as result.
                    jsonObject.put("result", AuthV4.INSTANCE.getAgeGateU13());
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("requestUserPermissions".equals(methodId)) {
                    // permissions is one comma-separated string; "a,b" becomes [a, b], and spaces
                    // around names are kept. Granted and denied names come back joined the same
                    // way. When the OS version is not supported, the reply has only the error
                    // fields.
                    List<String> permissions = Arrays.asList(jsonObject.optString("permissions").split(","));
                    PlatformHelper.INSTANCE.requestUserPermissions(permissions, new PlatformHelper.RequestUserPermissionsListener() {
                        @Override
                        public void onRequestUserPermissions(ResultAPI result, List<String> granted, List<String> denied) {
                            StringBuilder sbGranted = new StringBuilder();
                            StringBuilder sbDenied = new StringBuilder();
                            try {
                                if (result.getCode() == ResultAPI.Code.PlatformHelperOSVersionNotSupported) {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());

                                } else {
                                    // Puts a comma between items but not after the last, so [a, b,
                                    // c] becomes "a,b,c" and an empty list becomes "".
                                    for (int i = 0; i < granted.size(); i++) {
                                        sbGranted.append(granted.get(i));
                                        if (i < granted.size() - 1) {
                                            sbGranted.append(",");
                                        }
                                    }
                                    for (int i = 0; i < denied.size(); i++) {
                                        sbDenied.append(denied.get(i));
                                        if (i < denied.size() - 1) {
                                            sbDenied.append(",");
                                        }
                                    }
                                    JSONObject resultInfo = new JSONObject();
                                    resultInfo.put("result_code", result.getCode());
                                    resultInfo.put("result_message", result.getMessage());
                                    resultInfo.put("grantedPermissions", sbGranted);
                                    resultInfo.put("deniedPermissions", sbDenied);
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("result", resultInfo.toString());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if ("getPermissionViewData".equals(methodId)) {
                    // permissionLanguage must spell a HiveLanguage constant exactly, or valueOf
                    // throws into the outer catch. The call runs synchronously, and the whole set
                    // goes back as one JSON string in result.
                    String permissionViewData = jsonObject.optString("permissionLanguage");
                    JSONArray permissionDataArray = new JSONArray();
                    JSONArray commonPermissionDataArray = new JSONArray();
                    Permission.PermissionViewData data = Configuration.INSTANCE.getPermissionViewData(Configuration.HiveLanguage.valueOf(permissionViewData));
                    JSONObject jsonObj = new JSONObject();
                    // The permissions and commons groups go into separate arrays. Each entry has
                    // the same four fields: permissionName, title, contents and category.
                    for (Permission.PermissionViewUnitData d : data.getPermissions()) {
                        JSONObject temp = new JSONObject();
                        temp.put("permissionName", d.getNativePermissionName());
                        temp.put("title", d.getTitle());
                        temp.put("contents", d.getContents());
                        temp.put("category", d.getPermissionCategory());
                        permissionDataArray.put(temp);
                    }
                    for (Permission.PermissionViewUnitData d : data.getCommons()) {
                        JSONObject temp = new JSONObject();
                        temp.put("permissionName", d.getNativePermissionName());
                        temp.put("title", d.getTitle());
                        temp.put("contents", d.getContents());
                        temp.put("category", d.getPermissionCategory());
                        commonPermissionDataArray.put(temp);
                    }
                    jsonObj.put("permissions", permissionDataArray);
                    jsonObj.put("commons", commonPermissionDataArray);
                    jsonObj.put("contentsTitle", data.getContents());
                    jsonObject.put("result", jsonObj.toString());
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("showDeviceManagement".equals(methodId)) {
                    // The reply always has result_code and result_message inside result. A
                    // JSONException here is rethrown instead of printed.
                    AuthV4.INSTANCE.showDeviceManagement(new AuthV4.AuthV4ShowDeviceManagementListener() {
                        @Override
                        public void onAuthV4ShowDeviceManagement(ResultAPI result) {

                            try {
                                JSONObject resultInfo = new JSONObject();
                                resultInfo.put("result_code", result.getCode());
                                resultInfo.put("result_message", result.getMessage());
                                jsonObject.put("result", resultInfo.toString());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                } else if ("getProviderFriendsList".equals(methodId)) {
                    // The provider type is fixed in the code rather than read from the request.
                    AuthV4.INSTANCE.getProviderFriendsList(AuthV4.ProviderType.FACEBOOK, new AuthV4.AuthV4ProviderFriendsListener() {
                        @Override
                        public void onGetProviderFriendsList(ResultAPI result, AuthV4.ProviderType providerType, Map<String, Long> mapper) {
                            UniSdkUtils.i("SdkCom2us", "sharePhoto: " + mapper);
                            // The || means a returned map is sent even when the call reports
                            // failure. Only a failure with no map takes the error-only branch.
                            if (result.isSuccess() || mapper != null) {
                                try {
                                    jsonObject.put("result", new Gson().toJson(mapper));
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                } else if ("sharePhoto".equals(methodId)) {
                    // The provider is fixed in the code. The request supplies no provider or photo
                    // fields.
                    SocialV4.ProviderType providerType = SocialV4.ProviderType.FACEBOOK;
                    SocialV4.INSTANCE.sharePhoto(providerType, new SocialV4.SocialV4SharePhotoListener() {
                        @Override
                        public void onShare(ResultAPI result) {
                            UniSdkUtils.i("SdkCom2us", "sharePhoto: ");
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("showPromotion".equals(methodId)) {
                    // promotionType must spell a PromotionViewType constant exactly, and isForced
                    // reads false when absent. On success the view result type goes into result.
                    String promotionTypestring = jsonObject.optString("promotionType");
                    Promotion.PromotionViewType promotionViewType = Promotion.PromotionViewType.BANNER;
                    boolean isForced = jsonObject.optBoolean("isForced");
                    Promotion.INSTANCE.showPromotion(Promotion.PromotionViewType.valueOf(promotionTypestring), isForced, new Promotion.PromotionViewListener() {
                        @Override
                        public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType viewResultType) {
                            UniSdkUtils.i("SdkCom2us", "showPromotion onReceiveInfo: " + viewResultType);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", viewResultType);
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("showNews".equals(methodId)) {
                    // menu is passed as given, "" when absent, together with a null second
                    // argument.
                    String menu = jsonObject.optString("menu");
                    Promotion.INSTANCE.showNews(menu, null, new Promotion.PromotionViewListener() {
                        @Override
                        public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType viewResultType) {
                            UniSdkUtils.i("SdkCom2us", "showNews onReceiveInfo: " + viewResultType);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", viewResultType);
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("updatePromotionData".equals(methodId)) {
                    // Runs synchronously and replies at once with no error fields.
                    Promotion.INSTANCE.updatePromotionData();
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("showReview".equals(methodId)) {
                    // Runs synchronously, so the reply is sent as soon as the native review is
                    // requested, not when it closes.
                    Promotion.INSTANCE.showNativeReview();
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("getBadgeInfo".equals(methodId)) {
                    // The badge list comes back as Gson JSON text in result on success.
                    Promotion.INSTANCE.getBadgeInfo(new Promotion.PromotionBadgeInfoListener() {
                        @Override
                        public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionBadge> promotionBadgeArrayList) {
                            UniSdkUtils.i("SdkCom2us", "getBadgeInfo onReceiveInfo: " + promotionBadgeArrayList);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", new Gson().toJson(promotionBadgeArrayList));
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("getOfferwallState".equals(methodId)) {
                    // Runs synchronously and returns the offerwall state as result.
                    jsonObject.put("result", Promotion.INSTANCE.getOfferwallState());
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("showOfferwall".equals(methodId)) {
                    // On success the view result type goes into result; a failure carries only the
                    // error fields.
                    Promotion.INSTANCE.showOfferwall(new Promotion.PromotionViewListener() {
                        @Override
                        public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType viewResultType) {
                            UniSdkUtils.i("SdkCom2us", "showOfferwall onReceiveInfo: " + viewResultType);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", viewResultType);
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("showCustomContents".equals(methodId)) {
                    // promotionType here is a PromotionCustomType name matched with valueOf, while
                    // getViewInfo below takes the same field as a number.
                    String promotionCustomType = jsonObject.optString("promotionType");
                    String key = jsonObject.optString("key");
                    Promotion.INSTANCE.showCustomContents(Promotion.PromotionCustomType.valueOf(promotionCustomType), key, new Promotion.PromotionViewListener() {
                        @Override
                        public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType viewResultType) {
                            UniSdkUtils.i("SdkCom2us", "showCustomContents onReceiveInfo: " + viewResultType);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", viewResultType);
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("getBannerInfo".equals(methodId)) {
                    // campaignType 0 to 3 becomes EVENT, NOTICE, ALL or CROSS, and bannerType 0 to
                    // 2 becomes GREAT, SMALL or ROLLING. For example, 1 and 2 give NOTICE and
                    // ROLLING. A missing field reads as 0, and any other number leaves that
                    // argument null.
                    int campaignType = jsonObject.optInt("campaignType");
                    int bannerType = jsonObject.optInt("bannerType");
                    Promotion.PromotionCampaignType promotionCampaignType = null;
                    Promotion.PromotionBannerType promotionBannerType = null;
                    switch (campaignType) {
                        case 0:
                            promotionCampaignType = Promotion.PromotionCampaignType.EVENT;
                            break;
                        case 1:
                            promotionCampaignType = Promotion.PromotionCampaignType.NOTICE;
                            break;
                        case 2:
                            promotionCampaignType = Promotion.PromotionCampaignType.ALL;
                            break;
                        case 3:
                            promotionCampaignType = Promotion.PromotionCampaignType.CROSS;
                            break;
                    }

                    switch (bannerType) {
                        case 0:
                            promotionBannerType = Promotion.PromotionBannerType.GREAT;
                            break;
                        case 1:
                            promotionBannerType = Promotion.PromotionBannerType.SMALL;
                            break;
                        case 2:
                            promotionBannerType = Promotion.PromotionBannerType.ROLLING;
                            break;
                    }

                    Promotion.INSTANCE.getBannerInfo(promotionCampaignType, promotionBannerType, new Promotion.PromotionBannerInfoListener() {
                        @Override
                        public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionBanner> promotionBannerArrayList) {
                            UniSdkUtils.i("SdkCom2us", "getBannerInfo onReceiveInfo: " + promotionBannerArrayList);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", new Gson().toJson(promotionBannerArrayList));
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("getBannerInfoString".equals(methodId)) {
                    // The request's campaignString is passed as the first argument and its
                    // bannerString as the second. Each is "" when absent.
                    String bannerString = jsonObject.optString("campaignString");
                    String campaignString = jsonObject.optString("bannerString");
                    Promotion.INSTANCE.getBannerInfoString(bannerString, campaignString, new Promotion.PromotionBannerInfoListener() {
                        @Override
                        public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionBanner> promotionBannerArrayList) {
                            UniSdkUtils.i("SdkCom2us", "getBannerInfo onReceiveInfo: " + promotionBannerArrayList);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", new Gson().toJson(promotionBannerArrayList));
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("getViewInfo".equals(methodId)) {
                    // promotionType 0 to 3 becomes VIEW, BOARD, SPOT or DIRECT. A missing field
                    // reads as 0, giving VIEW, and any other number passes null.
                    int promotionType = jsonObject.optInt("promotionType");
                    String key = jsonObject.optString("key");
                    Promotion.PromotionCustomType promotionCustomType = null;
                    switch (promotionType) {
                        case 0:
                            promotionCustomType = Promotion.PromotionCustomType.VIEW;
                            break;
                        case 1:
                            promotionCustomType = Promotion.PromotionCustomType.BOARD;
                            break;
                        case 2:
                            promotionCustomType = Promotion.PromotionCustomType.SPOT;
                            break;
                        case 3:
                            promotionCustomType = Promotion.PromotionCustomType.DIRECT;
                            break;
                    }

                    Promotion.INSTANCE.getViewInfo(promotionCustomType, key, new Promotion.PromotionViewInfoListener() {
                        @Override
                        public void onReceiveInfo(ResultAPI result, ArrayList<Promotion.PromotionViewInfo> promotionViewInfoArrayList) {
                            UniSdkUtils.i("SdkCom2us", "getViewInfo onReceiveInfo: " + promotionViewInfoArrayList);
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", new Gson().toJson(promotionViewInfoArrayList));
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("setAdditionalInfo".equals(methodId)) {
                    // Runs synchronously and replies at once.
                    String additionalInfo = jsonObject.optString("additionalInfo");
                    Promotion.INSTANCE.setAdditionalInfo(additionalInfo);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("setServerId".equals(methodId)) {
                    // The new id comes from the request's serviceId field, and optString gives ""
                    // when that field is absent. It goes through updateServerId, not the
                    // setServerId that init used.
                    String serverId = jsonObject.optString("serviceId");
                    Configuration.INSTANCE.updateServerId(serverId);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("setGameLanguage".equals(methodId)) {
                    // setGameLanguage and updateGameLanguage below both take the gameLanguage
                    // field and reply at once.
                    String gameLanguage = jsonObject.optString("gameLanguage");
                    Configuration.INSTANCE.setGameLanguage(gameLanguage);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("updateGameLanguage".equals(methodId)) {
                    String gameLanguage = jsonObject.optString("gameLanguage");
                    Configuration.INSTANCE.updateGameLanguage(gameLanguage);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("getProductInfo".equals(methodId)) {
                    // Same connect-if-needed pattern as querySkuDetails. This branch returns the
                    // full product list, without filtering by sku.
                    String itemType = jsonObject.optString("itemType");
                    if (isMarketConnect) {
                        if ("subs".equalsIgnoreCase(itemType)) {
                            IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                                @Override
                                public void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4.IAPV4Product> iapV4ProductArrayList, int totalCount) {
                                    UniSdkUtils.i("SdkCom2us", "getProductInfo onReceiveInfo: " + iapV4ProductArrayList);
                                    if (result.isSuccess()) {
                                        try {
                                            // Subscription products are serialized by Gson, while
                                            // the one-time branch uses each product's toJSON, so
                                            // the two result formats can differ.
                                            jsonObject.put("result", new Gson().toJson(iapV4ProductArrayList));
                                            jsonObject.put("errorMsg", result.getErrorMessage());
                                            jsonObject.put("errorCode", result.getErrorCode());
                                            jsonObject.put("respCode", 0);
                                            jsonObject.put("respMsg", "success");
                                            extendFuncCall(jsonObject.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            jsonObject.put("errorMsg", result.getErrorMessage());
                                            jsonObject.put("errorCode", result.getErrorCode());
                                            jsonObject.put("respCode", 0);
                                            jsonObject.put("respMsg", "success");
                                            extendFuncCall(jsonObject.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        } else {
                            IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                                @Override
                                public void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4.IAPV4Product> iapV4ProductArrayList, int totalCount) {
                                    UniSdkUtils.i("SdkCom2us", "getProductInfo onReceiveInfo: " + iapV4ProductArrayList);
                                    JSONArray jsonArray = new JSONArray();
                                    if (result.isSuccess()) {
                                        // A null list with a successful result gives result "[]".
                                        if (iapV4ProductArrayList != null)
                                            for (int i = 0; i < iapV4ProductArrayList.size(); i++) {
                                                jsonArray.put(iapV4ProductArrayList.get(i).toJSON());
                                            }
                                        try {
                                            jsonObject.put("result", jsonArray.toString());
                                            jsonObject.put("errorMsg", result.getErrorMessage());
                                            jsonObject.put("errorCode", result.getErrorCode());
                                            jsonObject.put("respCode", 0);
                                            jsonObject.put("respMsg", "success");
                                            extendFuncCall(jsonObject.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            jsonObject.put("errorMsg", result.getErrorMessage());
                                            jsonObject.put("errorCode", result.getErrorCode());
                                            jsonObject.put("respCode", 0);
                                            jsonObject.put("respMsg", "success");
                                            extendFuncCall(jsonObject.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // The connect's success chooses between the two queries and sets the flag.
                        // Its failure clears the flag and replies.
                        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
                            @Override
                            public void onIAPV4MarketInfo(ResultAPI result, ArrayList<IAPV4.IAPV4Type> iapv4TypeArrayList) {
                                if (result.isSuccess()) {
                                    if ("subs".equalsIgnoreCase(itemType)) {
                                        IAPV4.INSTANCE.getSubscriptionProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                                            @Override
                                            public void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4.IAPV4Product> iapV4ProductArrayList, int totalCount) {
                                                UniSdkUtils.i("SdkCom2us", "getProductInfo onReceiveInfo: " + iapV4ProductArrayList);
                                                if (result.isSuccess()) {
                                                    try {
                                                        jsonObject.put("result", new Gson().toJson(iapV4ProductArrayList));
                                                        jsonObject.put("errorMsg", result.getErrorMessage());
                                                        jsonObject.put("errorCode", result.getErrorCode());
                                                        jsonObject.put("respCode", 0);
                                                        jsonObject.put("respMsg", "success");
                                                        extendFuncCall(jsonObject.toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        jsonObject.put("errorMsg", result.getErrorMessage());
                                                        jsonObject.put("errorCode", result.getErrorCode());
                                                        jsonObject.put("respCode", 0);
                                                        jsonObject.put("respMsg", "success");
                                                        extendFuncCall(jsonObject.toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        IAPV4.INSTANCE.getProductInfo(new IAPV4.IAPV4ProductInfoListener() {
                                            @Override
                                            public void onIAPV4ProductInfo(ResultAPI result, ArrayList<IAPV4.IAPV4Product> iapV4ProductArrayList, int totalCount) {
                                                UniSdkUtils.i("SdkCom2us", "getProductInfo onReceiveInfo: " + iapV4ProductArrayList);
                                                JSONArray jsonArray = new JSONArray();
                                                if (result.isSuccess()) {
                                                    if (iapV4ProductArrayList != null)
                                                        for (int i = 0; i < iapV4ProductArrayList.size(); i++) {
                                                            jsonArray.put(iapV4ProductArrayList.get(i).toJSON());
                                                        }
                                                    try {
                                                        jsonObject.put("result", jsonArray.toString());
                                                        jsonObject.put("errorMsg", result.getErrorMessage());
                                                        jsonObject.put("errorCode", result.getErrorCode());
                                                        jsonObject.put("respCode", 0);
                                                        jsonObject.put("respMsg", "success");
                                                        extendFuncCall(jsonObject.toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    try {
                                                        jsonObject.put("errorMsg", result.getErrorMessage());
                                                        jsonObject.put("errorCode", result.getErrorCode());
                                                        jsonObject.put("respCode", 0);
                                                        jsonObject.put("respMsg", "success");
                                                        extendFuncCall(jsonObject.toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                    // Set after the query has been requested, so later product and
                                    // restore requests skip the connect.
                                    isMarketConnect = true;
                                } else {
                                    // On connect failure the flag is cleared and the product
                                    // request is answered with the connect's error. The next
                                    // getProductInfo call tries to connect again.
                                    isMarketConnect = false;
                                    try {
                                        jsonObject.put("errorMsg", result.getErrorMessage());
                                        jsonObject.put("errorCode", result.getErrorCode());
                                        jsonObject.put("respCode", 0);
                                        jsonObject.put("respMsg", "success");
                                        extendFuncCall(jsonObject.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } else if ("restore".equals(methodId)) {
                    // Same delivery as the restores in gameLoginSuccess, started on request. No
                    // extendFuncCall reply is sent: results reach the game only as checkOrderDone
                    // calls and client log entries.
                    if (isMarketConnect) {
                        IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
                            @Override
                            public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> iapv4ReceiptArrayList) {
                                UniSdkUtils.i("SdkCom2us", "restore onReceiveInfo: " + iapv4ReceiptArrayList);
                                JSONArray jsonArray = new JSONArray();
                                JSONObject extraJson = new JSONObject();
                                if (resultAPI.isSuccess()) {
                                    if (iapv4ReceiptArrayList != null)
                                        for (int i = 0; i < iapv4ReceiptArrayList.size(); i++) {
                                            jsonArray.put(iapv4ReceiptArrayList.get(i).toJSON());
                                        }
                                    if (iapv4ReceiptArrayList != null) {
                                        for (IAPV4.IAPV4Receipt receiptTmp : iapv4ReceiptArrayList) {
                                            UniSdkUtils.d("SdkCom2us", "Query inventory:" + receiptTmp.toString());
                                            final String marketPid = receiptTmp.getProduct().getMarketPid();
                                            final OrderInfo orderInfo = new OrderInfo(marketPid);
                                            orderInfo.setOrderStatus(10);
                                            JSONObject joReceipt = new JSONObject();
                                            try {
                                                joReceipt.put("receipt", receiptTmp.getBypassInfo());
                                                int channelGoodsType = 0;
                                                joReceipt.put("channelGoodsType", channelGoodsType);
                                                orderInfo.setUserData(joReceipt.toString());
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            JSONObject extendData = null;
                                            try {
                                                if (!TextUtils.isEmpty(receiptMap.get(marketPid))) {
                                                    extendData = new JSONObject(receiptMap.get(marketPid));
                                                }
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            if (extendData != null) {
                                                orderInfo.setOrderId(extendData.optString("sn"));
                                                orderInfo.setServerId(extendData.optString("hostid"));
                                                orderInfo.setUserName(extendData.optString("roleid"));
                                                checkOrderDone(orderInfo);
                                            } else {
                                                // Same choice of order id as in gameLoginSuccess:
                                                // with GAS3 a server order, otherwise a random UUID
                                                // when the order has no id.
                                                if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
                                                    UniSdkUtils.d("SdkCom2us", "using gas3");
                                                    if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                                        UniSdkUtils.d("SdkCom2us", "orderInfo pid:" + orderInfo.getProductId());
                                                        JfGas jf = new JfGas((SdkBase) SdkMgr.getInst());
                                                        jf.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                                            @Override
                                                            public void callbackResult(String body) {
                                                                try {
                                                                    JSONObject respJson = new JSONObject(body);
                                                                    if (200 == respJson.optInt("code")) {
                                                                        String sn = respJson.optString("sn");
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
                                            }
                                            try {
                                                extraJson.putOpt("func", "IAPV4.INSTANCE.restore");
                                                extraJson.putOpt("step", "checkOrderDone");
                                                extraJson.putOpt("result", jsonArray.toString());
                                                extraJson.putOpt("unisdk_code", "" + orderInfo.getOrderStatus());
                                                extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                                extraJson.put("raw_code", resultAPI.getErrorCode());
                                                extraJson.put("respCode", 0);
                                                extraJson.put("respMsg", "success");
                                            } catch (JSONException e) {
                                                UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                                            }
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
                                    saveClientLog(null, extraJson.toString());
                                }
                            }
                        });
                    } else {
                        // Connects first when the flag is false. A failed connect logs the error
                        // and clears the flag, and still sends no reply to the request.
                        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
                            @Override
                            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> iapv4TypeArrayList) {
                                if (resultAPI.isSuccess()) {
                                    IAPV4.INSTANCE.restore(new IAPV4.IAPV4RestoreListener() {
                                        @Override
                                        public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> iapv4ReceiptArrayList) {
                                            UniSdkUtils.i("SdkCom2us", "restore onReceiveInfo: " + iapv4ReceiptArrayList);
                                            JSONArray jsonArray = new JSONArray();
                                            JSONObject extraJson = new JSONObject();
                                            if (resultAPI.isSuccess()) {
                                                if (iapv4ReceiptArrayList != null)
                                                    for (int i = 0; i < iapv4ReceiptArrayList.size(); i++) {
                                                        jsonArray.put(iapv4ReceiptArrayList.get(i).toJSON());
                                                    }
                                                if (iapv4ReceiptArrayList != null) {
                                                    for (IAPV4.IAPV4Receipt receiptTmp : iapv4ReceiptArrayList) {
                                                        UniSdkUtils.d("SdkCom2us", "Query inventory:" + receiptTmp.toString());
                                                        final String marketPid = receiptTmp.getProduct().getMarketPid();
                                                        final OrderInfo orderInfo = new OrderInfo(marketPid);
                                                        orderInfo.setOrderStatus(10);
                                                        JSONObject joReceipt = new JSONObject();
                                                        try {
                                                            joReceipt.put("receipt", receiptTmp.getBypassInfo());
                                                            int channelGoodsType = 0;
                                                            joReceipt.put("channelGoodsType", channelGoodsType);
                                                            orderInfo.setUserData(joReceipt.toString());
                                                        } catch (JSONException e) {
                                                            throw new RuntimeException(e);
                                                        }
                                                        JSONObject extendData = null;
                                                        try {
                                                            if (!TextUtils.isEmpty(receiptMap.get(marketPid))) {
                                                                extendData = new JSONObject(receiptMap.get(marketPid));
                                                            }
                                                        } catch (JSONException e) {
                                                            throw new RuntimeException(e);
                                                        }
                                                        if (extendData != null) {
                                                            orderInfo.setOrderId(extendData.optString("sn"));
                                                            orderInfo.setServerId(extendData.optString("hostid"));
                                                            orderInfo.setUserName(extendData.optString("roleid"));
                                                            checkOrderDone(orderInfo);
                                                        } else {
                                                            if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
                                                                UniSdkUtils.d("SdkCom2us", "using gas3");
                                                                if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                                                    UniSdkUtils.d("SdkCom2us", "orderInfo pid:" + orderInfo.getProductId());
                                                                    JfGas jf = new JfGas((SdkBase) SdkMgr.getInst());
                                                                    jf.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                                                        @Override
                                                                        public void callbackResult(String body) {
                                                                            try {
                                                                                JSONObject respJson = new JSONObject(body);
                                                                                if (200 == respJson.optInt("code")) {
                                                                                    String sn = respJson.optString("sn");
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
                                                        }
                                                        try {
                                                            extraJson.putOpt("func", "IAPV4.INSTANCE.restore");
                                                            extraJson.putOpt("step", "checkOrderDone");
                                                            extraJson.putOpt("result", jsonArray.toString());
                                                            extraJson.putOpt("unisdk_code", "" + orderInfo.getOrderStatus());
                                                            extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                                            extraJson.put("raw_code", resultAPI.getErrorCode());
                                                            extraJson.put("respCode", 0);
                                                            extraJson.put("respMsg", "success");
                                                        } catch (JSONException e) {
                                                            UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                                                        }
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
                                                saveClientLog(null, extraJson.toString());
                                            }
                                        }
                                    });
                                    // Set after the restore has been requested, so the next
                                    // restore request goes straight to IAPV4.
                                    isMarketConnect = true;
                                } else {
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
                                    isMarketConnect = false;
                                }
                            }
                        });
                    }
                } else if ("restoreSubscription".equals(methodId)) {
                    // Subscription counterpart of restore. It also sends no extendFuncCall reply,
                    // only checkOrderDone calls and log entries.
                    if (isMarketConnect) {
                        IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
                            @Override
                            public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> iapv4ReceiptArrayList) {
                                UniSdkUtils.i("SdkCom2us", "restoreSubscription onReceiveInfo: " + iapv4ReceiptArrayList);
                                JSONArray jsonArray = new JSONArray();
                                JSONObject extraJson = new JSONObject();
                                if (resultAPI.isSuccess()) {
                                    if (iapv4ReceiptArrayList != null)
                                        for (int i = 0; i < iapv4ReceiptArrayList.size(); i++) {
                                            jsonArray.put(iapv4ReceiptArrayList.get(i).toJSON());
                                        }
                                    if (iapv4ReceiptArrayList != null) {
                                        for (IAPV4.IAPV4Receipt receiptTmp : iapv4ReceiptArrayList) {
                                            UniSdkUtils.d("SdkCom2us", "Query inventory:" + receiptTmp.toString());
                                            final String marketPid = receiptTmp.getProduct().getMarketPid();
                                            final OrderInfo orderInfo = new OrderInfo(marketPid);
                                            orderInfo.setOrderStatus(10);
                                            JSONObject joReceipt = new JSONObject();
                                            try {
                                                joReceipt.put("receipt", receiptTmp.getBypassInfo());
                                                // 8 marks these orders as subscriptions, so
                                                // getJfQueryOrderlMap sends is_subscription "1" for
                                                // them.
                                                int channelGoodsType = 8;
                                                joReceipt.put("channelGoodsType", channelGoodsType);
                                                orderInfo.setUserData(joReceipt.toString());
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            JSONObject extendData = null;
                                            try {
                                                if (!TextUtils.isEmpty(receiptMap.get(marketPid))) {
                                                    extendData = new JSONObject(receiptMap.get(marketPid));
                                                }
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                            if (extendData != null) {
                                                orderInfo.setOrderId(extendData.optString("sn"));
                                                orderInfo.setServerId(extendData.optString("hostid"));
                                                orderInfo.setUserName(extendData.optString("roleid"));
                                                checkOrderDone(orderInfo);
                                            } else {
                                                if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
                                                    UniSdkUtils.d("SdkCom2us", "using gas3");
                                                    if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                                        UniSdkUtils.d("SdkCom2us", "orderInfo pid:" + orderInfo.getProductId());
                                                        JfGas jf = new JfGas((SdkBase) SdkMgr.getInst());
                                                        jf.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                                            @Override
                                                            public void callbackResult(String body) {
                                                                try {
                                                                    JSONObject respJson = new JSONObject(body);
                                                                    if (200 == respJson.optInt("code")) {
                                                                        String sn = respJson.optString("sn");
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
                                            }
                                            try {
                                                extraJson.putOpt("func", "IAPV4.INSTANCE.restoreSubscription");
                                                extraJson.putOpt("step", "checkOrderDone");
                                                extraJson.putOpt("result", jsonArray.toString());
                                                extraJson.putOpt("unisdk_code", "" + orderInfo.getOrderStatus());
                                                extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                                extraJson.put("raw_code", resultAPI.getErrorCode());
                                                extraJson.put("respCode", 0);
                                                extraJson.put("respMsg", "success");
                                            } catch (JSONException e) {
                                                UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                                            }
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
                    } else {
                        // Connects first when needed, with the same failure handling as the
                        // restore branch above.
                        IAPV4.INSTANCE.marketConnect(new IAPV4.IAPV4MarketInfoListener() {
                            @Override
                            public void onIAPV4MarketInfo(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Type> iapv4TypeArrayList) {
                                if (resultAPI.isSuccess()) {
                                    IAPV4.INSTANCE.restoreSubscription(new IAPV4.IAPV4RestoreListener() {
                                        @Override
                                        public void onIAPV4Restore(ResultAPI resultAPI, ArrayList<IAPV4.IAPV4Receipt> iapv4ReceiptArrayList) {
                                            UniSdkUtils.i("SdkCom2us", "restoreSubscription onReceiveInfo: " + iapv4ReceiptArrayList);
                                            JSONArray jsonArray = new JSONArray();
                                            JSONObject extraJson = new JSONObject();
                                            if (resultAPI.isSuccess()) {
                                                if (iapv4ReceiptArrayList != null)
                                                    for (int i = 0; i < iapv4ReceiptArrayList.size(); i++) {
                                                        jsonArray.put(iapv4ReceiptArrayList.get(i).toJSON());
                                                    }
                                                if (iapv4ReceiptArrayList != null) {
                                                    for (IAPV4.IAPV4Receipt receiptTmp : iapv4ReceiptArrayList) {
                                                        UniSdkUtils.d("SdkCom2us", "Query inventory:" + receiptTmp.toString());
                                                        final String marketPid = receiptTmp.getProduct().getMarketPid();
                                                        final OrderInfo orderInfo = new OrderInfo(marketPid);
                                                        orderInfo.setOrderStatus(10);
                                                        JSONObject joReceipt = new JSONObject();
                                                        try {
                                                            joReceipt.put("receipt", receiptTmp.getBypassInfo());
                                                            int channelGoodsType = 8;
                                                            joReceipt.put("channelGoodsType", channelGoodsType);
                                                            orderInfo.setUserData(joReceipt.toString());
                                                        } catch (JSONException e) {
                                                            throw new RuntimeException(e);
                                                        }
                                                        JSONObject extendData = null;
                                                        try {
                                                            if (!TextUtils.isEmpty(receiptMap.get(marketPid))) {
                                                                extendData = new JSONObject(receiptMap.get(marketPid));
                                                            }
                                                        } catch (JSONException e) {
                                                            throw new RuntimeException(e);
                                                        }
                                                        if (extendData != null) {
                                                            orderInfo.setOrderId(extendData.optString("sn"));
                                                            orderInfo.setServerId(extendData.optString("hostid"));
                                                            orderInfo.setUserName(extendData.optString("roleid"));
                                                            checkOrderDone(orderInfo);
                                                        } else {
                                                            if (SdkMgr.getInst().hasFeature("UNISDK_JF_GAS3")) {
                                                                UniSdkUtils.d("SdkCom2us", "using gas3");
                                                                if (TextUtils.isEmpty(orderInfo.getOrderId())) {
                                                                    UniSdkUtils.d("SdkCom2us", "orderInfo pid:" + orderInfo.getProductId());
                                                                    JfGas jf = new JfGas((SdkBase) SdkMgr.getInst());
                                                                    jf.createOrder(orderInfo, new JfGas.CreateOrderCallback() {
                                                                        @Override
                                                                        public void callbackResult(String body) {
                                                                            try {
                                                                                JSONObject respJson = new JSONObject(body);
                                                                                if (200 == respJson.optInt("code")) {
                                                                                    String sn = respJson.optString("sn");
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
                                                        }
                                                        try {
                                                            extraJson.putOpt("func", "IAPV4.INSTANCE.restoreSubscription");
                                                            extraJson.putOpt("step", "checkOrderDone");
                                                            extraJson.putOpt("result", jsonArray.toString());
                                                            extraJson.putOpt("unisdk_code", "" + orderInfo.getOrderStatus());
                                                            extraJson.put("raw_msg", resultAPI.getErrorMessage());
                                                            extraJson.put("raw_code", resultAPI.getErrorCode());
                                                            extraJson.put("respCode", 0);
                                                            extraJson.put("respMsg", "success");
                                                        } catch (JSONException e) {
                                                            UniSdkUtils.d("SdkCom2us", "extraJson:" + e.getMessage());
                                                        }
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
                                    isMarketConnect = true;
                                } else {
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
                                    isMarketConnect = false;
                                }
                            }
                        });
                    }
                } else if ("showUAShare".equals(methodId)) {
                    // The link is read from invitedLink and the message from inviteMessage. On
                    // success result is the ResultAPI's own JSON.
                    String inviteMsg = jsonObject.optString("inviteMessage");
                    String hiveMsgLink = jsonObject.optString("invitedLink");
                    Promotion.INSTANCE.showUAShare(hiveMsgLink, inviteMsg, new Promotion.PromotionShareListener() {
                        @Override
                        public void onPromotionShare(ResultAPI result) {
                            if (result.isSuccess()) {
                                try {
                                    jsonObject.put("result", result.toJson());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("getAppInvitationData".equals(methodId)) {
                    // Replies once with the invitation data. Unless disableShowUAShare is "1", it
                    // then opens the share view and replies a second time with sign set, so one
                    // request can produce two replies. Both replies use the same object, so a
                    // failed share reply still carries the first reply's result.
                    String disableUAShare = jsonObject.optString("disableShowUAShare");
                    Promotion.INSTANCE.getAppInvitationData(new Promotion.AppInvitationDataListener() {
                        @Override
                        public void onAppInvitationData(ResultAPI result, Promotion.AppInvitationData appInvitationData) {
                            UniSdkUtils.i("SdkCom2us", "onAppInvitationData...");
                            if (result.isSuccess()) {
                                UniSdkUtils.i("SdkCom2us", "result: " + result.toString());
                                UniSdkUtils.i("SdkCom2us", "AppInvitationData: " + appInvitationData.toString());
                                try {
                                    JSONObject resultInfo = new JSONObject();
                                    resultInfo.put("result_code", result.getCode());
                                    resultInfo.put("result_message", result.getMessage());
                                    resultInfo.put("invite_info", appInvitationData.toJson());
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("result", resultInfo.toString());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }

                                // Any value other than "1", including a missing field, opens the
                                // share view.
                                if (!"1".equals(disableUAShare)) {
                                    Promotion.INSTANCE.showUAShare(appInvitationData.getInviteHivemsgLink(), appInvitationData.getInviteMessage(), new Promotion.PromotionShareListener() {
                                        @Override
                                        public void onPromotionShare(ResultAPI result) {
                                            if (result.isSuccess()) {
                                                try {
                                                    jsonObject.put("result", result.toJson());
                                                    jsonObject.put("sign", "getAppInvitationData after showUAShare");
                                                    jsonObject.put("respCode", 0);
                                                    jsonObject.put("respMsg", "success");
                                                    extendFuncCall(jsonObject.toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                try {
                                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                                    jsonObject.put("errorCode", result.getErrorCode());
                                                    jsonObject.put("sign", "getAppInvitationData after showUAShare");
                                                    jsonObject.put("respCode", 0);
                                                    jsonObject.put("respMsg", "success");
                                                    extendFuncCall(jsonObject.toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("getAppInvitationSenderInfo".equals(methodId)) {
                    // Replies only when there is a sender. A successful call with no sender info
                    // or an empty sender vid sends no reply.
                    Promotion.INSTANCE.getAppInvitationSenderInfo(new Promotion.AppInvitationSenderInfoListener() {
                        @Override
                        public void onAppInvitationSenderInfo(ResultAPI result, Promotion.AppInvitationSenderInfo senderInfo) {
                            UniSdkUtils.i("SdkCom2us", "onAppInvitationSenderInfo...");
                            if (result.isSuccess()) {
                                UniSdkUtils.i("SdkCom2us", "result: " + result.toString());
                                UniSdkUtils.i("SdkCom2us", "AppInvitationSenderInfo: " + senderInfo);
                                if (senderInfo != null && !senderInfo.getSenderVid().isEmpty()) {
                                    try {
                                        JSONObject resultInfo = new JSONObject();
                                        resultInfo.put("result_code", result.getCode());
                                        resultInfo.put("result_message", result.getMessage());
                                        resultInfo.put("sender_info", senderInfo.toJson());
                                        jsonObject.put("errorMsg", result.getErrorMessage());
                                        jsonObject.put("errorCode", result.getErrorCode());
                                        jsonObject.put("result", resultInfo.toString());
                                        jsonObject.put("respCode", 0);
                                        jsonObject.put("respMsg", "success");
                                        extendFuncCall(jsonObject.toString());
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                    extendFuncCall(jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if ("sendAnalyticsLog".equals(methodId)) {
                    // logData must be a JSON object. StrUtil.toMap turns it into the Map passed to
                    // sendAnalyticsLog, and the reply is sent at once.
                    Map logData = StrUtil.toMap(jsonObject.optJSONObject("logData"), false);
                    Analytics.INSTANCE.sendAnalyticsLog(logData);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("sendUserEntryFunnelsLogs".equals(methodId)) {
                    // Both values are passed as given, "" when absent, and the reply is sent at
                    // once.
                    String funnelTrack = jsonObject.optString("funnelTrack");
                    String optionTag = jsonObject.optString("optionTag");
                    Analytics.INSTANCE.sendUserEntryFunnelsLogs(funnelTrack, optionTag);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("setEnableTracker".equals(methodId)) {
                    // "1" enables the named tracker, and any other text, including a missing
                    // field, disables it.
                    String name = jsonObject.optString("name");
                    String enable = jsonObject.optString("enable");
                    System.out.print("enable:");
                    System.out.println("1".equals(enable));
                    Analytics.INSTANCE.setEnableTrackerWithName(name, "1".equals(enable));
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("sendEvent".equals(methodId)) {
                    // The event name is passed as given, and the reply does not wait for delivery.
                    String event = jsonObject.optString("event");
                    Analytics.INSTANCE.sendEvent(event);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("sendTutorialComplete".equals(methodId)) {
                    Analytics.INSTANCE.sendTutorialComplete();
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("sendAdRevenueEvent".equals(methodId)) {
                    // revenue is text parsed with Double.valueOf, so "0.015" gives 0.015. Empty or
                    // non-numeric text throws NumberFormatException, which the outer catch turns
                    // into a respCode 10000 reply when the request named a channel.
                    String revenue = jsonObject.optString("revenue");
                    String adPlatform = jsonObject.optString("adPlatform");
                    String adUnitId = jsonObject.optString("adUnitId");
                    String adType = jsonObject.optString("adType");
                    String adPlacement = jsonObject.optString("adPlacement");
                    String currency = jsonObject.optString("currency");
                    Analytics.AnalyticsAdRevenue adRevenue = new Analytics.AnalyticsAdRevenue();
                    adRevenue.setRevenue(Double.valueOf(revenue));
                    adRevenue.setAdPlatform(adPlatform);
                    adRevenue.setAdUnitId(adUnitId);
                    adRevenue.setAdType(adType);
                    adRevenue.setAdPlacement(adPlacement);
                    adRevenue.setCurrency(currency);
                    Analytics.INSTANCE.sendAdRevenueEvent(adRevenue);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("setForegroundPush".equals(methodId)) {
                    String enableForegroundLocalPush = jsonObject.optString("useForegroundLocalPush");
                    String enableForegroundRemotePush = jsonObject.optString("useForegroundRemotePush");
                    // The first constructor argument comes from useForegroundRemotePush and the
                    // second from useForegroundLocalPush. Each is true only for "1".
                    Push.PushSetting settings = new Push.PushSetting("1".equals(enableForegroundRemotePush), "1".equals(enableForegroundLocalPush));
                    Push.INSTANCE.setForegroundPush(settings, (result, pushSetting) -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("result", pushSetting.toJSON());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if ("getForegroundPush".equals(methodId)) {
                    // On success the current setting's JSON goes into result.
                    Push.INSTANCE.getForegroundPush((result, pushSetting) -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("result", pushSetting.toJSON());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if ("requestPushPermission".equals(methodId)) {
                    // Runs synchronously and replies at once, before the permission prompt has any
                    // outcome.
                    Push.INSTANCE.requestPushPermission();
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("getRemotePush".equals(methodId)) {
                    // On success the stored remote-push setting's JSON goes into result.
                    Push.INSTANCE.getRemotePush((result, remotePush) -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("result", remotePush.toJSON());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if ("setRemotePush".equals(methodId)) {
                    // "1" agrees to each option, and any other text, including a missing field,
                    // declines it.
                    String isAgreeNotice = jsonObject.optString("isAgreeNotice");
                    String isAgreeNight = jsonObject.optString("isAgreeNight");
                    Push.RemotePush remotePush = new Push.RemotePush();
                    remotePush.setAgreeNotice("1".equals(isAgreeNotice));
                    remotePush.setAgreeNight("1".equals(isAgreeNight));
                    System.out.print("isAgreeNotice:");
                    System.out.println("1".equals(isAgreeNotice));
                    System.out.print("isAgreeNight:");
                    System.out.println("1".equals(isAgreeNight));
                    Push.INSTANCE.setRemotePush(remotePush, (result, savedRemotePush) -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("result", savedRemotePush.toJSON());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if ("registerLocalPush".equals(methodId)) {
                    // noticeId and after are parsed with Integer.valueOf and Long.valueOf, so a
                    // missing or non-numeric value throws into the outer catch and no push is
                    // registered. On success result holds the registered push's JSON.
                    String title = jsonObject.optString("title");
                    String msg = jsonObject.optString("msg");
                    String after = jsonObject.optString("after");
                    String groupId = jsonObject.optString("groupId");
                    String noticeId = jsonObject.optString("noticeId");
                    Push.LocalPush localPush = new Push.LocalPush();
                    localPush.setNoticeID(Integer.valueOf(noticeId));
                    localPush.setTitle(title);
                    localPush.setMsg(msg);
                    localPush.setAfter(Long.valueOf(after));
                    localPush.setGroupId(groupId);
                    Push.INSTANCE.registerLocalPush(localPush, (result, registeredPush) -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("result", registeredPush.toJSON());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if ("unregisterLocalPush".equals(methodId)) {
                    // noticeId is parsed with Integer.valueOf, so "" or non-numeric text ends in
                    // the outer catch. The reply is sent at once.
                    String unregisterNoticeID = jsonObject.optString("noticeId");
                    Push.INSTANCE.unregisterLocalPush(Integer.valueOf(unregisterNoticeID));
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("unregisterLocalPushes".equals(methodId)) {
                    // noticeIds must be a JSON array of integers. optJSONArray gives null when it
                    // is missing, and then length() throws into the outer catch.
                    JSONArray noticeIds = jsonObject.optJSONArray("noticeIds");
                    ArrayList<Integer> noticeIdList = new ArrayList<>();
                    for (int i = 0; i < noticeIds.length(); i++) {
                        noticeIdList.add(noticeIds.getInt(i));
                    }
                    Push.INSTANCE.unregisterLocalPushes(noticeIdList);
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("unregisterAllLocalPushes".equals(methodId)) {
                    // Runs synchronously and replies at once.
                    Push.INSTANCE.unregisterAllLocalPushes();
                    jsonObject.put("respCode", 0);
                    jsonObject.put("respMsg", "success");
                    extendFuncCall(jsonObject.toString());
                } else if ("showCommunity".equals(methodId)) {
                    // viewType "1" selects Frame, and any other text selects FullScreen. The
                    // request key for the provider is ProviderType with a capital P. optString
                    // gives "" for a missing key, which falls to the defaults.
                    String viewStyleStr = jsonObject.optString("viewType");
                    String providerTypeStr = jsonObject.optString("ProviderType");

                    String viewTypeStr = "";
                    String providerType = "";
                    switch (viewStyleStr) {
                        case "0":
                            viewTypeStr = "FullScreen";
                            break;
                        case "1":
                            viewTypeStr = "Frame";
                            break;
                        default:
                            viewTypeStr = "FullScreen";
                            break;
                    }
                    // "1" to "9" each select one SocialV4.ProviderType name, and any other text,
                    // including "", selects the same name as "1".
                    switch (providerTypeStr) {
                        case "1":
                            providerType = "HIVE";
                            break;
                        case "2":
                            providerType = "FACEBOOK";
                            break;
                        case "3":
                            providerType = "GOOGLE";
                            break;
                        case "4":
                            providerType = "QQ";
                            break;
                        case "5":
                            providerType = "HUAWEI";
                            break;
                        case "6":
                            providerType = "OPPO";
                            break;
                        case "7":
                            providerType = "VIVO";
                            break;
                        case "8":
                            providerType = "XIAOMI";
                            break;
                        case "9":
                            providerType = "GOOGLE_PLAY_GAMES";
                            break;
                        default:
                            providerType = "HIVE";
                            break;
                    }

                    // valueOf needs these names to exist in the SocialV4 enums. A name that does
                    // not exist throws into the outer catch.
                    SocialV4.ViewType viewType = SocialV4.ViewType.valueOf(viewTypeStr);
                    SocialV4.ProviderType providerType2 = SocialV4.ProviderType.valueOf(providerType);
                    SocialV4.INSTANCE.showCommunity(providerType2, viewType, result -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("result", result.toJson());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                                extendFuncCall(jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if ("getGooglePlayerId".equals(methodId)) {
                    // Unlike most branches, the reply is sent once after either branch. Even if
                    // adding a field throws, the fields added so far still go back.
                    ProviderGoogle.getGooglePlayerId(new ProviderGoogle.GooglePlayerIdListener() {
                        @Override
                        public void onPlayerIdResult(ResultAPI result, String googlePlayerId, String authCode) {
                            if (result.isSuccess()) {
                                try {
                                    JSONObject resultInfo = new JSONObject();
                                    resultInfo.put("googlePlayerId", googlePlayerId);
                                    resultInfo.put("authCode", authCode);
                                    jsonObject.put("result", resultInfo.toString());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    jsonObject.put("errorMsg", result.getErrorMessage());
                                    jsonObject.put("errorCode", result.getErrorCode());
                                    jsonObject.put("respCode", 0);
                                    jsonObject.put("respMsg", "success");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            extendFuncCall(jsonObject.toString());
                        }
                    });
                } else if ("achievementsReveal".equals(methodId)) {
                    // Same single-reply pattern as getGooglePlayerId. achievementId is "" when
                    // absent.
                    String achievementsId = jsonObject.optString("achievementId");
                    ProviderGoogle.achievementsReveal(achievementsId, result -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        extendFuncCall(jsonObject.toString());
                    });
                } else if ("achievementsUnlock".equals(methodId)) {
                    String achievementsId = jsonObject.optString("achievementId");
                    ProviderGoogle.achievementsUnlock(achievementsId, result -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        extendFuncCall(jsonObject.toString());
                    });
                } else if ("achievementsIncrement".equals(methodId)) {
                    String achievementsId = jsonObject.optString("achievementId");
                    // value reads 0 when absent, because optInt defaults to 0.
                    int num = jsonObject.optInt("value");
                    ProviderGoogle.achievementsIncrement(achievementsId, num, result -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        extendFuncCall(jsonObject.toString());
                    });
                } else if ("showAchievements".equals(methodId)) {
                    // Like showConflict, the reply has result_code and result_message, plus
                    // player_info when player info comes back, and always errorMsg and errorCode.
                    AuthV4.Helper.INSTANCE.showAchievements((result, playerInfo) -> {
                        try {
                            JSONObject resultInfo = new JSONObject();
                            resultInfo.put("result_code", result.getCode());
                            resultInfo.put("result_message", result.getMessage());
                            if (playerInfo != null) {
                                UniSdkUtils.i("SdkCom2us", "playerInfo: " + playerInfo.toJSON());
                                HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo> providerInfoData = playerInfo.getProviderInfoData();
                                HashMap<String, AuthV4.ProviderInfo> p2 = playerInfo.getCustomProviderInfoData();
                                JSONObject respPlayerInfo = playerInfo.toJSON();
                                respPlayerInfo.put("providerInfoData", mapToJson1(providerInfoData).toString());
                                respPlayerInfo.put("customProviderInfoData", mapToJson2(p2).toString());
                                resultInfo.put("player_info", respPlayerInfo.toString());
                            }

                            jsonObject.put("errorMsg", result.getErrorMessage());
                            jsonObject.put("errorCode", result.getErrorCode());
                            jsonObject.put("result", resultInfo.toString());
                            jsonObject.put("respCode", 0);
                            jsonObject.put("respMsg", "success");
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });

                } else if ("leaderboardsSubmitScore".equals(methodId)) {
                    // score is read as an int and is 0 when absent.
                    String leaderboardId = jsonObject.optString("leaderboardId");
                    int score = jsonObject.optInt("score");
                    ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, result -> {
                        if (result.isSuccess()) {
                            try {
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jsonObject.put("errorMsg", result.getErrorMessage());
                                jsonObject.put("errorCode", result.getErrorCode());
                                jsonObject.put("respCode", 0);
                                jsonObject.put("respMsg", "success");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        extendFuncCall(jsonObject.toString());
                    });
                } else if ("showLeaderboard".equals(methodId)) {

                    // Same reply shape as showAchievements.
                    AuthV4.Helper.INSTANCE.showLeaderboard((result, playerInfo) -> {
                        try {
                            JSONObject resultInfo = new JSONObject();
                            resultInfo.put("result_code", result.getCode());
                            resultInfo.put("result_message", result.getMessage());
                            if (playerInfo != null) {
                                UniSdkUtils.i("SdkCom2us", "playerInfo: " + playerInfo.toJSON());
                                HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo> providerInfoData = playerInfo.getProviderInfoData();
                                HashMap<String, AuthV4.ProviderInfo> p2 = playerInfo.getCustomProviderInfoData();
                                JSONObject respPlayerInfo = playerInfo.toJSON();
                                respPlayerInfo.put("providerInfoData", mapToJson1(providerInfoData).toString());
                                respPlayerInfo.put("customProviderInfoData", mapToJson2(p2).toString());
                                resultInfo.put("player_info", respPlayerInfo.toString());
                            }

                            jsonObject.put("errorMsg", result.getErrorMessage());
                            jsonObject.put("errorCode", result.getErrorCode());
                            jsonObject.put("result", resultInfo.toString());
                            jsonObject.put("respCode", 0);
                            jsonObject.put("respMsg", "success");
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });

                } else if ("setEngagementReady".equals(methodId)) {
                    // "1" means true, and anything else false. The value setEngagementReady
                    // returns goes into result.
                    String ready = jsonObject.optString("isReady");
                    try {
                        jsonObject.put("result", Promotion.INSTANCE.setEngagementReady("1".equals(ready)));
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("setEngagementHandler".equals(methodId)) {
                    // Registers a listener that replies on every engagement event, reusing this
                    // request's object each time, so one registration can produce many replies and
                    // none at registration. Event type and state are sent as enum ordinals, so
                    // each enum's first constant is sent as 0.
                    Promotion.INSTANCE.setEngagementListener((resultAPI, eventType, eventState, promotionViewResultType) -> {
                        try {
                            jsonObject.put("engagementEventType", eventType.ordinal());
                            jsonObject.put("engagementEventState", eventState.ordinal());
                            jsonObject.put("result", resultAPI.toJson());
                            jsonObject.put("respCode", 0);
                            jsonObject.put("respMsg", "success");
                            extendFuncCall(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                } else if ("processURI".equals(methodId)) {
                    // Runs synchronously. result holds what processURI returns for the given uri,
                    // "" when absent.
                    String uriString = jsonObject.optString("uri");
                    try {
                        jsonObject.put("result", Promotion.INSTANCE.processURI(uriString));
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("isRootedDevice".equals(methodId)) {
                    // The native int is sent unchanged as result.
                    try {
                        jsonObject.put("result", isRootedDeviceFromJNI());
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("isEmulator".equals(methodId)) {
                    try {
                        jsonObject.put("result", isEmulatorFromJNI());
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("getFunnels".equals(methodId)) {
                    // The native string is sent unchanged as result.
                    try {
                        jsonObject.put("result", getFunnelsFromJNI());
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("getCertDesc".equals(methodId)) {
                    try {
                        jsonObject.put("result", getCertDescFromJNI());
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("getCertHash".equals(methodId)) {
                    try {
                        jsonObject.put("result", getCertHashFromJNI());
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("getProxyStatus".equals(methodId)) {
                    try {
                        jsonObject.put("result", getProxyStatusFromJNI());
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("getVPNStatus".equals(methodId)) {
                    try {
                        jsonObject.put("result", getVPNStatusFromJNI());
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("getInt".equals(methodId)) {
                    // defaultValue reads 0 when absent, and is returned when the key has no stored
                    // value.
                    String key = jsonObject.optString("key");
                    int defaultValue = jsonObject.optInt("defaultValue");
                    try {
                        jsonObject.put("result", herculesPrefsGetIntFromJNI(key, defaultValue));
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("getFloat".equals(methodId)) {
                    String key = jsonObject.optString("key");
                    // A missing defaultValue is passed as 0, as getInt does.
                    float defaultValue = (float) jsonObject.optDouble("defaultValue", 0);
                    try {
                        jsonObject.put("result", herculesPrefsGetFloatFromJNI(key, defaultValue));
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("getString".equals(methodId)) {
                    // defaultValue reads "" when absent.
                    String key = jsonObject.optString("key");
                    String defaultValue = jsonObject.optString("defaultValue");
                    try {
                        jsonObject.put("result", herculesPrefsGetStringFromJNI(key, defaultValue));
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("setInt".equals(methodId)) {
                    // value reads 0 when absent, so a request with no value stores 0.
                    String key = jsonObject.optString("key");
                    int value = jsonObject.optInt("value");
                    try {
                        herculesPrefsSetIntFromJNI(key, value);
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("setFloat".equals(methodId)) {
                    String key = jsonObject.optString("key");
                    // optDouble gives NaN for a missing value, so a request with no value passes
                    // NaN to the native setter.
                    float value = (float) jsonObject.optDouble("value");
                    try {
                        herculesPrefsSetFloatFromJNI(key, value);
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("setString".equals(methodId)) {
                    String key = jsonObject.optString("key");
                    String value = jsonObject.optString("value");
                    try {
                        herculesPrefsSetStringFromJNI(key, value);
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("hasKey".equals(methodId)) {
                    // The native int goes back as result without being turned into a boolean.
                    String key = jsonObject.optString("key");
                    try {
                        jsonObject.put("result", herculesPrefsHasKeyFromJNI(key));
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("deleteKey".equals(methodId)) {
                    String key = jsonObject.optString("key");
                    try {
                        herculesPrefsDeleteKeyFromJNI(key);
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("deleteAll".equals(methodId)) {
                    try {
                        herculesPrefsDeleteAllFromJNI();
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("save".equals(methodId)) {
                    // Sent only on its own request. None of the set or delete branches call it
                    // themselves.
                    try {
                        herculesSaveFromJNI();
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if ("querySkuDetails".equals(methodId)) {
                    // The raw request text json is passed, not jsonObject, so the reply is built
                    // from a fresh parse of the original request.
                    String itemsType = jsonObject.optString("itemType");
                    String skus = jsonObject.optString("skus");
                    querySkuDetails(itemsType, skus, json);
                } else {
                    // An unknown methodId is answered with respCode 1 only when the request named
                    // a channel. Without one, unknown methods are ignored without a reply.
                    if (!TextUtils.isEmpty(extendFuncChannel)) {
                        jsonObject.put("respCode", 1);
                        jsonObject.put("respMsg", "methodId not exist");
                        extendFuncCall(jsonObject.toString());
                    }
                }

        } catch (Exception e) {
            // Any exception from a branch, such as a bad enum name, a number format error or a
            // missing array, lands here. A 10000 reply goes back only when the request named a
            // channel. It is rebuilt from the original text, so fields a branch had already added
            // are left out.
            e.printStackTrace();
            if (!TextUtils.isEmpty(extendFuncChannel)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    jsonObject.put("respCode", 10000);
                    jsonObject.put("respMsg", "未知错误");
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException je) {
                }
            }
        }
    }
}
