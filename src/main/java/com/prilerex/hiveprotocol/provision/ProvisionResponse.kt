/*
 * Parses a provision answer once, in the constructor, into a JSON object, a result code and a
 * message that subclasses such as AdultCheckResponse build on.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Response
import org.json.JSONObject

/**
 * The server's answer to a provision: {"code": 0 on success, "msg": ..., "data": {...}}. A failed
 * transport gives the transport's result.
 */
open class ProvisionResponse(coreResponse: Response) {
    /**
     * Bad or empty content becomes an empty object, so opt lookups give their defaults rather than
     * throwing.
     */
    val contentJSONObject: JSONObject = runCatching { JSONObject(coreResponse.contentString) }.getOrElse { JSONObject() }
    /**
     * -1 both on a failed transport and on a body without "code"; only 0 counts as success.
     */
    var resultCode: Int = if (coreResponse.result.isSuccess) contentJSONObject.optInt("code", -1) else -1
    var resultMsg: String = contentJSONObject.optString("msg", coreResponse.result.message)

    val isSuccess get() = resultCode == 0

    /** A provision flag: "Y" is true, "N" false, anything else unknown. */
    fun convertProvisionFlagResponse(flag: String): Boolean? = when (flag.uppercase()) {
        "Y" -> true
        "N" -> false
        else -> null
    }
}
