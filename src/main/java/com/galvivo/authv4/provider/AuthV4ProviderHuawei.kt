/*
 * Signs a user in through the Huawei account kit and keeps the provider's token, user id and login
 * flag in step with the outcome. Login first tries silent sign-in. When that fails with an
 * ApiException, it starts the interactive sign-in activity under a random request code, and
 * onResult later parses the returned intent. Both paths report through the listener saved by
 * login, which is cleared after one report. The account service is created lazily on first use and
 * then cached. The account stored on success is what getProfile later reads the display name and
 * avatar from.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.huawei.hms.common.ApiException
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import com.huawei.hms.support.account.result.AuthAccount
import com.huawei.hms.support.account.service.AccountAuthService
import java.security.SecureRandom

object AuthV4ProviderHuawei : AuthV4ProviderAdapter(AuthV4.ProviderType.HUAWEI)
{
    /**
     * This is the pending login listener, held from login until processLoginSuccess or the failure
     * branch of onResult reports once and sets it back to null; a second login before then
     * replaces it.
     */
    private var providerLoginListener: ProviderLoginListener? = null
    /**
     * Set only by processLoginSuccess; until then getProfile yields empty name and image strings.
     */
    private var huaweiAccount: AuthAccount? = null

    /**
     * The code is computed once on first access from SecureRandom in the range 0 until 65500 and
     * then stays fixed for the object's lifetime, so onResult can recognise the sign-in activity's
     * result.
     */
    private val REQUEST_CODE: Int by lazy {
        var result = SecureRandom().nextInt(65500)
        if (result < 0) {
            result = -result
        }
        result
    }

    private var mAuthService: AccountAuthService? = null

    /**
     * The service is built only while mAuthService is null; if getService throws, the field stays
     * null, so the next call tries again.
     */
    private fun isHuaweiInitialized() : Boolean
    {
        if(null == mAuthService)
        {
            return try
            {
                // The service is created with the params read at this moment, so a later change to
                // idpGetEmailState does not affect an already cached service.
                mAuthService = AccountAuthManager.getService(HiveActivity.recentActivity, idParams)
                true
            }
            catch(e: Exception)
            {
                LoggerImpl.e(AuthV4.TAG, "[Provider Huawei] isHuaweiInitialized exception : $e")
                false
            }
        }
        return true
    }

    private val idParams: AccountAuthParams
        get()
        {
            // Each access builds new params asking for id, access token, profile and carrier id,
            // adding email only when idpGetEmailState is set.
            val authParamsHelper = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setId()
                .setAccessToken()
                .setProfile()
                .setCarrierId()

            if(idpGetEmailState)
            {
                authParamsHelper.setEmail()
            }

            return authParamsHelper.createParams()
        }

    override fun isProvisionalKey(): Boolean
    {
        // always true
        return true
    }

    override fun login(listener: ProviderLoginListener)
    {
        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] login")

        if(!isProvisionalKey())
        {
            val apiResult = ResultAPI(ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4ProviderMissingKey,
                "Provisional key does not exist")
            toMainThread(apiResult, listener)
            return
        }

        if(!isHuaweiInitialized())
        {
            val apiResult = ResultAPI(ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4HuaweiNotInitialized, "Need initialize")
            toMainThread(apiResult, listener)
            return
        }

        // The listener is saved only after both checks pass, so early failures go straight to the
        // caller and never touch a pending listener.
        providerLoginListener = listener

        mAuthService?.silentSignIn()
            ?.addOnSuccessListener { authAccount ->
                LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] silentSignInByHwId : isSuccess")

                processLoginSuccess(authAccount)
            }
            ?.addOnFailureListener{ e ->
                if (e is ApiException)
                {
                    LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] silentSignInByHwId : fail ${e.statusCode}")

                    // silent sign-in failed, fall back to the interactive sign-in screen
                    val intent : Intent = mAuthService!!.signInIntent
                    intent.putExtra("intent.extra.isfullscreen", true)
                    // The outcome of this activity comes back through onResult, matched by
                    // REQUEST_CODE.
                    HiveActivity.recentActivity.startActivityForResult(intent, REQUEST_CODE)
                }
            }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)
    {
        // The flag is not used; both overloads behave the same.
        logout(logoutListener)
    }

    override fun logout(listener: ProviderLogoutListener)
    {
        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] logout")

        if(!isProvisionalKey())
        {
            val apiResult = ResultAPI(ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4ProviderMissingKey,
                "Provisional key does not exist")
            mainThreadHandler.post {
                listener.onProviderLogoutListener(apiResult)
            }
            return
        }

        if(!isHuaweiInitialized())
        {
            mainThreadHandler.post {
                listener.onProviderLogoutListener(ResultAPI(ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4HuaweiNotInitialized, "Need initialize"))
            }
            return
        }

        // Local state is cleared and success is reported without waiting for the signOut task,
        // whose outcome is only logged.
        Thread {
            mAuthService?.signOut()
                ?.addOnSuccessListener {
                    LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] logout success")
                }
                ?.addOnFailureListener{
                    LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] logout fail")
                }
            userToken = ""
            myProviderInfo.providerUserId = ""
            isLogIn = false

            toMainThread(ResultAPI(), listener)
        }.start()
    }

    /**
     * 프로필(userProfile 등) 정보를 갱신한다.
     */
    override fun getProfile()
    {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?)
    {
        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] getProfile")

        if(!isHuaweiInitialized())
        {
            // Unlike the other methods, this failure calls the listener directly on the current
            // thread instead of posting it.
            val apiResult = ResultAPI(ResultAPI.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4HuaweiNotInitialized, "")
            listener?.onProviderGetProfileListener(apiResult)
            return
        }

        // These values reflect the account saved at the last successful sign-in, not a fresh
        // fetch.
        userName = huaweiAccount?.displayName ?: ""
        userProfileImage = huaweiAccount?.avatarUriString ?: ""

        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] getProfile userName : $userName, userProfileImage : $userProfileImage")

        // The adapter's getProfile receives the listener after the name and image fields are
        // filled.
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener)
    {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Huawei is not supported provider.")

        // not-supported
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                    "[getFriends] Huawei is not supported provider."),null)
        }
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?)
    {
        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] Login : onResult requestCode= $requestCode, responseCode= $responseCode, intent=$intent")

        // Results with any other request code skip the parsing and only reach super.onResult.
        if (requestCode == REQUEST_CODE) {
            val authAccountTask = AccountAuthManager.parseAuthResultFromIntent(intent)
            if (authAccountTask.isSuccessful) {
                processLoginSuccess(authAccountTask.result)

                LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] Login : onResult isSuccess")
            }
            else {
                LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] Login : onResult sign in falied : ${(authAccountTask.exception as ApiException).statusCode}")

                // map Huawei account status codes to ResultAPI codes
                val result =
                when (val statusCode = (authAccountTask.exception as ApiException).statusCode)
                {
                    2012 ->
                    {
                        ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4HuaweiLoginCancel, "")
                    }
                    2013 ->
                    {
                        ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4HuaweiInProgress, "")
                    }
                    2003 ->
                    {
                        ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4HuaweiInvalidParam, "")
                    }
                    2005 ->
                    {
                        ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4HuaweiNetworkError, "")
                    }
                    else -> {
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4HuaweiResponseError, "($statusCode)")
                    }
                }

                toMainThread(result, providerLoginListener)
                // The listener is cleared so a later result cannot be delivered to a finished
                // login.
                providerLoginListener = null
            }
        }

        // The adapter's onResult runs for every request code, including this provider's own.
        super.onResult(requestCode, responseCode, intent)
    }
    
    private fun processLoginSuccess(authAccount: AuthAccount)
    {
        // The account is stored first so getProfile can read it; the access token becomes
        // userToken and the unionId becomes the provider user id.
        huaweiAccount = authAccount
        userToken = authAccount.accessToken
        myProviderInfo.providerUserId = authAccount.unionId
        isLogIn = true

        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] processLoginSuccess : unionid :${authAccount.unionId}")
        LoggerImpl.d(AuthV4.TAG, "[Provider Huawei] processLoginSuccess : accessToken received")

        // A plain ResultAPI reports success to whichever listener is pending, and the field is
        // then cleared.
        toMainThread(ResultAPI(), providerLoginListener)
        providerLoginListener = null
    }

    override fun getAuthSDKVersion(): String
    {
        return try
        {
            val info : ApplicationInfo = HiveActivity.recentActivity.packageManager
                .getApplicationInfo(HiveActivity.recentActivity.packageName, PackageManager.GET_META_DATA)
            // The value stored under the hwid service-name meta-data key is reported as the
            // version when present and non-empty.
            val hmsCoreVer : String? = info.metaData.getString("com.huawei.hms.client.service.name:hwid")

            if(hmsCoreVer.isNullOrEmpty()) {
                // With no meta-data value, the result only says whether the account kit class can
                // be loaded.
                Class.forName("com.huawei.hms.support.account.AccountAuthManager")
                "imported"
            }
            else
                hmsCoreVer
        }
        catch(e: Throwable)
        {
            // Any throwable from the lookup above, such as a missing package or null metaData,
            // falls back to the same class-presence check, giving "imported" or "not imported".
            try {
                Class.forName("com.huawei.hms.support.account.AccountAuthManager")
                "imported"
            }
            catch(e: Throwable) {
                "not imported"
            }
        }
    }
}
