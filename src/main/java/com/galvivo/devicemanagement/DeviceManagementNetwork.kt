/*
 * Each public call builds its own JSON body and hands it to post. post adds the common
 * information, the account's vid and its access token as session key, sends the request on a new
 * thread, logs the result code and message, and passes a DeviceResponse to the callback through a
 * main-looper Handler. DeviceResponse reads every field from the answer's "data" object, so a
 * missing field reads as "", 0 or an empty list rather than failing.
 */
package com.galvivo.devicemanagement

import android.os.Handler
import android.os.Looper
import com.galvivo.devicemanagement.ui.model.DeviceInfo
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
 * Device management's requests to the SDK's server, for the account (its vid and session): the
 * device check, SMS verification, registration, the device list and removal. Each answers on the
 * main thread.
 */
object DeviceManagementNetwork {
    /**
     * Bound to the main looper, so each callback posted through it runs on the main thread,
     * whichever worker thread finished the request.
     */
    private val main = Handler(Looper.getMainLooper())

    class DeviceResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        // Read once, at construction; when the answer has no "data" object, an empty one is used
        // instead, so every getter below returns its default.
        private val data: JSONObject = contentJSONObject.optJSONObject("data") ?: JSONObject()

        /** "registered", "unregistered", "exceeded" or "guest". */
        val status: String get() = data.optString("status")
        val signature: String get() = data.optString("signature")
        val seq: String get() = data.optString("seq")
        val phoneCode: String get() = data.optString("phone_code")
        val phoneNumber: String get() = data.optString("phone_number")
        val maxDeviceCount: Int get() = data.optInt("max_device_count")
        // Built anew on every read: each entry of the array becomes a DeviceInfo in the same
        // order, and a missing array gives an empty list.
        val devices: List<DeviceInfo> get() = data.optJSONArray("devices")?.let { list -> (0 until list.length()).map { DeviceInfo(list.getJSONObject(it)) } } ?: emptyList()
    }

    /**
     * The body is changed in place on the worker thread, and Network.sync blocks only that thread,
     * so the main thread never waits; the callback gets the response whatever its result code.
     */
    private fun post(url: String, account: HiveLifecycle.HiveAccount, body: JSONObject, callback: (DeviceResponse) -> Unit) {
        thread {
            putCI(body).put(HiveKeys.KEY_vid, account.vid).put(HiveKeys.KEY_vid_sessionkey, account.accessToken)
            val response = DeviceResponse(Network.sync(Request.json(url, body)))
            LoggerImpl.d("[DeviceManagement] $url -> ${response.resultCode} ${response.resultMsg}")
            main.post { callback(response) }
        }
    }

    fun check(account: HiveLifecycle.HiveAccount, key: String, callback: (DeviceResponse) -> Unit) =
        post(UrlManager.DeviceManagement.check, account, JSONObject().put("device_key", key), callback)

    /**
     * Sends an empty body, so only what post adds goes out.
     */
    fun list(account: HiveLifecycle.HiveAccount, callback: (DeviceResponse) -> Unit) =
        post(UrlManager.DeviceManagement.list, account, JSONObject(), callback)

    /** Sends a code by SMS to the phone (the account's own where none is given); answers the signature of the code. */
    fun smsSend(account: HiveLifecycle.HiveAccount, phoneCode: String?, phoneNumber: String?, purpose: String, callback: (DeviceResponse) -> Unit) =
        post(UrlManager.DeviceManagement.smsSend, account, JSONObject().put("phone_code", phoneCode).put("phone_number", phoneNumber).put("purpose", purpose), callback)

    /**
     * The signature is the one smsSend answered for this code; A4_VerifyIdentity passes it along
     * with the code the player typed.
     */
    fun smsVerify(account: HiveLifecycle.HiveAccount, purpose: String, signature: String, code: String, callback: (DeviceResponse) -> Unit) =
        post(UrlManager.DeviceManagement.smsVerify, account, JSONObject().put("purpose", purpose).put("signature", signature).put("code", code), callback)

    /**
     * The code is the SMS code that smsVerify accepted, which A4_VerifyIdentity hands on through
     * its listener.
     */
    fun deviceAdd(account: HiveLifecycle.HiveAccount, code: String, key: String, model: String, callback: (DeviceResponse) -> Unit) =
        post(UrlManager.DeviceManagement.add, account, JSONObject().put("code", code).put("device_key", key).put("model", model), callback)

    /**
     * seq identifies the device as DeviceInfo.seq does.
     */
    fun deviceRemove(account: HiveLifecycle.HiveAccount, seq: String, callback: (DeviceResponse) -> Unit) =
        post(UrlManager.DeviceManagement.remove, account, JSONObject().put("seq", seq), callback)
}
