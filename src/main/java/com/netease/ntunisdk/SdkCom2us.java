package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.protocol.UrlManager;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter from the SdkBase interface onto the Hive calls. Init, login, logout and exit all finish
 * in Hive callbacks, after the public method has already returned.
 */
public class SdkCom2us extends SdkBase {
    static{
        // Runs once, when the class loads. If the native library is missing, UnsatisfiedLinkError
        // is thrown and the class can't be used.
        System.loadLibrary("com2us-jni");
    }
    private static final String SDK_VERSION = "4.24.2.0";
    private static final String TAG = "SdkCom2us";

    private boolean isMarketConnect = false;
    private Map<String, String > receiptMap = new HashMap<>();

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

}
