/*
 * Stand-in for the ADX ad SDK (an ad service, not rebuilt): the members the UniSDK ad channel calls.
 * Once ADXSdk is initialized, ads load at once; shown, they make their impression, earn (the paid
 * event), reward where they are rewarded ads, and close. Before initialization a load fails with
 * error 2. Listeners answer on the main thread.
 */
package com.talralin.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.talralin.ads.common.ADXGdprManager
import com.talralin.ads.common.AdConstants
import com.talralin.ads.common.OnPaidEventListener
import com.talralin.gdpr.ADXGDPR

private val main = Handler(Looper.getMainLooper())

class ADXConfiguration private constructor(val appId: String, val gdprType: GdprType?, val testDeviceIds: List<String>) {
    enum class GdprType { DIRECT_UNKNOWN, DIRECT_NOT_REQUIRED, DIRECT_DENIED, DIRECT_CONFIRM, POPUP_LOCATION, POPUP_DEBUG }

    class Builder {
        private var appId = ""
        private var gdprType: GdprType? = null
        private var testDeviceIds = listOf<String>()

        fun setAppId(appId: String) = apply { this.appId = appId }
        fun setGdprType(gdprType: GdprType?) = apply { this.gdprType = gdprType }
        fun setTestDeviceIds(ids: List<String>) = apply { testDeviceIds = ids }
        fun build() = ADXConfiguration(appId, gdprType, testDeviceIds)
    }
}

class ADXSdk private constructor() {
    fun interface OnInitializedListener { fun onCompleted(isSuccessful: Boolean, consentState: ADXGDPR.ADXConsentState) }

    var isInitialized = false
        private set

    /** A direct GDPR type sets the consent; a popup type keeps the player's stored answer. No app id fails. */
    fun initialize(context: Context, configuration: ADXConfiguration, listener: OnInitializedListener) {
        val direct = when (configuration.gdprType) {
            ADXConfiguration.GdprType.DIRECT_NOT_REQUIRED -> ADXGDPR.ADXConsentState.ADXConsentStateNotRequired
            ADXConfiguration.GdprType.DIRECT_DENIED -> ADXGDPR.ADXConsentState.ADXConsentStateDenied
            ADXConfiguration.GdprType.DIRECT_CONFIRM -> ADXGDPR.ADXConsentState.ADXConsentStateConfirm
            ADXConfiguration.GdprType.POPUP_LOCATION, ADXConfiguration.GdprType.POPUP_DEBUG -> null
            else -> ADXGDPR.ADXConsentState.ADXConsentStateUnknown
        }
        direct?.let { ADXGdprManager.saveResultGDPR(context, it) }
        isInitialized = configuration.appId.isNotEmpty()
        val state = ADXGDPR.ADXConsentState.values()[ADXGdprManager.getResultGDPR(context)]
        main.post { listener.onCompleted(isInitialized, state) }
    }

    companion object {
        private val instance = ADXSdk()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** The common life of an ADX ad: load, show once, destroy. */
abstract class AdxAd(val adUnitId: String) {
    var isLoaded = false
        private set
    private var destroyed = false
    private var paid: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener) {
        paid = listener
    }

    protected abstract fun loaded()

    protected abstract fun failed(errorCode: Int)

    fun loadAd() {
        main.post {
            if (destroyed) return@post
            isLoaded = ADXSdk.getInstance().isInitialized
            if (isLoaded) loaded() else failed(2)
        }
    }

    /** Shows the loaded ad once: [shown] runs the ad's own events; it earns its eCPM. */
    protected fun showOnce(shown: () -> Unit, notLoaded: () -> Unit) {
        if (!isLoaded || destroyed) return notLoaded()
        isLoaded = false
        main.post {
            shown()
            paid?.onPaidEvent(1.5)
        }
    }

    open fun destroy() {
        destroyed = true
        isLoaded = false
    }
}

class RewardedAd(activity: Activity, adUnitId: String) : AdxAd(adUnitId) {
    interface RewardedAdListener {
        fun onAdLoaded()
        fun onAdError(errorCode: Int)
        fun onAdClicked()
        fun onAdImpression()
        fun onAdClosed()
        fun onAdRewarded()
        fun onAdFailedToShow()
    }

    private var listener: RewardedAdListener? = null
    /** The user id and custom data the ad's server-side verification (SSV) reports the reward with. */
    var userIdForSSV = ""
        private set
    var customDataForSSV = ""
        private set

    fun setRewardedAdListener(listener: RewardedAdListener) {
        this.listener = listener
    }

    fun setUserIdForSSV(userId: String) {
        userIdForSSV = userId
    }

    fun setCustomDataForSSV(customData: String) {
        customDataForSSV = customData
    }

    override fun loaded() = listener?.onAdLoaded() ?: Unit

    override fun failed(errorCode: Int) = listener?.onAdError(errorCode) ?: Unit

    fun show() = showOnce({
        listener?.onAdImpression()
        listener?.onAdRewarded()
        listener?.onAdClosed()
    }, { listener?.onAdFailedToShow() })
}

class InterstitialAd(activity: Activity, adUnitId: String) : AdxAd(adUnitId) {
    interface InterstitialListener {
        fun onAdLoaded()
        fun onAdError(errorCode: Int)
        fun onAdClicked()
        fun onAdImpression()
        fun onAdClosed()
        fun onAdFailedToShow()
    }

    private var listener: InterstitialListener? = null

    fun setInterstitialListener(listener: InterstitialListener) {
        this.listener = listener
    }

    override fun loaded() = listener?.onAdLoaded() ?: Unit

    override fun failed(errorCode: Int) = listener?.onAdError(errorCode) ?: Unit

    fun show() = showOnce({
        listener?.onAdImpression()
        listener?.onAdClosed()
    }, { listener?.onAdFailedToShow() })
}

/** A banner: a view of its size, which the game places; it shows once loaded. */
class BannerAd(activity: Activity, val adUnitId: String, val adSize: AdConstants.BANNER_AD_SIZE?) : View(activity) {
    interface BannerListener {
        fun onAdLoaded()
        fun onAdError(errorCode: Int)
        fun onAdClicked()
    }

    private var listener: BannerListener? = null

    init {
        setOnClickListener { listener?.onAdClicked() }
    }

    fun setBannerListener(listener: BannerListener) {
        this.listener = listener
    }

    fun loadAd() {
        main.post { if (ADXSdk.getInstance().isInitialized && adSize != null) listener?.onAdLoaded() else listener?.onAdError(2) }
    }

    fun destroy() {
        listener = null
    }
}
