/* Stand-in for the ADX SDK's common types: banner sizes, the paid-event listener and the consent store. */
package com.talralin.ads.common

import android.content.Context
import com.talralin.gdpr.ADXGDPR

object AdConstants {
    enum class BANNER_AD_SIZE(val width: Int, val height: Int) { AD_SIZE_320x50(320, 50), AD_SIZE_320x100(320, 100), AD_SIZE_300x250(300, 250), AD_SIZE_728x90(728, 90) }
}

fun interface OnPaidEventListener {
    /** What the shown ad earned, as eCPM. */
    fun onPaidEvent(ecpm: Double)
}

/** The player's consent, kept on the device. */
object ADXGdprManager {
    private const val PREFS = "adx_gdpr"

    @JvmStatic
    fun getPrivacyURL() = "https://adx.example/privacy"

    @JvmStatic
    fun getResultGDPR(context: Context): Int = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getInt("consent", ADXGDPR.ADXConsentState.ADXConsentStateUnknown.ordinal)

    @JvmStatic
    fun saveResultGDPR(context: Context, state: ADXGDPR.ADXConsentState) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("consent", state.ordinal).apply()
}
