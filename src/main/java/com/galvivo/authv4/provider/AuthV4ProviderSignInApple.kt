/*
 * Signs a user in with Apple through a web view hosted in a UI activity, then trades the returned
 * authorization code for a user id and token over the network. login returns success at once when
 * a non-blank token is held and isLogIn is set. Otherwise it checks that an authorization URL can
 * be built from the lazily fetched client id and opens the web view. The web view's listener
 * reports a cancel, an error or the token-exchange result to the caller on the main thread and
 * finishes the activity. Logout clears the shared token, user id and login flag, and profile and
 * friends always answer not supported.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.webviewflow.AuthV4SignInAppleView
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.net.URLEncoder

internal object AuthV4ProviderSignInApple : AuthV4ProviderAdapter(AuthV4.ProviderType.SIGNIN_APPLE) {
    private const val SIGN_IN_APPLE_URL = "https://appleid.apple.com/auth/authorize?"
    private const val KEY_serviceid = "@serviceid"

    // our defined url query value
    private const val SIGN_IN_APPLE_URL_DEFINED_REDIRECT_URI = "https://www.gamesdk.example"
    private const val SIGN_IN_APPLE_URL_DEFINED_NONCE = "xprodse8n21"
    private const val SIGN_IN_APPLE_URL_DEFINED_RESPONSE_TYPE = "code"
    private const val SIGN_IN_APPLE_URL_DEFINED_RESPONSE_MODE = "query"

    /**
     * Fetched on first access and then cached for the object's lifetime. If the client id is empty
     * at that moment, every later getAppleLoginUrl call returns an empty string and login fails
     * with INVALID_PARAM.
     */
    private val CLIENT_ID by lazy {
        fetchClientId()
    }

    override fun isProvisionalKey(): Boolean {
        return true
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] SignInApple Login")

        // Copied to a local so the null check smart-casts and isNotBlank reads the same value.
        val token = userToken
        if ((token != null) && isLogIn && token.isNotBlank()) {
            LoggerImpl.d("[Provider SignInApple] login userToken exist.")
            toMainThread(ResultAPI(), listener)
            return
        }

        // The URL is built here only to test that it is not empty; onCreate builds it again for
        // the web view.
        if (TextUtils.isEmpty(getAppleLoginUrl())) {
            LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Login, invalid url data.")
            toMainThread(ResultAPI(
                ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4HIVEInvalidParam,
                "[Provider SignInApple] Login, invalid url data."
            ), listener)
            return
        }

        val intent = Intent()
        HiveUiActivity.launch(
            HiveActivity.recentActivity, intent,
            object : OnActivityLifecycle() {
                // Assigned in onCreate, so onBackPressed and onDestroy need onCreate to have run
                // first.
                lateinit var authV4SignInAppleView: AuthV4SignInAppleView

                override fun onCreate(activity : Activity, savedInstanceState : Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    authV4SignInAppleView = AuthV4SignInAppleView(activity, getAppleLoginUrl(), object : AuthV4WebView.AuthV4WebViewListener {
                        override fun onWebViewFinish(authCode: String?) {
                            // A null or empty code counts as a user cancel: CANCELED with
                            // AuthV4AppleCancel and an empty message.
                            if (authCode.isNullOrEmpty()) {
                                LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] Login, fail to receive auth code")
                                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4AppleCancel, ""), listener)
                                activity.finish()
                                return
                            }

                            // The same redirect URI that went into the authorize URL is sent with
                            // the code. activity.finish() below is called right after this request
                            // starts, not inside the callback, so closing the screen does not wait
                            // for the exchange result.
                            getTokenWithAuthCode(idpType, authCode, SIGN_IN_APPLE_URL_DEFINED_REDIRECT_URI) { resultAPI ->
                                LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] Login, receive auth code")
                                toMainThread(resultAPI, listener)
                            }
                            activity.finish()
                        }

                        // Web view load failures are reported as NETWORK, with the error code,
                        // description and failing URL in the message, and close the screen.
                        override fun onReceivedError(errorCode : Int, description : String?, failingURL : String?) {
                            val errorMessage = "[Provider SignInApple] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingURL"
                            LoggerImpl.d(AuthV4.TAG, errorMessage)
                            toMainThread(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4AppleResponseError, errorMessage), listener)
                            activity.finish()
                        }

                    })
                    authV4SignInAppleView.show()
                }

                override fun onBackPressed() : Boolean {
                    // The view's answer is returned unchanged.
                    return authV4SignInAppleView.onBackPressed()
                }

                override fun onDestroy(activity : Activity) {
                    // The view is dismissed here only when isCalledFinish, from
                    // OnActivityLifecycle, is false.
                    if(!isCalledFinish) {
                        authV4SignInAppleView.dismiss()
                    }
                    super.onDestroy(activity)
                }
            }
        )
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // bRemoveProviderAlso is ignored, so this behaves exactly like the one-argument logout.
        logout(listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] Logout")
        // Clears the state that login's early return checks, so the next login opens the web view
        // again.
        userToken = null
        myProviderInfo.providerUserId = ""
        isLogIn = false
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider SignInApple] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    /**
     * A null listener, as passed by getProfile(), means the result is built but delivered to no
     * one.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetProfile - not supported provider.")
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(ResultAPI(
                ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType,
                "[Provider SignInApple] GetProfile - not supported provider."
            ))
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider SignInApple] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(
                ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[Provider SignInApple] GetFriends - not supported provider."
                ), null)
        }
    }

    // Builds the Apple authorization URL; empty when no client id is configured.
    private fun getAppleLoginUrl(): String {
        LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] getAppleLoginUrl")

        if (TextUtils.isEmpty(CLIENT_ID)) {
            LoggerImpl.i(AuthV4.TAG, "[Provider SignInApple] getAppleLoginUrl clientId is empty")
            return ""
        }

        // For a client id of abc this yields SIGN_IN_APPLE_URL followed by client_id=abc, nonce,
        // redirect_uri, response_mode=query and response_type=code, joined with "&". Only the
        // redirect URI is URL-encoded; the client id is appended as is.
        var builder = StringBuilder(SIGN_IN_APPLE_URL)
        builder.append("client_id").append("=").append(CLIENT_ID)
        builder.append("&")
        builder.append("nonce").append("=").append(SIGN_IN_APPLE_URL_DEFINED_NONCE)
        builder.append("&")
        builder.append("redirect_uri").append("=")
            .append(URLEncoder.encode(SIGN_IN_APPLE_URL_DEFINED_REDIRECT_URI, "UTF-8"))
        builder.append("&")
        builder.append("response_mode").append("=").append(SIGN_IN_APPLE_URL_DEFINED_RESPONSE_MODE)
        builder.append("&")
        builder.append("response_type").append("=").append(SIGN_IN_APPLE_URL_DEFINED_RESPONSE_TYPE)

        return builder.toString()
    }

    private fun getTokenWithAuthCode(idpType : AuthV4.ProviderType, authCode: String, redirectUri: String, callback: (ResultAPI) -> Unit) {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode")

        AuthV4Network.getAuthIdpToken(idpType, authCode, redirectUri) { resultAPI, userId, token ->
            val result: ResultAPI = if (resultAPI.isSuccess) {
                // Both userId and token must be non-empty. Only then are the provider user id,
                // token, auth code and login flag stored, before success is reported.
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
                    LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode, get userId and token")
                    myProviderInfo.providerUserId = userId
                    userToken = token
                    userCode = authCode
                    isLogIn = true
                    ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "")
                } else {
                    LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to get userId and token")
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "getAuthIdpToken invalid response data(empty - token, userId")
                }
            } else {
                // A failed network call is reported as RESPONSE_FAIL with the same code as empty
                // data, and the network layer's own result is not passed on.
                LoggerImpl.i(AuthV4.TAG, "[AuthV4ProviderSignInApple] getTokenWithAuthCode, fail to do getAuthIdpToken")
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "getAuthIdpToken invalid response data")
            }

            // Runs once per network response, with exactly one of the three results.
            callback(result)
        }
    }

}
