/*
 * Fills the Twitter provider slot with answers that refuse every operation. login, logout, profile
 * and friends each log a warning and report NOT_SUPPORTED with AuthV4NotSupportedProviderType on
 * the main thread; the exception is the two-argument logout, which does nothing. login and the
 * one-argument logout go through toMainThread, while profile and friends post to mainThreadHandler
 * directly to fit their listener signatures. No login state, token or user id is ever set here.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

// Twitter
@Suppress("unused", "UNUSED_PARAMETER")
internal object AuthV4ProviderTwitter : AuthV4ProviderAdapter(AuthV4.ProviderType.TWITTER) {
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.w(AuthV4.TAG, "[Login] Twitter is not supported provider.")
        toMainThread(ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            ResultAPI.Code.AuthV4NotSupportedProviderType,
            "[Login] Twitter is not supported provider."
        ), listener)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // Does nothing; the listener is never called.
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Twitter is not supported provider.")
        toMainThread(ResultAPI(
            ResultAPI.NOT_SUPPORTED,
            ResultAPI.Code.AuthV4NotSupportedProviderType,
            "[Logout] Twitter is not supported provider."
        ), listener)
    }

    override fun getProfile() {
        // Passes null, so the not-supported result is built but reaches no listener.
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Twitter is not supported provider.")
        mainThreadHandler.post {
            // The safe call skips delivery when the listener is null.
            listener?.onProviderGetProfileListener(ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[getProfile] Twitter is not supported provider."
            ))
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Twitter is not supported provider.")
        mainThreadHandler.post {
            // The friends list argument is always null alongside the not-supported result.
            listener.onProviderFriendsListener(ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[getFriends] Twitter is not supported provider."), null)
        }
    }

    override fun isProvisionalKey(): Boolean {
        return true
    }
}
