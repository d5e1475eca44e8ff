/*
 * Apple sign-in is not available through this provider. The login, one-argument logout, getProfile
 * and getFriends methods log a warning and answer with a NOT_SUPPORTED result carrying
 * AuthV4NotSupportedProviderType. That answer comes through toMainThread or a post to
 * mainThreadHandler, so the listener is called after the method has returned. The two-argument
 * logout has an empty body.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

object AuthV4ProviderApple : AuthV4ProviderAdapter(AuthV4.ProviderType.APPLE)
{
    override fun login(listener: ProviderLoginListener)
    {
        LoggerImpl.w(AuthV4.TAG, "[Login] Apple is not supported provider.")

        toMainThread(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Login] Apple is not supported provider."), listener)
    }

    override fun logout(listener: ProviderLogoutListener)
    {
        LoggerImpl.w(AuthV4.TAG, "[Logout] Apple is not supported provider.")

        toMainThread(
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Logout] Apple is not supported provider."), listener)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)
    {
    }

    override fun getProfile()
    {
        // Passing a null listener means only the warning is logged, and the posted block does
        // nothing because of the safe call on the listener.
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?)
    {
        LoggerImpl.w(AuthV4.TAG, "[getProfile] Apple is not supported provider.")

        // The callback is posted even though no work is done, so callers see the same asynchronous
        // delivery as for a supported provider.
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getProfile] Apple is not supported provider."))
        }
    }

    // not-supported
    override fun getFriends(listener: ProviderFriendsListener)
    {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Apple is not supported provider.")

        mainThreadHandler.post {
            // The friends argument is null because there is no list to report alongside the
            // failure.
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getFriends] Apple is not supported provider."), null)
        }
    }

    override fun isProvisionalKey(): Boolean
    {
        return true
    }
}
