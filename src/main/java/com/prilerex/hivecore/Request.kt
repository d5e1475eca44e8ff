/*
 * Holds one HTTP call's settings as mutable fields that the caller fills before handing the object
 * to Network.sync; the json factory is the usual way the SDK builds one.
 */
package com.prilerex.hivecore

/**
 * A request for [Network.sync].
 */
class Request(
    var url: String = "",
    var method: MethodType = MethodType.POST
) {
    enum class MethodType(val value: String) { GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE") }

    enum class ContentType(val value: String) {
        TEXT("text/plain; charset=utf-8"),
        FORM("application/x-www-form-urlencoded; charset=utf-8"),
        JSON("application/json; charset=utf-8")
    }

    var contentType = ContentType.TEXT
    val header = mutableMapOf<String, String>()
    var body = ByteArray(0)
    var connectTimeoutSeconds = 10
    var readTimeoutSeconds = 30

    /**
     * Prints only the body's size, so logging a request never writes its content.
     */
    override fun toString() = "Request(${method.value} $url, ${body.size} bytes)"

    companion object {
        /** A POST of the JSON [json] to [url], as the SDK's server takes its requests. */
        fun json(url: String, json: org.json.JSONObject) = Request(url, MethodType.POST).apply {
            contentType = ContentType.JSON
            // Kotlin's toByteArray encodes UTF-8 by default, matching the charset the JSON content
            // type announces.
            body = json.toString().toByteArray()
        }
    }
}
