/*
 * Pairs a parameter JSONObject with an Api type. request builds a fresh Api by reflection and
 * posts the parameters to its url through Network.sync on a new thread. It then lets the Api parse
 * the Response and hands the Api to the callback.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * A request to the SDK's server of the API [T]: the parameters set here go as a JSON body to the
 * API's URL, and the API reads the answer. Made as `Protocol<AdultCheck>()`.
 */
class Protocol<T : Protocol.Api>(private val type: Class<T>) {
    /** An API of the server: where it is, and how it reads its answer. */
    interface Api {
        val url: String

        fun toResponse(coreResponse: Response)
    }

    private val params = JSONObject()

    fun setParam(key: HiveKeys, value: Any?) {
        params.put(key, value)
    }

    /** Sends on a thread of its own; [callback] gets the API with its answer, on that thread. */
    fun request(callback: (T) -> Unit) {
        thread {
            // Needs a public no-argument constructor on T; each call makes a new instance, so the
            // answers of earlier calls are not overwritten.
            val api = type.getDeclaredConstructor().newInstance()
            api.toResponse(Network.sync(Request.json(api.url, params)))
            callback(api)
        }
    }

    companion object {
        inline operator fun <reified T : Api> invoke() = Protocol(T::class.java)
    }
}
