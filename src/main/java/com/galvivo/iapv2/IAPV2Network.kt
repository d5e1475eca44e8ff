/*
 * Every request goes through send. send adds the common information, the session key and, unless
 * the caller set one, the current account's vid; it then runs the request synchronously and maps
 * the answer to a ResultAPI. post runs send on a new thread and posts the callback to the main
 * looper, and market, shop, purchaseCheck and purchase all build on post. purchaseSync calls send
 * directly, so it blocks its caller for the whole request. purchase and purchaseSync share
 * purchaseAnswer to read the answer's data.
 */
package com.galvivo.iapv2

import android.os.Handler
import android.os.Looper
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.provision.ProvisionResponse
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * IAP v2's requests to the SDK's server: a JSON body (with the common information and the signed-in
 * account) sent by POST, answered {"code", "msg", "data"}. The asynchronous calls answer on the main
 * thread; purchaseSync answers on the calling thread before it returns.
 */
object IAPV2Network {
    private val main = Handler(Looper.getMainLooper())

    /** One request to the server and, once sent, its answer. */
    class Task(val url: String, val body: JSONObject) {
        // Set in send before the Task leaves it, so every callback can read it.
        lateinit var response: TaskResponse
    }

    class TaskResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /** The answer's "data" object. */
        val result: JSONObject = contentJSONObject.optJSONObject("data") ?: JSONObject()

        override fun toString() = "TaskResponse($resultCode, $resultMsg, $result)"
    }

    private fun send(url: String, body: JSONObject): Pair<ResultAPI, Task> {
        val account = HiveLifecycle.getAccount()
        putCI(body).put(HiveKeys.KEY_vid_sessionkey, account.accessToken)
        // A vid already in the body is kept, so a caller can name the account itself.
        if (!body.has(HiveKeys.KEY_vid.key)) body.put(HiveKeys.KEY_vid, account.vid)
        val task = Task(url, body)
        val coreResponse = Network.sync(Request.json(url, body))
        task.response = TaskResponse(coreResponse)
        // Success is checked first. A negative HTTP status code becomes NETWORK, with the core
        // result's message; any other failure becomes RESPONSE_FAIL, with the answer's msg.
        val result = when {
            task.response.isSuccess -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success")
            coreResponse.httpStatusCode < 0 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, coreResponse.result.message)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNetworkError, task.response.resultMsg)
        }
        LoggerImpl.d("[HiveIAP] IAPV2Network $url -> $result")
        return result to task
    }

    /** Sends on a thread of its own; [callback] runs on the main thread. */
    fun post(url: String, body: JSONObject, callback: (ResultAPI, Task) -> Unit) {
        thread {
            val (result, task) = send(url, body)
            // Whatever the result, the callback runs on the main thread.
            main.post { callback(result, task) }
        }
    }

    /** The app's markets, and the page where the player chooses one. */
    fun market(callback: (ResultAPI, Task, List<IAPV2Impl.IAPV2Market>?, String?) -> Unit) {
        // markets is null when the answer has no market_list and may be empty; an empty or missing
        // market_select_url gives null.
        post(UrlManager.IAPV2.market, JSONObject()) { result, task ->
            val list = task.response.result.optJSONArray("market_list")
            // an entry the SDK cannot read (e.g. a market id with no IAPType) is left out, not the whole list
            val markets = list?.let { (0 until it.length()).mapNotNull { i -> runCatching { IAPV2Impl.IAPV2Market(it.getJSONObject(i).toString()) }
                .onFailure { e -> LoggerImpl.w("[HiveIAP] IAPV2Network market list: $e") }.getOrNull() } }
            callback(result, task, markets, task.response.result.optString("market_select_url").ifEmpty { null })
        }
    }

    /**
     * The shop is null when the answer's data has no "shop" object, as on a failed request.
     */
    fun shop(body: JSONObject, callback: (ResultAPI, Task, IAP.IAPShop?) -> Unit) {
        post(UrlManager.IAPV2.shop, body) { result, task ->
            callback(result, task, task.response.result.optJSONObject("shop")?.let { IAP.IAPShop(it) })
        }
    }

    fun purchaseCheck(body: JSONObject, callback: (ResultAPI, Task) -> Unit) = post(UrlManager.IAPV2.purchaseCheck, body, callback)

    /**
     * Sends a purchase (or its failure) for the server to verify and keep; answers the game's product,
     * the transaction id and whether the market's purchase is finished, to be consumed.
     */
    fun purchase(body: JSONObject, callback: (ResultAPI, Task, IAP.IAPProduct?, String?, Boolean) -> Unit) {
        post(UrlManager.IAPV2.purchase, body) { result, task -> purchaseAnswer(result, task, callback) }
    }

    /**
     * Blocks until the server answers; the callback then runs on the calling thread before this
     * returns.
     */
    fun purchaseSync(body: JSONObject, callback: (ResultAPI, Task, IAP.IAPProduct?, String?, Boolean) -> Unit) {
        val (result, task) = send(UrlManager.IAPV2.purchase, body)
        purchaseAnswer(result, task, callback)
    }

    private fun purchaseAnswer(result: ResultAPI, task: Task, callback: (ResultAPI, Task, IAP.IAPProduct?, String?, Boolean) -> Unit) {
        // The product is null when it is absent, an empty transaction_id becomes null, and a
        // missing consume reads as false.
        val data = task.response.result
        callback(result, task, data.optJSONObject("product")?.let { IAP.IAPProduct(it) },
            data.optString("transaction_id").ifEmpty { null }, data.optBoolean("consume"))
    }
}
