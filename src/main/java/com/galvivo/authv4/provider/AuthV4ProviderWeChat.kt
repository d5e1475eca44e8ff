/*
 * Receives WeChat's answers through the OpenSDK event handler and keeps the latest authorization
 * code for the sign-in that waits on it. The entry activity must pass its creating intent and
 * every new intent here. Each call builds an API with the app id from the meta-data entry
 * "WECHAT@appId" and lets it decode the intent, which calls onResp.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat's answers, handed over by [WXEntryActivity]: an authorization answer keeps its code for
 * the sign-in that asked for it.
 */
object AuthV4ProviderWeChat : IWXAPIEventHandler {
    /** The authorization code of WeChat's last answer, null when it refused or was cancelled. */
    var authCode: String? = null
        /**
         * Only onResp writes it, and each answer overwrites the previous one.
         */
        private set

    private fun handle(activity: Activity?, intent: Intent?) {
        val appId = ConfigurationImpl.metaDataString("${AuthV4.ProviderType.WECHAT.name}@appId")
        WXAPIFactory.createWXAPI(activity, appId).handleIntent(intent, this)
    }

    fun onActivityCreated(activity: Activity) = handle(activity, activity.intent)

    /**
     * No activity is at hand for a new intent, so the API is created with a null context.
     */
    fun onActivityNewIntent(intent: Intent) = handle(null, intent)

    override fun onResp(resp: BaseResp) {
        LoggerImpl.d(AuthV4.TAG, "[Provider WeChat] onResp errCode=${resp.errCode}")
        // Only a successful SendAuth response keeps its code. Any other kind of answer or error
        // code sets it to null.
        authCode = if (resp is SendAuth.Resp && resp.errCode == BaseResp.ERR_OK) resp.code else null
    }
}
