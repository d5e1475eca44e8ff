/*
 * Base of provision calls: subclasses fill jsonBody and coreRequest, and send serialises the body,
 * runs Network.sync and passes the Response to toResponse.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

/**
 * A request to the SDK's provision server: a JSON body sent by POST. [send] runs it on the calling
 * thread (a background one).
 */
abstract class Provision {
    val jsonBody = org.json.JSONObject()
    val coreRequest = Request(method = Request.MethodType.POST)

    /**
     * Rebuilt from jsonBody on each call, so parameters added later are still sent.
     */
    open fun toCoreRequest(): Request = coreRequest.apply { body = jsonBody.toString().toByteArray() }

    open fun toResponse(coreResponse: Response) {}

    fun send(): Provision = apply { toResponse(Network.sync(toCoreRequest())) }
}
