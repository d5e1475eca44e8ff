/* Stand-in for Google Mobile Ads (an ad service, not served by Maven Central): the request and callback types the ad channel uses. */
package com.google.android.gms.ads

import android.os.Bundle
import com.google.android.gms.ads.rewarded.RewardItem

/**
 * Lacks the real AdError's domain and cause.
 */
open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapter: Class<*>): Bundle? = extras[adapter]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }
        fun build() = AdRequest(extras)
    }
}

abstract class FullScreenContentCallback {
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdImpression() {}
}

fun interface OnUserEarnedRewardListener { fun onUserEarnedReward(rewardItem: RewardItem) }
