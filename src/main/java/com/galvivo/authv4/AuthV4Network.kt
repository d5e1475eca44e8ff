/*
 * Sends AuthV4's JSON requests and turns the server's {"code","msg","data"} envelope into a
 * ResultAPI plus the data object. Each post blocks on a new thread of its own and hands the answer
 * to the main thread, so callbacks may touch the UI. getAuthIdpToken is one such post.
 */
package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * AuthV4's requests to the SDK's server: JSON in, {"code", "msg", "data"} out. Each runs on its own
 * thread and answers on the main thread.
 */
object AuthV4Network {
    /**
     * Bound to the main looper, so every callback runs on the UI thread whichever thread called
     * post.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Posts [body] (with the common information) to [url]; answers the result and the "data" object. */
    fun post(url: String, body: JSONObject, callback: (ResultAPI, JSONObject) -> Unit) {
        thread {
            val response = Network.sync(Request.json(url, putCI(body)))
            // A body that isn't JSON becomes an empty object. Its missing "code" then counts as a
            // server failure below.
            val content = runCatching { JSONObject(response.contentString) }.getOrElse { JSONObject() }
            val result = when {
                // A transport failure with no HTTP status (a negative code) is a network error. An
                // HTTP error that does carry a status falls through and is judged by its body.
                !response.result.isSuccess && response.httpStatusCode < 0 ->
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthServerResponseNotSuccessful, response.result.message)
                // Any code other than 0 fails, including a missing one, which reads as -1. For
                // example, a 500 with an empty body yields RESPONSE_FAIL with the message "HTTP
                // 500".
                content.optInt("code", -1) != 0 ->
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError,
                        content.optString("msg", "HTTP ${response.httpStatusCode}"))
                else -> ResultAPI()
            }
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Network] $url -> $result")
            // data is never null. An absent or non-object "data" gives an empty object, even on
            // failure.
            val data = content.optJSONObject("data") ?: JSONObject()
            main.post { callback(result, data) }
        }
    }

    /** Exchanges a provider's authorization code for the provider's user id and token. */
    fun getAuthIdpToken(idpType: AuthV4.ProviderType, authCode: String, redirectUri: String,
                        callback: (ResultAPI, String, String) -> Unit) {
        val body = JSONObject().put("provider", idpType.name).put("code", authCode).put("redirect_uri", redirectUri)
        // On failure, optString gives empty strings for the user id and the token.
        post(UrlManager.AuthV4.idpToken, body) { result, data ->
            callback(result, data.optString("user_id"), data.optString("token"))
        }
    }
}
