/*
 * Parses a purchase JSON string into fields that can only be set from inside the module, and keeps
 * the raw string in originalJson for toString. The constructor throws JSONException on null, blank
 * or malformed input. Missing keys do not throw but become empty strings.
 */
package com.galvivo.iapv4.vivo

import org.json.JSONException
import org.json.JSONObject

class VivoStorePurchaseInfo @Throws(JSONException::class) constructor(jsonPurchaseInfo: String?) {
    var originalJson: String
        internal set
    /**
     * 内部订单号
     */
    var transNo: String
        internal set
    /**
     * 用户在游戏平台的唯一标识ID
     */
    var uid: String
        internal set
    /**
     * Vivo渠道唯一标识
     */
    var vid: String
        internal set
    /**
     * 商品识别号
     */
    var productId: String
        internal set
    /**
     * 开发者的订单号
     */
    var cpOrderNumber: String
        internal set
    /**
     * 商品价格
     */
    var productPrice: String
        internal set
    /**
     * 是否是补单
     */
    var isReOrder: Boolean
        internal set

    init {
        // The blank check runs before parsing, so JSONObject never gets null; for example "  "
        // throws here with the "null" message.
        if (jsonPurchaseInfo == null || jsonPurchaseInfo.isBlank()) throw JSONException("jsonPurchaseInfo is null")
        originalJson = jsonPurchaseInfo
        val json = JSONObject(originalJson)
        transNo = json.optString("transNo")
        uid = json.optString("uid")
        vid = json.optString("vid")
        productId = json.optString("productId")
        cpOrderNumber = json.optString("cpOrderNumber")
        productPrice = json.optString("productPrice")
        // Unlike the other keys this one is snake_case, and an absent key yields false.
        isReOrder = json.optBoolean("is_reorder", false)
    }

    override fun toString(): String {
        return "VivoStore Purchase Info: $originalJson"
    }
}
