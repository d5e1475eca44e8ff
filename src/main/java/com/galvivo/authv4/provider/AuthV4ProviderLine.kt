/*
 * Signs users in and out through the LINE SDK and keeps the resulting LINE profile and access
 * token in this single shared object. Login first reuses cached state, then fails fast if no
 * channel id is configured, then on a worker thread verifies any stored LINE token and fetches the
 * profile. If that does not succeed, it launches the LINE login screen, and onResult finishes the
 * flow. onResult reports to the listener saved by login, so login must run first; logout clears
 * the cached profile, token and user id.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import java.security.SecureRandom
import java.util.Arrays
import kotlin.concurrent.thread

internal object AuthV4ProviderLine : AuthV4ProviderAdapter(AuthV4.ProviderType.LINE) {
    private const val KEY_channelId = "@channelId"
    private var lineProfile: LineProfile? = null
    private var loginListener : ProviderLoginListener? = null

    /**
     * Read lazily from metadata on first use; a blank value makes isProvisionalKey false, which
     * blocks login.
     */
    internal val CHANNEL_ID by lazy { readMetaDataString( KEY_channelId ) }
    private val lineApiClient : LineApiClient by lazy(lineApiClientInit)
    /**
     * Picked once per process, below 65500, so onResult can recognise the reply to the login
     * screen started by login.
     */
    private val REQUEST_CODE : Int by lazy { val check = SecureRandom().nextInt(65500); if (check < 0) -check else check }

    override fun login( listener : ProviderLoginListener ) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - channel_id : $CHANNEL_ID" )
        loginListener = listener

        // Both a logged-in flag and a cached profile are needed to answer at once without any
        // network call.
        if( isLogIn() && (lineProfile != null) ) {
            toMainThread( ResultAPI(), listener )
            loginListener = null
        } else {
            // Without a channel id the SDK cannot be used, so login fails before touching the
            // network.
            if( !isProvisionalKey() ) {
                toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
                loginListener = null
            } else {
                // verifyToken and profile are blocking network calls, so they run on a worker
                // thread and results are posted back with toMainThread.
                thread{
                    try {
                        // If the stored token still verifies and the profile loads, login
                        // completes silently without showing any LINE screen.
                        val response = lineApiClient.verifyToken()
                        if (response.responseCode == LineApiResponseCode.SUCCESS) {
                            lineApiClient.profile.let {
                                if (it.responseCode == LineApiResponseCode.SUCCESS) {
                                    setUserToken(response.responseData.accessToken.tokenString)
                                    myProviderInfo.providerUserId = it.responseData.userId
                                    myProviderInfo.providerAppId = CHANNEL_ID
                                    lineProfile = it.responseData
                                    LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")
                                    setLogIn( true )
                                    toMainThread(ResultAPI(), listener)
                                    loginListener = null
                                    // Returning here skips launching the interactive login below.
                                    return@thread
                                }
                            }
                        }
                        // Reached when verification or the profile fetch fails. It opens the LINE
                        // login screen asking only for the PROFILE scope, and its outcome comes
                        // back through onResult.
                        LineLoginApi.getLoginIntent(
                                HiveActivity.recentActivity,
                                CHANNEL_ID,
                                LineAuthenticationParams.Builder()
                                        .botPrompt(LineAuthenticationParams.BotPrompt.aggressive)
                                        .scopes(Arrays.asList(Scope.PROFILE)).build()
                        ).let {
                            HiveActivity.recentActivity.startActivityForResult( it, REQUEST_CODE )
                        }
                    } catch (e: Exception) {
                        // Any exception in the worker, including from the silent check or the
                        // launch, ends login with RESPONSE_FAIL carrying the exception text.
                        val err = "[Provider Line] login failed - $e"
                        LoggerImpl.w( AuthV4.TAG, err )
                        toMainThread( ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineInvalidParam, err), listener)
                        loginListener = null
                    }
                }
            }
        }
    }

    /**
     * Maps the LINE result code to a ResultAPI: SUCCESS, CANCEL and NETWORK_ERROR get their own
     * codes; every other code becomes RESPONSE_FAIL.
     */
    override fun onResult( requestCode: Int, responseCode: Int, intent: Intent? ) {
        if( requestCode == REQUEST_CODE ) {
            LineLoginApi.getLoginResultFromIntent( intent ).let {
                LoggerImpl.i( AuthV4.TAG, "[Provider Line] Login - ResponseCode : ${ it.responseCode }" )
                toMainThread( when( it.responseCode ) {
                    LineApiResponseCode.SUCCESS -> {
                        // The token is stored and the login flag set even when the result carries
                        // no profile. In that case the user id and cached profile are left
                        // unchanged.
                        setUserToken( it.lineCredential?.accessToken?.tokenString )
                        it.lineProfile?.let { profile ->
                            myProviderInfo.providerUserId = profile.userId
                            myProviderInfo.providerAppId = CHANNEL_ID
                            lineProfile = profile
                            LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")
                        }
                        setLogIn( true )
                        ResultAPI()
                    }
                    LineApiResponseCode.CANCEL -> ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4LineCancel, "LINE Login Canceled by user.")
                    LineApiResponseCode.NETWORK_ERROR -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4LineNetworkError, "LINE login failed because the SDK could not connect to the LINE Platform.")
                    else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineResponseError, "LINE Login canceled due to other error. - ${ it.responseCode }")
                }, loginListener )
            }
        } else {
            // Request codes not owned by this provider are handed to the base adapter.
            super.onResult(requestCode, responseCode, intent)
        }
    }

    override fun logout( listener : ProviderLogoutListener ) {
        LoggerImpl.i( AuthV4.TAG, "[Provider Line] Line logout." )
        // Errors from the LINE logout call are swallowed, so local state is always cleared and
        // success is always reported.
        thread {
            try {
                lineApiClient.logout()
            } catch ( e : Exception ) {
            }
            setUserToken( null )
            myProviderInfo.providerUserId = ""
            lineProfile = null
            setLogIn( false )
            toMainThread( ResultAPI(), listener )
        }
    }

    /**
     * The removal flag is ignored; both logout forms behave the same.
     */
    override fun logout( logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean ) {
        logout( logoutListener )
    }

    override fun getProfile() {
        getProfile( null )
    }

    /**
     * Copies the cached display name and picture URL to the base adapter. With no cached profile
     * the name is empty and the image is null.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        setUserName(lineProfile?.displayName ?: "")
        setUserProfileImage( lineProfile?.pictureUrl?.toString() )
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w( AuthV4.TAG, "[Provider Line] getFriends() - not supported.")
        // Always answers on the main thread with NOT_SUPPORTED and no friend list.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                    ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Provider Line] getFriends() - not supported."),
                    null
            )
        }
    }

    override fun isProvisionalKey(): Boolean {
        return CHANNEL_ID.isNotBlank()
    }

    /**
     * Reports a fixed SDK version string.
     */
    override fun getAuthSDKVersion() : String = try {
        "5.7.0"
    } catch ( e : Throwable ) {
        try {
            Class.forName("com.linecorp.linesdk.auth.LineLoginApi")
            "imported"
        } catch ( e : Throwable ) {
            "not imported"
        }
    }
}
