/*
 * Parses a purchase JSON string into string fields and keeps the raw text as originalJson. Null or
 * blank input is rejected with a JSONException. Keys that are missing come back as empty strings.
 * The setters are internal, so the values filled by the init block can be reassigned only within
 * the same module.
 */
package com.galvivo.iapv4.xiaomi

import org.json.JSONException
import org.json.JSONObject

/**
 * @description : XiaoMi In-App Purchases V4 - XIAOMI Store purchase information class.
 *
 */

class XiaomiStorePurchaseInfo @Throws(JSONException::class) constructor(jsonPurchaseInfo: String?) {

    // === < Getter / Setter > ===================================================================

    var originalJson = ""
        internal set

    var cpOrderId = ""
        internal set

    var uid = ""
        internal set

    var vid = ""
        internal set

    var productCode = ""
        internal set

    var xiaomiUid = ""
        internal set

    // === < Function > ===========================================================================

    override fun toString(): String {

        return "XiaomiStore Purchase Info: $originalJson"

    } // toString

    // === < Initialize > =========================================================================

    init {
        // A whitespace-only string is rejected too, with the same "is null" message.
        if (jsonPurchaseInfo.isNullOrBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }

        // The isNullOrBlank check above lets the nullable parameter be used here as a non-null
        // String.
        originalJson = jsonPurchaseInfo

        // The JSONObject constructor throws JSONException for text that is not a JSON object, such
        // as "[]", and the error reaches the caller as declared by @Throws.
        JSONObject(originalJson).run {
            cpOrderId = optString("cpOrderId")
            uid = optString("uid")
            vid = optString("vid")

            // On Android, optString can return the text "null" for a JSON null value, so both that
            // and blank values become empty.
            if (uid.isBlank() || uid == "null") {
                uid = ""
            }
            if (vid.isBlank() || vid == "null") {
                vid = ""
            }

            productCode = optString("productCode")
            xiaomiUid = optString("xiaomiUid")
        }
    } // Initialize
}
