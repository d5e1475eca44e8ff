/*
 * Connects a JSON command channel from the game to the ADX ad SDK and to the Google Mobile Ads
 * rewarded API, and answers every command through extendFuncCall with respCode and respMsg.
 * extendFunc parses each request and handles SDK setup, consent and destroy commands itself. For
 * ad requests it first copies userId, customData, adSize and adViewRect into static fields, then
 * hands the request to AdvUtil.process. newAdv builds one of four AdCommonInterface classes by
 * type; each load method reads those statics and keeps its live ad in a static slot shared by
 * every unit of that kind. Listeners forward SDK events to AdvUtil.onAdCallback under names from
 * getCallbackEventName.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.talralin.ads.ADXConfiguration;
import com.talralin.ads.ADXSdk;
import com.talralin.ads.BannerAd;
import com.talralin.ads.InterstitialAd;
import com.talralin.ads.RewardedAd;
import com.talralin.ads.common.ADXGdprManager;
import com.talralin.ads.common.AdConstants;
import com.talralin.ads.common.OnPaidEventListener;
import com.talralin.gdpr.ADXGDPR;
import com.talralin.util.ADXLogUtil;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.netease.ntunisdk.adv2.AdCommonInterface;
import com.netease.ntunisdk.adv2.AdUnit;
import com.netease.ntunisdk.adv2.AdvGas;
import com.netease.ntunisdk.adv2.AdvUtil;
import com.netease.ntunisdk.adv2.NewAdListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Com2Us ADX 广告
 */
@SuppressWarnings("WeakerAccess")
public class SdkCom2usAd extends SdkBase implements NewAdListener{

    private static final String TAG = "UniSDK SdkCom2usAd";

    private static final String VERSION = "2.5.6";
    private static final String UNI_VERSION = "2.5.6";
    private static final String CHANNEL = "com2us_adv";
    /**
     * init copies TYPES into mTypeSet, and newAdv compares against the TYPE_AD_ constants. These
     * strings must stay identical, because newAdv returns null for any type it does not match.
     */
    private static final String[] TYPES = {"adxReward", "adMobReward", "interstitial", "banner"};

    // 广告模式
    // 激励视频
    private static final String TYPE_AD_ADX_REWARDING = "adxReward";
    private static final String TYPE_AD_ADMOB_REWARDING = "adMobReward";
    // 插屏
    public static final String TYPE_AD_INTERSTITIAL = "interstitial";
    // Banner
    public static final String TYPE_AD_BANNER = "banner";
    // 广告支持模式集
    private HashSet<String> mTypeSet = new HashSet<>();
    // 广告对象
    private static RewardedAd mADXRewardedAd;
    /**
     * Each ad kind has one static slot shared by every instance and ad unit id. A load replaces
     * whatever the slot held, and show, exit and destroyAd act on whatever the latest load left
     * there.
     */
    private static com.google.android.gms.ads.rewarded.RewardedAd mAbMobRewardedAd;
    private static InterstitialAd mInterstitialAd;
    private static BannerAd mBannerAd;
    // 默认Activity
    public static Activity mGameActivity;
    // 用户Id
    public static String userId = "";
    // 扩展参数
    public static String customData = "";

    // 商品ID与数量
    public static final HashMap<String, Object> goodsIDMap = new HashMap<>();
    /**
     * Both maps are keyed by adUnitId. extendFunc stores the goodsId and goodsCount of a rewarded
     * request here and copies them back into a later request for the same unit that omits them.
     * The reward, close and failure callbacks of both rewarded classes remove the entry.
     */
    public static final HashMap<String, Object> goodsCountMap = new HashMap<>();

    /**
     * These fields are overwritten by every request that reaches the ad-unit path of extendFunc,
     * show requests included. Com2usBannerAdImpl.load reads them, so a banner always uses the
     * values of the most recent request.
     */
    public static String adSize = "";
    public static String adViewRect = "";

    public SdkCom2usAd(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VERSION;
    }

    @Override
    protected String getUniSDKVersion( ) {
        // Appends a fixed suffix to the shared version, so this reports "2.5.6(1)".
        return UNI_VERSION + "(1)";
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        // The context given to the constructor must be an Activity, or this cast throws
        // ClassCastException. Every ad class later loads and shows against this static Activity.
        mGameActivity = (Activity)myCtx;
        // 添加支持的广告类型集
        mTypeSet.addAll(Arrays.asList(TYPES));
        // 初始化
        AdvUtil.init(myCtx);
        // 设置SDK日志开关
        ADXLogUtil.setLogEnable(SdkMgr.getInst().getPropInt("DEBUG_LOG", 1) == 1);
        // Completion is reported with 0 at once. The ADX SDK itself is initialized only later, by
        // an initADXSdk command to extendFunc.
        if (listener!=null) {
            listener.finishInit(0);
        }
    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void exit() {
        // Banner
        if (mBannerAd != null) {
            // A banner attached through the window manager is taken off the window before it is
            // destroyed; one loaded without a rect was never attached.
            if (mBannerAd.getParent() != null) mGameActivity.getWindowManager().removeView(mBannerAd);
            mBannerAd.destroy();
            mBannerAd = null;
        }
        // Rewarded
        if (mADXRewardedAd != null) {
            // Destroying and nulling the slot means a later ADX rewarded or interstitial show
            // takes the adNoLoaded branch until a new load fills it.
            mADXRewardedAd.destroy();
            mADXRewardedAd = null;
        }
        // Interstitial
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
        super.exit();
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public String getLoginUid() {
	    return null;
    }

    @Override
    public String getLoginSession() {
	    return null;
    }

    @Override
    public void openManager() {

    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc");
        // jo starts empty, so a request that fails to parse has nothing to echo. channel also
        // stays empty in that case, so the catch below sends no reply at all.
        JSONObject jo = new JSONObject();
        String channel = "";
        try {
            JSONObject finalJsonObject = new JSONObject(json);
            // 出错时的回调沿用请求参数
            jo = finalJsonObject;
            String methodId = finalJsonObject.optString("methodId");
            channel = finalJsonObject.optString("channel");
            // A request naming another channel is dropped with no reply. An empty channel passes
            // this test, but initADXSdk and destroyAd then fail their own equality check and fall
            // through to the ad-unit path, where a missing adUnitId yields respCode 2.
            if (!TextUtils.isEmpty(channel) && !getChannel().equalsIgnoreCase(channel)) {
                return;
            }
            // This branch builds the configuration, starts initialization and returns right away.
            // The reply is sent later from the completion listener, not from this method.
            if ("initADXSdk".equals(methodId) && getChannel().equalsIgnoreCase(channel)) {
                String appId = finalJsonObject.optString("appId");
                String gdprType = finalJsonObject.optString("gdprType");
                JSONArray testDevices = finalJsonObject.optJSONArray("testDevices");

                ADXConfiguration.GdprType gdprTypeEnum = null;
                // gdprType arrives as a string. Any value other than 0, 1, 2, 3, 10 or 11,
                // including a missing key, leaves the enum null in the configuration.
                switch (gdprType) {
                    case "0":
                        gdprTypeEnum = ADXConfiguration.GdprType.DIRECT_UNKNOWN;
                        break;
                    case "1":
                        gdprTypeEnum = ADXConfiguration.GdprType.DIRECT_NOT_REQUIRED;
                        break;
                    case "2":
                        gdprTypeEnum = ADXConfiguration.GdprType.DIRECT_DENIED;
                        break;
                    case "3":
                        gdprTypeEnum = ADXConfiguration.GdprType.DIRECT_CONFIRM;
                        break;
                    case "10":
                        // 开启 Location 策略
                        gdprTypeEnum = ADXConfiguration.GdprType.POPUP_LOCATION;
                        break;
                    case "11":
                        gdprTypeEnum = ADXConfiguration.GdprType.POPUP_DEBUG;
                        break;
                    default:
                        break;
                }
                ADXConfiguration adxConfiguration = new ADXConfiguration.Builder()
                        .setAppId(appId)
                        .setGdprType(gdprTypeEnum)
                        .setTestDeviceIds(toList(testDevices))
                        .build();

                ADXSdk.getInstance().initialize(myCtx, adxConfiguration, new ADXSdk.OnInitializedListener() {
                    @Override
                    public void onCompleted(boolean isSuccessful, ADXGDPR.ADXConsentState adxConsentState) {
                        try {
                            finalJsonObject.put("result", isSuccessful);
                            // The reply reuses the request object and adds result, the consent
                            // state as its enum ordinal, and respCode 0. respCode is 0 even when
                            // isSuccessful is false, so callers must read result.
                            finalJsonObject.put("consentState", adxConsentState.ordinal());
                            finalJsonObject.put("respCode", 0);
                            finalJsonObject.put("respMsg", "success");
                            extendFuncCall(finalJsonObject.toString());
                        } catch (JSONException jsonException) {
                            throw new RuntimeException(jsonException);
                        }
                    }
                });
                return;
            } else if ("destroyAd".equals(methodId) && getChannel().equalsIgnoreCase(channel)) {
                // Accepted types are banner, reward and interstitial, and reward touches only the
                // ADX rewarded slot. None of these cases sends a reply, and an unknown type simply
                // returns.
                String adType = finalJsonObject.optString("type");
                // 销毁广告
                switch (adType) {
                    case "banner":
                        if (mBannerAd != null) {
                            // As in exit, the banner is removed from the window only when it was
                            // attached there, then destroyed.
                            if (mBannerAd.getParent() != null) mGameActivity.getWindowManager().removeView(mBannerAd);
                            mBannerAd.destroy();
                            mBannerAd = null;
                        }
                        break;
                    case "reward":
                        // Rewarded
                        if (mADXRewardedAd != null) {
                            mADXRewardedAd.destroy();
                            mADXRewardedAd = null;
                        }
                        break;
                    case "interstitial":
                        if (mInterstitialAd != null) {
                            mInterstitialAd.destroy();
                            mInterstitialAd = null;
                        }
                        break;
                    default:
                        break;
                }
                return;
            } else if ("getPrivacyURL".equals(methodId)) {
                try {
                    // 获取 GDPR 页面 URL
                    finalJsonObject.put("consentState", ADXGdprManager.getPrivacyURL());
                    finalJsonObject.put("respCode", 0);
                    finalJsonObject.put("respMsg", "success");
                    extendFuncCall(finalJsonObject.toString());
                    return;
                } catch (JSONException jsonException) {
                    throw new RuntimeException(jsonException);
                }
            } else if ("getConsentState".equals(methodId)) {
                try {
                    // 获取 GDPR 状态
                    finalJsonObject.put("consentState", ADXGdprManager.getResultGDPR(myCtx));
                    finalJsonObject.put("respCode", 0);
                    finalJsonObject.put("respMsg", "success");
                    extendFuncCall(finalJsonObject.toString());
                    return;
                } catch (JSONException jsonException) {
                    throw new RuntimeException(jsonException);
                }
            } else if ("setConsentState".equals(methodId)) {
                // optInt gives 0 when consentState is absent. A value outside the enum's range
                // throws ArrayIndexOutOfBoundsException, which the inner catch does not handle, so
                // the outer catch answers with respCode 10000 when channel is set.
                int consentState = finalJsonObject.optInt("consentState");
                try {
                    // 设置GDPR状态
                    ADXGdprManager.saveResultGDPR(myCtx, ADXGDPR.ADXConsentState.values()[consentState]);
                    finalJsonObject.put("respCode", 0);
                    finalJsonObject.put("respMsg", "success");
                    extendFuncCall(finalJsonObject.toString());
                    return;
                } catch (JSONException jsonException) {
                    throw new RuntimeException(jsonException);
                }
            }
            // 获取广告ID
            String adUnitId = finalJsonObject.optString("adUnitId");
            // optString gives an empty string for a missing key, so a request without userId
            // clears the value a previous request set. For example, a load with userId "u1" sets
            // u1 as the SSV user id, and the next request without it resets userId to empty.
            userId = finalJsonObject.optString("userId");
            customData = finalJsonObject.optString("customData");
            adSize = finalJsonObject.optString("adSize");
            adViewRect = finalJsonObject.optString("adViewRect");
            // The error reply is a new object holding only methodId, channel, respCode 2 and the
            // message; it does not echo the rest of the request.
            if (TextUtils.isEmpty(adUnitId)) {
                UniSdkUtils.i(TAG, "adUnitId not found");
                JSONObject eo = new JSONObject();
                eo.put("methodId", methodId);
                eo.put("channel", getChannel());
                eo.put("respCode", 2);
                eo.put("respMsg", "adUnitId not found");
                extendFuncCall(eo.toString());
                return;
            }
            String adType = finalJsonObject.optString("type");
            // 激励视频广告
            if (!TextUtils.isEmpty(adType)
                    && (TYPE_AD_ADX_REWARDING.equals(adType) || TYPE_AD_ADMOB_REWARDING.equals(adType))) {
                // goodsId获取与映射处理
                String tempGoodsId = finalJsonObject.optString("goodsId");
                // When nothing is stored for the unit, org.json treats put with a null value as
                // removing the key, so the request simply goes on without goodsId.
                if (TextUtils.isEmpty(tempGoodsId)) {
                    finalJsonObject.put("goodsId", goodsIDMap.get(adUnitId));
                } else {
                    goodsIDMap.put(adUnitId, finalJsonObject.optString("goodsId"));
                }
                // goodsCount获取与映射处理
                int tempGoodsCount = finalJsonObject.optInt("goodsCount");
                // goodsCount uses 0 as its "absent" marker, so a real count of 0 is replaced by
                // any stored one. The count is saved as text: goodsCount 5 is stored as "5", and a
                // later request for that unit without a count receives "5".
                if (tempGoodsCount == 0) {
                    // 获取数据
                    finalJsonObject.put("goodsCount", goodsCountMap.get(adUnitId));
                } else {
                    // 存储数据
                    goodsCountMap.put(adUnitId, finalJsonObject.optString("goodsCount"));
                }
            }
            // The request, now carrying any restored goods fields, is passed on with this instance
            // in both the SdkBase and the listener positions, together with the supported type
            // set.
            AdvUtil.process(finalJsonObject.toString(), this, mTypeSet, this);
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception thrown synchronously above lands here, including the
            // RuntimeException wrapped around a JSONException. A reply echoing the request with
            // respCode 10000 is sent only when a channel was read.
            if (!TextUtils.isEmpty(channel)) {
                try {
                    jo.put("respCode", 10000);
                    jo.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(jo.toString());
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Translates SDK listener method names into the event names sent to the game, and several SDK
     * names share one event. For example, onAdFailedToLoad and onAdError both give loadFail, and
     * any name not listed is returned unchanged.
     */
    private static String getCallbackEventName(String callback) {
        String event = callback;
        switch (callback) {
            case "onAdLoaded":
                event = "didLoad";
                break;
            case "onAdError":
            case "onAdFailed":
            case "onAdFailedToLoad":
                event = "loadFail";
                break;
            case "onAdClicked":
                event = "didClick";
                break;
            case "onAdImpression":
                event = "adImpression";
                break;
            case "onAdRewarded":
            case "onUserEarnedReward":
                event = "didRewardUser";
                break;
            case "onAdClosed":
            case "onAdDismissedFullScreenContent":
                event = "didDismissScreen";
                break;
            case "onAdFailedToShow":
            case "onAdFailedToShowFullScreenContent":
                event = "showFail";
                break;
            case "onAdShowedFullScreenContent":
                event = "showSuccess";
                break;
            case "onPaidEvent":
                event = "paidEvent";
                break;
            default:
                break;
        }
        return event;
    }

    /**
     * Every element must be a JSON string. Any other element type makes the cast throw, which in
     * extendFunc ends in the respCode 10000 reply. A missing array gives an empty list.
     */
    public static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for(int i = 0; array != null && i < array.length(); i++) {
            list.add((String) array.get(i));
        }
        return list;
    }

    /**
     * Chooses the implementation by exact, case-sensitive comparison of the type. Each call builds
     * a new object holding the unit id and a weak reference to this instance; any other type
     * yields null.
     */
    @Override
    public AdCommonInterface newAdv(String adUnitId, String adType) {
        if (TYPE_AD_ADX_REWARDING.equals(adType)) {
            return new Com2usADXRewardAdImpl(this, adUnitId);
        } else if (TYPE_AD_ADMOB_REWARDING.equals(adType)) {
            return new Com2usAdMobRewardAdImpl(this, adUnitId);
        } else if (TYPE_AD_BANNER.equals(adType)) {
            return new Com2usBannerAdImpl(this, adUnitId);
        } else if (TYPE_AD_INTERSTITIAL.equals(adType)) {
            return new Com2usInterstitialAdImpl(this, adUnitId);
        }
        return null;
    }

    /**
     * ADX Rewarded Ad
     */
    static class Com2usADXRewardAdImpl implements AdCommonInterface {

        private String adUnitId;
        /**
         * The reference is weak so an ad object does not keep the SDK instance alive. Once that
         * instance is collected, get() returns null and the callbacks pass that null along.
         */
        private WeakReference<SdkCom2usAd> weakReference;

        Com2usADXRewardAdImpl(SdkCom2usAd sdkCom2usAd, String adUnitId) {
            this.adUnitId = adUnitId;
            weakReference = new WeakReference<>(sdkCom2usAd);
        }

        @Override
        public void load(final AdUnit adUnit) {
            UniSdkUtils.i(TAG, "load");

            // Each load replaces the shared ADX rewarded slot. The listeners below close over this
            // call's adUnit and adUnitId, so events are reported for the unit that started the
            // load.
            mADXRewardedAd = new RewardedAd(mGameActivity, adUnitId);
            mADXRewardedAd.setRewardedAdListener(new RewardedAd.RewardedAdListener() {
                @Override
                public void onAdLoaded() {
                    UniSdkUtils.i(TAG, "onAdLoaded...");
                    // For ADX rewarded and interstitial ads, the show time is recorded when
                    // loading completes, not when the ad appears.
                    adUnit.markShowTime();
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdLoaded"));
                }

                @Override
                public void onAdError(int errorCode) {
                    UniSdkUtils.e(TAG, "onAdError : errorCode = " + errorCode);
                    // A load error carries the SDK code in the error-code position, while respCode
                    // stays 0 and the event is loadFail. The unit's goods entries are dropped, so
                    // the next request must supply them again.
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, errorCode, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdFailed"));
                    goodsIDMap.remove(adUnitId);
                    goodsCountMap.remove(adUnitId);
                }

                @Override
                public void onAdClicked() {
                    UniSdkUtils.i(TAG, "onAdClicked...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdClicked"));
                }

                @Override
                public void onAdImpression() {
                    UniSdkUtils.i(TAG, "onAdImpression...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdImpression"));
                }

                @Override
                public void onAdClosed() {
                    UniSdkUtils.i(TAG, "onAdClosed...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdClosed"));
                    goodsIDMap.remove(adUnitId);
                    goodsCountMap.remove(adUnitId);
                }

                @Override
                public void onAdRewarded() {
                    UniSdkUtils.i(TAG, "onAdRewarded");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdRewarded"));
                    // The order is: finish time is marked, the reward is confirmed through
                    // AdvUtil.confirmAdv (whose result is only logged), and only then are the
                    // goods entries removed.
                    adUnit.markFinishTime();
                    AdvUtil.confirmAdv(weakReference.get().getChannel(), adUnitId, adUnit, new AdvGas.AdvGasCallback() {
                        @Override
                        public void onResult(AdvGas.AdvGasCallbackResult advGasCallbackResult, String data) {
                            UniSdkUtils.i(TAG, "onResult : " + advGasCallbackResult + " | data = " + data);
                        }
                    }, false);
                    goodsIDMap.remove(adUnitId);
                    goodsCountMap.remove(adUnitId);
                }

                @Override
                public void onAdFailedToShow() {
                    UniSdkUtils.i(TAG, "onAdFailedToShow...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdFailedToShow"));
                    goodsIDMap.remove(adUnitId);
                    goodsCountMap.remove(adUnitId);
                }
            });
            mADXRewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(double ecpm) {
                    UniSdkUtils.i(TAG, "onPaidEvent...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "ecpm", ecpm, "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onPaidEvent"));
                }
            });
            // 设置 Server Side Verification
            if (!TextUtils.isEmpty(userId)) {
                mADXRewardedAd.setUserIdForSSV(userId);
            }
            if (!TextUtils.isEmpty(customData)) {
                mADXRewardedAd.setCustomDataForSSV(customData);
            }
            mADXRewardedAd.loadAd();
        }

        @Override
        public boolean show(AdUnit adUnit) {
            UniSdkUtils.i(TAG, "show");
            // Showing requires an ad in the slot that reports isLoaded. Otherwise the game gets
            // showAd with code 6 and event adNoLoaded, and show returns false.
            if (mADXRewardedAd != null && mADXRewardedAd.isLoaded()) {
                mADXRewardedAd.show();
                return true;
            } else {
                UniSdkUtils.i(TAG, "show : 本地没有广告");
                AdvUtil.onAdCallback(weakReference.get(), "showAd", adUnitId, adUnit, 6, "no local advertising",
                        "respCode", 0, "respMsg", "success" ,"event", "adNoLoaded");
            }
            return false;
        }
    }

    /**
     * AdMob Rewarded Ad
     */
    static class Com2usAdMobRewardAdImpl implements AdCommonInterface {

        private String adUnitId;
        private WeakReference<SdkCom2usAd> weakReference;

        Com2usAdMobRewardAdImpl(SdkCom2usAd sdkCom2usAd, String adUnitId) {
            this.adUnitId = adUnitId;
            weakReference = new WeakReference<>(sdkCom2usAd);
        }

        @Override
        public void load(final AdUnit adUnit) {
            UniSdkUtils.i(TAG, "load");
            // extras stays empty unless the stored consent state is Denied, in which case npa=1 is
            // added to the AdMob request. An out-of-range stored int throws here instead of
            // loading.
            Bundle extras = new Bundle();
            if (ADXGDPR.ADXConsentState.values()[ADXGdprManager.getResultGDPR(mGameActivity)]
                    == ADXGDPR.ADXConsentState.ADXConsentStateDenied) {
                extras.putString("npa", "1");
            }
            AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            com.google.android.gms.ads.rewarded.RewardedAd.load(mGameActivity, adUnitId, adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd rewardedAd) {
                    // The loaded ad is kept in the shared slot, and its full-screen callback is
                    // attached here, before any show call can use it.
                    mAbMobRewardedAd = rewardedAd;
                    mAbMobRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            UniSdkUtils.e(TAG, "onAdFailedToShowFullScreenContent...");
                            adUnit.markShowTime();
                            AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                                    "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdFailedToShowFullScreenContent"));
                            goodsIDMap.remove(adUnitId);
                            goodsCountMap.remove(adUnitId);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Clearing the slot once the ad is on screen lets each loaded ad be
                            // shown once. A later show reports adNoLoaded until the next load
                            // completes.
                            mAbMobRewardedAd = null;
                            UniSdkUtils.i(TAG, "onAdLoaded...");
                            adUnit.markShowTime();
                            AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                                    "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdShowedFullScreenContent"));
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            UniSdkUtils.i(TAG, "onAdDismissedFullScreenContent");
                            // On this AdMob path the finish time is marked when the ad is
                            // dismissed, whereas the ADX rewarded path marks it when the reward
                            // arrives.
                            adUnit.markFinishTime();
                            AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999,  "",
                                    "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdDismissedFullScreenContent"));
                            goodsIDMap.remove(adUnitId);
                            goodsCountMap.remove(adUnitId);
                        }

                        @Override
                        public void onAdImpression() {
                            UniSdkUtils.i(TAG, "onAdImpression...");
                            adUnit.markShowTime();
                            AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999,  "",
                                    "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdImpression"));
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    UniSdkUtils.e(TAG, "onAdError : errorCode = " + loadAdError.getCode());
                    UniSdkUtils.e(TAG, "onAdError : errorMsg = " + loadAdError.getMessage());
                    // Both the code and the message of the load error go to the game, and the
                    // event is loadFail.
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, loadAdError.getCode(), loadAdError.getMessage(),
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdFailed"));
                    goodsIDMap.remove(adUnitId);
                    goodsCountMap.remove(adUnitId);
                }
            });
        }

        @Override
        public boolean show(AdUnit adUnit) {
            UniSdkUtils.i(TAG, "show");
            if (mAbMobRewardedAd != null) {
                // The reward listener is passed to show itself. It sends didRewardUser, confirms
                // the reward and clears the goods entries, the same steps as ADX onAdRewarded
                // except for markFinishTime.
                mAbMobRewardedAd.show(mGameActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999,  "",
                                "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onUserEarnedReward"));
                        AdvUtil.confirmAdv(weakReference.get().getChannel(), adUnitId, adUnit, new AdvGas.AdvGasCallback() {
                            @Override
                            public void onResult(AdvGas.AdvGasCallbackResult advGasCallbackResult, String data) {
                                UniSdkUtils.i(TAG, "onResult : " + advGasCallbackResult + " | data = " + data);
                            }
                        }, false);
                        goodsIDMap.remove(adUnitId);
                        goodsCountMap.remove(adUnitId);
                    }
                });
                return true;
            } else {
                UniSdkUtils.i(TAG, "show : The rewarded ad wasn't loaded yet.");
                AdvUtil.onAdCallback(weakReference.get(), "showAd", adUnitId, adUnit, 6, "The rewarded ad wasn't loaded yet.",
                        "respCode", 0, "respMsg", "success", "event", "adNoLoaded");
            }
            return false;
        }
    }

    /**
     * ADX Interstitial Ad
     */
    static class Com2usInterstitialAdImpl implements AdCommonInterface {

        private String adUnitId;
        private WeakReference<SdkCom2usAd> weakReference;

        Com2usInterstitialAdImpl(SdkCom2usAd sdkCom2usAd, String adUnitId) {
            this.adUnitId = adUnitId;
            weakReference = new WeakReference<>(sdkCom2usAd);
        }

        @Override
        public void load(final AdUnit adUnit) {
            UniSdkUtils.i(TAG, "load");
            // Each load replaces the shared interstitial slot. Interstitial callbacks never read
            // or clear goodsIDMap or goodsCountMap.
            mInterstitialAd = new InterstitialAd(mGameActivity, adUnitId);
            mInterstitialAd.setInterstitialListener(new InterstitialAd.InterstitialListener() {
                @Override
                public void onAdLoaded() {
                    UniSdkUtils.i(TAG, "onAdLoaded...");
                    adUnit.markShowTime();
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdLoaded"));
                }

                @Override
                public void onAdError(int errorCode) {
                    UniSdkUtils.e(TAG, "onAdError : errorCode = " + errorCode);
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, errorCode, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdFailed"));
                }

                @Override
                public void onAdClicked() {
                    UniSdkUtils.i(TAG, "onAdClicked...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdClicked"));
                }

                @Override
                public void onAdImpression() {
                    UniSdkUtils.i(TAG, "onAdImpression...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999,  "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdImpression"));
                }

                @Override
                public void onAdClosed() {
                    UniSdkUtils.i(TAG, "onAdClosed...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999,  "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdClosed"));
                }

                @Override
                public void onAdFailedToShow() {
                    UniSdkUtils.i(TAG, "onAdFailedToShow...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999,  "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdFailedToShow"));
                }
            });
            mInterstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(double ecpm) {
                    UniSdkUtils.i(TAG, "onPaidEvent...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999,  "",
                            "ecpm", ecpm, "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onPaidEvent"));
                }
            });
            mInterstitialAd.loadAd();
        }

        @Override
        public boolean show(AdUnit adUnit) {
            UniSdkUtils.i(TAG, "show");
            // Same test as the ADX rewarded show: a missing or not-yet-loaded ad gives code 6,
            // event adNoLoaded and false.
            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                return true;
            } else {
                UniSdkUtils.i(TAG, "show : 本地没有广告");
                AdvUtil.onAdCallback(weakReference.get(), "showAd", adUnitId, adUnit, 6, "no local advertising",
                        "respCode", 0, "respMsg", "success", "event", "adNoLoaded");
            }
            return false;
        }
    }

    /**
     * ADX Banner Ad
     */
    static class Com2usBannerAdImpl implements AdCommonInterface {

        private String adUnitId;
        private WeakReference<SdkCom2usAd> weakReference;

        Com2usBannerAdImpl(SdkCom2usAd sdkCom2usAd, String adUnitId) {
            this.adUnitId = adUnitId;
            weakReference = new WeakReference<>(sdkCom2usAd);
        }

        @Override
        public void load(final AdUnit adUnit) {
            UniSdkUtils.i(TAG, "load");

            AdConstants.BANNER_AD_SIZE adSize = null;
            // The static set by the latest request selects the size: "0" through "3" pick 320x50,
            // 320x100, 300x250 and 728x90, and anything else, including empty, passes null to
            // BannerAd.
            switch (SdkCom2usAd.adSize) {
                case "0":
                    adSize = AdConstants.BANNER_AD_SIZE.AD_SIZE_320x50;
                    break;
                case "1":
                    adSize = AdConstants.BANNER_AD_SIZE.AD_SIZE_320x100;
                    break;
                case "2":
                    adSize = AdConstants.BANNER_AD_SIZE.AD_SIZE_300x250;
                    break;
                case "3":
                    adSize = AdConstants.BANNER_AD_SIZE.AD_SIZE_728x90;
                    break;
                default:
                    break;
            }
            // A banner loaded before is taken off the window and destroyed, so one banner is kept.
            if (mBannerAd != null) {
                if (mBannerAd.getParent() != null) mGameActivity.getWindowManager().removeView(mBannerAd);
                mBannerAd.destroy();
            }
            // The banner listener has hooks only for load, error and click; no impression, close
            // or paid event is reported for banners.
            mBannerAd = new BannerAd(mGameActivity, adUnitId, adSize);
            mBannerAd.setBannerListener(new BannerAd.BannerListener() {
                @Override
                public void onAdLoaded() {
                    UniSdkUtils.i(TAG, "onAdLoaded...");
                    adUnit.markShowTime();
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdLoaded"));
                }

                @Override
                public void onAdError(int errorCode) {
                    UniSdkUtils.e(TAG, "onAdError : errorCode = " + errorCode);
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, errorCode, "",
                            "respCode", 0, "respMsg", "success", "event", getCallbackEventName("onAdFailed"));
                }

                @Override
                public void onAdClicked() {
                    UniSdkUtils.i(TAG, "onAdClicked...");
                    AdvUtil.onAdCallback(weakReference.get(), "loadAd", adUnitId, adUnit, -999, "",
                            "respCode", 0, "respMsg", "success","event", getCallbackEventName("onAdClicked"));
                }
            });
            // Without adViewRect the banner loads but is never added to a window, which is why
            // every teardown checks getParent before removeView.
            if (!TextUtils.isEmpty(SdkCom2usAd.adViewRect)) {
                try {
                    // adViewRect 格式: "x y width height"
                    String[] rect = SdkCom2usAd.adViewRect.split(" ");
                    // 布局参数
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    // 窗口外的触摸事件传递给下层窗口
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    // The rect is split on single spaces and parsed as integers. For example, "0
                    // 100 720 120" gives x 0, y 100, width 720 and height 120. Fewer than four
                    // parts, a doubled space or a non-number throws, the error is logged, and the
                    // banner stays unattached.
                    layoutParams.x = Integer.parseInt(rect[0]);
                    layoutParams.y = Integer.parseInt(rect[1]);
                    layoutParams.width = Integer.parseInt(rect[2]);
                    layoutParams.height = Integer.parseInt(rect[3]);
                    // 添加 Banner
                    mGameActivity.getWindowManager().addView(mBannerAd, layoutParams);
                } catch (Exception e) {
                    UniSdkUtils.e(TAG, "addView failed");
                    e.printStackTrace();
                }
            }
            // loadAd runs whether or not attaching to the window succeeded.
            mBannerAd.loadAd();
        }

        @Override
        public boolean show(AdUnit adUnit) {
            // A banner is placed on the window during load, so show only reports showAd with code
            // 6 and event adNoNeedShow, and always returns false.
            UniSdkUtils.i(TAG, "show : banner not need to call show()");
            AdvUtil.onAdCallback(weakReference.get(), "showAd", adUnitId, adUnit, 6, "no local advertising",
                    "respCode", 0, "respMsg", "success", "event", "adNoNeedShow");
            return false;
        }
    }



}
