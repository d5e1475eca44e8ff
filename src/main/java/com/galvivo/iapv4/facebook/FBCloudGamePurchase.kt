package com.galvivo.iapv4.facebook

import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

/**
 * Represents the result of a purchase.
 * @param item JSONObject
 * @property productID ID of the product purchased.
 * @property paymentActionType Action of the purchase.
 * @property paymentID Payment ID of the purchase.
 * @property purchasePrice Object that contains the value and currency type of the product.
 * @property signedRequest Signed request of the purchase.
 * @property purchaseTime Number that represents the time when the purchase was made.
 */
data class FBCloudGamePurchase(
    val item: JSONObject
) {

    var isConsumed = false
    var paymentActionType = ""
    var paymentID = ""
    var productID = ""
    var purchaseToken = ""
    var signedRequest = ""
    var developerPayload = ""
    var purchasePlatform = ""
    var purchasePrice : JSONObject? = null
    var purchaseTime: Long = 0

    init {
        try {
            item.apply {
                // Missing keys fall back to defaults: "" for strings, false, 0 for the time and
                // null for the price.
                isConsumed = optBoolean("isConsumed", false)
                paymentActionType = optString("paymentActionType")
                paymentID = optString("paymentID")
                productID = optString("productID")
                purchasePrice = optJSONObject("purchasePrice")
                purchaseTime = optLong("purchaseTime")
                purchaseToken = optString("purchaseToken")
                signedRequest = optString("signedRequest")
                developerPayload = optString("developerPayload")
                purchasePlatform = optString("purchasePlatform")

            }
        } catch (e: Exception) {
            LoggerImpl.w("Failed JSON Parsing(JSONObject to Object) in FBCloudGameProduct. e: " + e.message)
        }
    }

    fun getJsonString(): String {
        // Returns the JSON as received, so later changes to the fields above are not reflected.
        return item.toString()
    }
}
