package com.galvivo.iapv4.oppo

import org.json.JSONException
import org.json.JSONObject

class OppoStorePurchaseInfo @Throws(JSONException::class) constructor(jsonPurchaseInfo: String?) {
    /**
     * 원본 PurchaseInfo - JSON
     */
    var originalJson: String
        internal set

    /**
     * PurchaseInfo 정보 - 개발사 정의 1
     */
    var orderId: String
        internal set

    /**
     * PurchaseInfo 정보 - 개발사 정의 2
     */
    var uid: String
        internal set


    /**
     * PurchaseInfo 정보 - 개발사 정의 3
     */
    var vid: String
        internal set

    /**
     * 구매 거래 중 상품 정보
     */
    var productId: String
        internal set

    /**
     * 오포 계정 ID
     */
    var oppoUid: String
        internal set

    init {
        // A null, empty or whitespace-only string throws before parsing. Malformed JSON also
        // throws from the JSONObject constructor.
        if (jsonPurchaseInfo.isNullOrBlank()) throw JSONException("jsonPurchaseInfo is null")
        originalJson = jsonPurchaseInfo

        val info = JSONObject(originalJson)
        // optString yields an empty string for a missing key, so all five fields are non-null but
        // may be empty.
        orderId = info.optString("orderId")
        uid = info.optString("uid")
        vid = info.optString("vid")
        productId = info.optString("productId")
        oppoUid = info.optString("oppoUid")
    }

    override fun toString(): String {
        return "OppoStore Purchase Info: $originalJson"
    }
}
