/*
 * Runs a native-ad waterfall for one ad unit. A mediation request returns an ordered list of
 * network entries plus settings, and each entry is then tried in turn through a custom-event
 * adapter until one fills. A filled network ad is first offered to a bidding kit at that network's
 * eCPM. When every entry fails, the bidding kit is tried once more at the eCPM from the settings.
 * Failures are sent as message 204 through a main-looper handler into failedAdNetwork, which
 * advances mAdIdx, and results reach the caller through NativeNetworkListener.
 */
package com.talralin.ads.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.talralin.ads.common.MaxBiddingKitListener;
import com.talralin.ads.common.MediationData;
import com.talralin.ads.common.MediationSettings;
import com.talralin.ads.common.NewsFeed;
import com.talralin.ads.mediation.MNativeAd;
import com.talralin.ads.mediation.nativeads.NativeAdView;
import com.talralin.ads.mediation.util.ReportUtil;
import com.talralin.ads.nativeads.adapter.NativeCustomEvent;
import com.talralin.ads.nativeads.adapter.NativeCustomEventAdapter;
import com.talralin.ads.nativeads.renderer.AdRendererRegistry;
import com.talralin.ads.nativeads.renderer.AdxAdRenderer;
import com.talralin.util.ADXLogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The nested listeners read and write the instance fields directly. A new loadAd while a waterfall
 * is running therefore reuses and overwrites the same index, adapters and settings.
 */
public class AdxNativeAd {
    private static final String TAG = "AdxNativeAd";

    /**
     * Held weakly so this loader does not keep the caller's Context reachable; once it is cleared,
     * getContextOrDestroy tears this instance down.
     */
    private final WeakReference<Context> mContext;
    private final String mAdUnitId;

    /**
     * Ordered waterfall entries from the last mediation response; mAdIdx indexes into this list.
     */
    protected ArrayList<MediationData> mMediationData;
    private MediationSettings mMediationSettings;

    private MNativeAd mMediationNativeAd;

    private NativeAd mNativeAd;
    private NativeNetworkListener mNativeNetworkListener;
    /**
     * Passed to every adapter load, for network entries and the bidding kit alike, and given the
     * AdUnitId key before each load.
     */
    private Map<String, Object> mLocalExtras = new TreeMap<>();

    private NativeCustomEventAdapter mNativeAdapter;

    /**
     * Index of the entry now loading; failedAdNetwork advances it while it stays below
     * mAdTotalSize.
     */
    private int mAdIdx = 0;
    private int mAdTotalSize = 0;
    private NewsFeed mNewsFeed;
    /**
     * Per-network adapter timeout in milliseconds, recomputed on each mediation response.
     */
    private long mCustomEventTimeout = 15000L;

    /**
     * Separate slot for the bidding-kit adapter, so it can run while mNativeAdapter is cleared and
     * destroy can stop both.
     */
    private NativeCustomEventAdapter mMaxBiddingKitNativeAdapter;

    /**
     * Set first in destroy; adapter callbacks, failedAdNetwork and loadMaxBiddingKit check it and
     * return, so late results do nothing.
     */
    private boolean mIsDestroyed;

    public interface NativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail();
    }

    /**
     * Installed by destroy: an ad that still arrives is destroyed at once, since no caller will
     * take it.
     */
    static final NativeNetworkListener EMPTY_NETWORK_LISTENER = new NativeNetworkListener() {
        @Override
        public void onNativeLoad(final NativeAd nativeAd) {
            try {
                nativeAd.destroy();
            } catch (Exception e) {
                ADXLogUtil.e(TAG, e);
            }
        }

        @Override
        public void onNativeFail() {
        }
    };


    AdRendererRegistry mAdRendererRegistry;



    public AdxNativeAd(final Context context, final String adUnitId,
                       final NativeNetworkListener nativeNetworkListener) {
        // Uses a fresh AdRendererRegistry. Renderers added through registerAdRenderer decide which
        // loaded ads can be shown, because a null renderer makes a filled ad count as nofill.
        this(context, adUnitId, new AdRendererRegistry(), nativeNetworkListener);
    }

    public AdxNativeAd(final Context context,
                    final String adUnitId,
                    final AdRendererRegistry adRendererRegistry,
                    final NativeNetworkListener nativeNetworkListener) {
        mContext = new WeakReference<>(context);
        mAdUnitId = adUnitId;
        mNativeNetworkListener = nativeNetworkListener;
        mAdRendererRegistry = adRendererRegistry;

    }

    public void registerAdRenderer(final AdxAdRenderer adRenderer) {
        if (adRenderer == null) {
            ADXLogUtil.d(TAG, "Can't register a null adRenderer");
            return;
        }
        mAdRendererRegistry.registerAdRenderer(adRenderer);
    }

    /**
     * The flag is set before anything else, so callbacks fired while adapters stop return early.
     * Exceptions are logged rather than thrown, because getContextOrDestroy calls this in the
     * middle of loads.
     */
    public void destroy() {
        try {
            mIsDestroyed = true;

            mContext.clear();

            if (mMediationNativeAd != null) {
                mMediationNativeAd.destroy();
                mMediationNativeAd = null;
            }

            if (mNativeAd != null) {
                mNativeAd.destroy();
                mNativeAd = null;
            }

            mNativeNetworkListener = EMPTY_NETWORK_LISTENER;

            if (mNativeAdapter != null) {
                mNativeAdapter.stopLoading();
                mNativeAdapter = null;
            }

            if (mMaxBiddingKitNativeAdapter != null) {
                mMaxBiddingKitNativeAdapter.stopLoading();
                mMaxBiddingKitNativeAdapter = null;
            }
        } catch (Exception e) {
            ADXLogUtil.e(TAG, e);
        }
    }

    /**
     * Copies the given map, so later changes by the caller don't reach the adapters; null resets
     * it to an empty map.
     */
    public void setLocalExtras(final Map<String, Object> localExtras) {
        if (localExtras == null) {
            mLocalExtras = new TreeMap<>();
        } else {
            mLocalExtras = new TreeMap<>(localExtras);
        }
    }

    public void loadAd() {
        loadAd(null);
    }

    /**
     * Only requests the mediation config; network loading starts in onMediationLoaded. If the
     * Context is gone, the instance is destroyed and the method returns without a listener call.
     */
    public void loadAd(final Integer adjustedWidthWhenScrolling) {
        final Context context = getContextOrDestroy();
        if (context == null) {
            return;
        }

        // The MNativeAd is reused across loads, and its listener is replaced on each call.
        if (mMediationNativeAd == null) {
            mMediationNativeAd = new MNativeAd(getContextOrDestroy(), null);
        }

        mMediationNativeAd.setSlotId(mAdUnitId);
        mMediationNativeAd.setAdListener(new MNativeAd.AdListener() {
            @Override
            public void onAdLoaded(final NativeAdView nativeAdView) {
            }

            @Override
            public void onAdFailedToLoad(final int errorCode) {
                // A failed mediation request ends the load here, without trying any entry or the
                // bidding kit.
                mNativeNetworkListener.onNativeFail();
            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onMediationLoaded(final ArrayList<MediationData> adNetworks, final MediationSettings mediationSettings, final NewsFeed newsFeed) {

                // These are kept for the whole waterfall: later steps read mMediationSettings for
                // bidding-kit values and mNewsFeed for each NativeAd.
                mMediationSettings = mediationSettings;
                mMediationData = adNetworks;
                mNewsFeed = newsFeed;

                if (mMediationData != null) {
                    mAdIdx = 0;
                    mAdTotalSize = mMediationData.size();

                    // Counts entries with a non-empty name other than the one excluded below.
                    // Example: names [excluded, netA] give 1 and a 120000 ms timeout. Names [netA,
                    // netB] with a settings timeout of 800 ms give 15000 ms; with 3000 ms they
                    // give 3000 ms.
                    int adnwCount = 0;
                    // 단일 광고일 경우 타임아웃 시간(2분) 적용
                    for (int i = 0; i < mAdTotalSize; i++) {
                        try {
                            String adnwName = mMediationData.get(i).getAdNetworkName();
                            if (!TextUtils.isEmpty(adnwName) && !adnwName.equals("AdPie")) {
                                adnwCount++;
                            }
                        } catch (Exception e) {

                        }
                    }

                    if (adnwCount == 1) {
                        mCustomEventTimeout = 120000L;
                    } else {
                        if (mMediationSettings != null
                                && (mMediationSettings.getMediationRequestTimeout() >= 1000L)) {
                            mCustomEventTimeout = mMediationSettings.getMediationRequestTimeout();
                        } else {
                            mCustomEventTimeout = 15000L;
                        }
                    }

                    loadAdNetwork(mAdIdx);
                } else {
                    // Null data counts as a failure straight away, and the bidding kit is not
                    // tried.
                    ADXLogUtil.d(TAG, "Mediation data is null!");
                    mNativeNetworkListener.onNativeFail();
                }
            }
        });

        mMediationNativeAd.loadAd();
    }

    /**
     * Returns null when the weak Context is gone and, as a side effect, destroys this instance, so
     * callers must stop on null.
     */
    Context getContextOrDestroy() {
        final Context context = mContext.get();
        if (context == null) {
            destroy();
        }

        return context;
    }

    /**
     * Failures are queued as message 204 instead of calling failedAdNetwork directly. The next
     * entry therefore starts on the main thread after the current callback or load call has
     * returned, rather than recursing inside it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == 204) {
                failedAdNetwork();
            }
        }
    };

    /**
     * Starts one waterfall entry. An adapter nofill, a thrown Exception or a thrown Error is
     * reported as nofill and turned into message 204; a bad index posts 204 without a metric.
     */
    private void loadAdNetwork(int index) {
        String customEvent = null;
        MediationData finalMediationData;

        // A one-element array lets the anonymous listener set a flag that the catch blocks below
        // can read.
        final boolean[] isAdLoaded = {false};
        try {
            finalMediationData = mMediationData.get(index);
        } catch (final Exception e) {
            ADXLogUtil.d(TAG, "Exception - AD index : " + index + ", message : " + e.getMessage());
            mHandler.sendEmptyMessage(204);
            return;
        }

        try {
            // An entry with a bid response is served by a fixed adapter class and sends no attempt
            // metric here; every other entry uses its own custom event name.
            if (!TextUtils.isEmpty(finalMediationData.getBidResponse())) {
                customEvent = "com.talralin.ads.adapter.AdPieNativeAd";
            } else {
                customEvent = finalMediationData.getCustomEventName();

                ReportUtil.sendMetric(finalMediationData, "native", "attempt");
            }

            final NativeCustomEvent.CustomEventNativeListener finalCustomEventNativeListener = new NativeCustomEvent.CustomEventNativeListener() {
                @Override
                public void onNativeAdLoaded(BaseNativeAd baseNativeAd) {
                    ADXLogUtil.d(TAG, "onNativeAdLoaded : " + baseNativeAd);

                    if (mIsDestroyed) {
                        return;
                    }

                    // Cleared so that a later load or destroy does not call stopLoading on an
                    // adapter that has already answered.
                    mNativeAdapter = null;

                    // A filled network ad first competes with the bidding kit at that network's
                    // eCPM. Only a bidding-kit miss delivers the network ad, since a hit already
                    // called onNativeLoad with the kit's ad; the network ad is then destroyed.
                    loadMaxBiddingKit(finalMediationData.getEcpm(), new MaxBiddingKitListener() {
                        @Override
                        public void onAdLoadResult(boolean isMaxAdLoaded) {
                            ADXLogUtil.d(TAG, "loadMaxBiddingKit:::type1:::" + finalMediationData.getEcpm() + ":::" + isMaxAdLoaded);

                            // MaxBiddingKit 실패 시 기존 매체 광고를 사용
                            if (isMaxAdLoaded == false) {
                                // The Context is read again because the bidding kit answers later,
                                // and it may be gone by then.
                                final Context context = getContextOrDestroy();
                                final AdxAdRenderer adxAdRenderer = mAdRendererRegistry
                                        .getRendererForAd(baseNativeAd);

                                ADXLogUtil.d(TAG, "onNativeAdLoaded - context : " + context + ", renderer : " + adxAdRenderer);
                                if (context == null || adxAdRenderer == null) {
                                    ReportUtil.sendMetric(finalMediationData, "native", "nofill");
                                    try {
                                        // No NativeAd will own the network ad, so it is destroyed.
                                        baseNativeAd.destroy();
                                    } catch (Exception e) {
                                        ADXLogUtil.e(TAG, e);
                                    }
                                    mHandler.sendEmptyMessage(204);
                                    return;
                                }

                                // The NativeAd takes the network ad and is kept in mNativeAd so
                                // destroy can release it.
                                mNativeAd = new NativeAd(mAdUnitId, baseNativeAd, adxAdRenderer,
                                        finalMediationData, mNewsFeed);

                                ReportUtil.sendMetric(finalMediationData, "native", "fill");

                                mNativeNetworkListener.onNativeLoad(mNativeAd);

                                // Set after delivery. If this ran synchronously inside loadNative
                                // and something threw afterwards, the catch blocks then skip the
                                // nofill.
                                isAdLoaded[0] = true;
                            } else {
                                try {
                                    // The bidding kit's ad was delivered instead of this one.
                                    baseNativeAd.destroy();
                                } catch (Exception e) {
                                    ADXLogUtil.e(TAG, e);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onNativeAdFailed() {
                    if (mIsDestroyed) {
                        return;
                    }

                    // The slot is cleared and the handler message hands control to failedAdNetwork
                    // for the next entry.
                    ReportUtil.sendMetric(finalMediationData, "native", "nofill");
                    mNativeAdapter = null;

                    mHandler.sendEmptyMessage(204);
                }
            };

            // Stops an adapter from an earlier entry that is still loading, so only the newest
            // adapter keeps running.
            if (mNativeAdapter != null) {
                mNativeAdapter.stopLoading();
            }

            mNativeAdapter = new NativeCustomEventAdapter(finalCustomEventNativeListener);

            // The key is written into the shared extras map, so it replaces any AdUnitId the
            // caller set through setLocalExtras.
            mLocalExtras.put("AdUnitId", mAdUnitId);

            final Map<String, String> serverExtrasMap = convertJsonToMap(finalMediationData);
            // mCustomEventTimeout, set in onMediationLoaded, bounds this one network load.
            mNativeAdapter.loadNative(getContextOrDestroy(),
                    customEvent,
                    mLocalExtras,
                    serverExtrasMap,
                    mCustomEventTimeout,
                    finalMediationData);
        } catch (final Exception e) {
            ADXLogUtil.d(TAG, "Exception : " + customEvent + ", AD index : " + index);
            e.printStackTrace();

            // 네트워크 광고 호출 중 예외가 발생하여 이미 광고를 채운 경우 예외가 발생하더라도 노필 전송을 하지 않음
            if (!isAdLoaded[0]) {
                ReportUtil.sendMetric(finalMediationData, "native", "nofill");
                mHandler.sendEmptyMessage(204);
            }
        } catch (final Error e) {
            ADXLogUtil.d(TAG, "Error : " + customEvent + ", AD index : " + index);
            e.printStackTrace();

            // 네트워크 광고 호출 중 예외가 발생하여 이미 광고를 채운 경우 예외가 발생하더라도 노필 전송을 하지 않음
            if (!isAdLoaded[0]) {
                ReportUtil.sendMetric(finalMediationData, "native", "nofill");
                mHandler.sendEmptyMessage(204);
            }
        }
    }

    /**
     * Runs once per message 204. Example: with 3 entries, a failure at index 0 loads 1, a failure
     * at 1 loads 2, and a failure at 2 goes to the bidding kit.
     */
    private void failedAdNetwork() {
        if (mIsDestroyed) {
            return;
        }

        if (mAdIdx + 1 < mAdTotalSize) {
            loadAdNetwork(++mAdIdx);
        } else {
            // Fallback eCPM, used when reading the settings throws, for example when
            // mMediationSettings is null.
            double ecpm = 0.05;
            try {
                ecpm = mMediationSettings.getBiddingKitEcpm();
            } catch (Exception e) { }

            final double finalEcpm = ecpm;
            loadMaxBiddingKit(ecpm, new MaxBiddingKitListener() {
                @Override
                public void onAdLoadResult(boolean isAdLoaded) {
                    // A bidding-kit fill has already reached onNativeLoad inside
                    // loadMaxBiddingKit, so only a miss needs reporting here.
                    ADXLogUtil.d(TAG, "loadMaxBiddingKit:::type2:::" + finalEcpm + ":::" + isAdLoaded);

                    //type2-2 MaxBiddingKit fail 3)기존매체 모두 실패 MaxBiddingKit fail
                    if (isAdLoaded == false) {
                        mNativeNetworkListener.onNativeFail();
                    }
                }
            });
        }
    }

    /**
     * Flattens the top-level keys of the entry's JSON params into string values, converting
     * numbers and booleans through getString. For {"ecpm":1.5} the map holds "ecpm" mapped to
     * "1.5". Null data, empty params or unparsable JSON give an empty map.
     */
    public Map convertJsonToMap(MediationData mediationData){
        Map serverExtrasMap = new HashMap();

        if (mediationData == null
                || TextUtils.isEmpty(mediationData.getCustomEventParams())) {
            return serverExtrasMap;
        }

        try {
            JSONObject jsonObject = new JSONObject(mediationData.getCustomEventParams());

            Iterator keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                serverExtrasMap.put(key, jsonObject.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serverExtrasMap;
    }

    /**
     * Answers through maxBiddingKitListener: true only after its ad has gone to onNativeLoad, and
     * false when the kit is disabled, fails, finds no renderer or the setup throws. A destroyed
     * instance gets no answer.
     */
    private void loadMaxBiddingKit(double ecpm, MaxBiddingKitListener maxBiddingKitListener) {
        if (mIsDestroyed) {
            return;
        }

        // A kit disabled on the dashboard gives an immediate false. When mMediationSettings is
        // null this check is skipped, the first settings getter below throws, and the catch
        // answers false.
        if (mMediationSettings != null && mMediationSettings.isEnableBiddingKit() == false) {
            ADXLogUtil.d(TAG, "MAX bidding kit not enabled on dashboard.");

            if (maxBiddingKitListener != null) {
                maxBiddingKitListener.onAdLoadResult(false);
            }
            return;
        }

        String customEvent = "com.talralin.ads.adapter.AppLovinNativeAd";
        // A synthetic entry built from the settings, so the kit uses the same adapter, metric and
        // NativeAd paths as waterfall entries. The passed eCPM is stored on the entry and in its
        // params.
        MediationData mediationData = new MediationData();

        try {
            //Applovin bidding 요청 파라미터 세팅
            mediationData.setMediationId(mMediationSettings.getBiddingKitMediationId());
            mediationData.setEcpm(ecpm);

            mediationData.setRequestId(mMediationSettings.getBiddingKitRequestId());

            final JSONObject custom_event_params = new JSONObject();
            custom_event_params.put("adunit_id", mMediationSettings.getBiddingKitAdUnitId());
            custom_event_params.put("enableBiddingKit", mMediationSettings.isEnableBiddingKit());
            custom_event_params.put("ecpm", ecpm);
            mediationData.setCustomEventParams(custom_event_params.toString());
            mediationData.setMetricEndpointFormat(mMediationSettings.getBiddingKitMetricEndpointFormat());
            mediationData.setAdNetworkName("applovin");

            mediationData.setCustomEventName("com.talralin.ads.adapter.AppLovinNativeAd");

            ADXLogUtil.d(TAG, "[loadMaxBiddingKit] mediationData : " + mediationData);

            customEvent = mediationData.getCustomEventName();

            final NativeCustomEvent.CustomEventNativeListener finalCustomEventNativeListener = new NativeCustomEvent.CustomEventNativeListener() {
                @Override
                public void onNativeAdLoaded(BaseNativeAd baseNativeAd) {
                    ADXLogUtil.d(TAG, "onNativeAdLoaded : " + baseNativeAd);

                    if (mIsDestroyed) {
                        return;
                    }

                    try {
                        // Cleared first, so that destroy won't stop an adapter that has already
                        // finished.
                        mMaxBiddingKitNativeAdapter = null;

                        final Context context = getContextOrDestroy();
                        final AdxAdRenderer adxAdRenderer = mAdRendererRegistry
                                .getRendererForAd(baseNativeAd);

                        ADXLogUtil.d(TAG, "onNativeAdLoaded - context : " + context + ", renderer : " + adxAdRenderer);
                        if (context == null || adxAdRenderer == null) {
                            ReportUtil.sendMetric(mediationData, "native", "nofill");

                            try {
                                baseNativeAd.destroy();
                            } catch (Exception e) {
                                ADXLogUtil.e(TAG, e);
                            }
                            if (maxBiddingKitListener != null) {
                                maxBiddingKitListener.onAdLoadResult(false);
                            }
                            return;
                        }

                        //bidding kit광고 채우기 성공
                        mNativeAd = new NativeAd(mAdUnitId, baseNativeAd, adxAdRenderer,
                                mediationData, mNewsFeed);

                        ReportUtil.sendMetric(mediationData, "native", "fill");
                        // This replaces mNativeAd. When the kit is competing with a filled network
                        // ad, the network ad is then destroyed by the caller's listener instead of
                        // being wrapped.
                        mNativeNetworkListener.onNativeLoad(mNativeAd);

                        if (maxBiddingKitListener != null) {
                            maxBiddingKitListener.onAdLoadResult(true);
                        }
                    } catch (Exception e) {
                        ADXLogUtil.e(TAG, e);
                    }
                }

                @Override
                public void onNativeAdFailed() {
                    if (mIsDestroyed) {
                        return;
                    }

                    ReportUtil.sendMetric(mediationData, "native", "nofill");
                    mMaxBiddingKitNativeAdapter = null;

                    if (maxBiddingKitListener != null) {
                        maxBiddingKitListener.onAdLoadResult(false);
                    }
                }
            };

            if (mMaxBiddingKitNativeAdapter != null) {
                mMaxBiddingKitNativeAdapter.stopLoading();
            }

            mMaxBiddingKitNativeAdapter = new NativeCustomEventAdapter(finalCustomEventNativeListener);

            mLocalExtras.put("AdUnitId", mAdUnitId);

            final Map<String, String> serverExtrasMap = convertJsonToMap(mediationData);
            // The attempt metric is sent for every kit request, whether it follows a filled entry
            // or a fully failed waterfall.
            ReportUtil.sendMetric(mediationData, "native", "attempt");
            // The kit gets a fixed 5000 ms timeout, independent of mCustomEventTimeout.
            mMaxBiddingKitNativeAdapter.loadNative(getContextOrDestroy(),
                    mediationData.getCustomEventName(),
                    mLocalExtras,
                    serverExtrasMap,
                    5000L,
                    mediationData);
        } catch (final Exception e) {
            ADXLogUtil.d(TAG, customEvent + " - Exception : " + e.getMessage());
            e.printStackTrace();

            if (maxBiddingKitListener != null) {
                maxBiddingKitListener.onAdLoadResult(false);
            }
        } catch (final Error e) {
            ADXLogUtil.d(TAG, customEvent + " - Error : " + e.getMessage());
            e.printStackTrace();

            if (maxBiddingKitListener != null) {
                maxBiddingKitListener.onAdLoadResult(false);
            }
        }
    }
}
