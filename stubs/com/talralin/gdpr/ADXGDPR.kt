/* Stand-in for the ADX SDK's GDPR types (ADX, an ad service, is not rebuilt): the player's consent states. */
package com.talralin.gdpr

object ADXGDPR {
    enum class ADXConsentState { ADXConsentStateUnknown, ADXConsentStateNotRequired, ADXConsentStateDenied, ADXConsentStateConfirm }
}
