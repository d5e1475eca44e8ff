/*
 * Stand-in for Google Mobile Ads' rewarded ads (an ad service): an ad loads at once for any ad unit
 * id; shown, it shows, makes its impression, rewards and is dismissed.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

class RewardedAd private constructor(val adUnitId: String, val request: AdRequest) {
    private var callback: FullScreenContentCallback? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback) {
        this.callback = callback
    }

    /**
     * The activity is ignored, and all four events fire in one main-thread post with a fixed
     * reward of 1 "reward", where a real ad takes its reward from the ad unit.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        main.post {
            callback?.onAdShowedFullScreenContent()
            callback?.onAdImpression()
            listener.onUserEarnedReward(RewardItem(1, "reward"))
            callback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        /** The last ad loaded, with its request; a test reads what was asked of Google. */
        @JvmStatic
        var lastLoaded: RewardedAd? = null
            private set

        @JvmStatic
        fun load(activity: Activity, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            main.post {
                if (adUnitId.isEmpty()) return@post callback.onAdFailedToLoad(LoadAdError(1, "no ad unit"))
                val ad = RewardedAd(adUnitId, request)
                lastLoaded = ad
                callback.onAdLoaded(ad)
            }
        }
    }
}
