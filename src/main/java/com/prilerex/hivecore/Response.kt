/*
 * Pairs a Request with its transport Result and with the status, headers, body and timings
 * Network.sync fills in; the status stays -1 and contentString stays empty when nothing arrived.
 */
package com.prilerex.hivecore

/**
 * The answer [Network.sync] gives to a [Request].
 */
class Response(val request: Request, val result: Result) {
    var httpStatusCode = -1
    val header = mutableMapOf<String, String>()
    var content: ByteArray? = null
    var connectLatency = 0L
    var transportLatency = 0L
    var responseLatency = 0L
    var networkType = ""

    val contentString: String get() = content?.toString(Charsets.UTF_8) ?: ""
}
