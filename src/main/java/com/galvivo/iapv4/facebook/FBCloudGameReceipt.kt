/*
 * Adapts a Facebook Cloud Game purchase into an IAPV4Receipt of type FACEBOOK_CLOUD_GAME. The
 * purchase's JSON text is read once into purchaseData and reused by the receipt string, the
 * purchase log, toString and toJSON, so all of them carry identical data. Property initializers
 * run in declaration order, so purchaseData must stay above the properties that read it.
 */
package com.galvivo.iapv4.facebook

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

/**
 * @param product HiveIAP product instance.
 * @param fbProduct for get product information [FBCloudGameProduct]
 * @param fbPurchase for get purchase information to validate
 * @property iapPayload Developer's payload data that will be received during in-app billing
 */
class FBCloudGameReceipt(
    product: IAPV4Product,
    fbProduct: FBCloudGameProduct,
    fbPurchase: FBCloudGamePurchase,
    iapPayload: String? = null,
    override val isRestore: Boolean = true,
) : IAPV4Receipt(IAPV4Type.FACEBOOK_CLOUD_GAME, product, 11) {

    override var iapPayload: String? = iapPayload; protected set

    private val purchaseData: String = fbPurchase.getJsonString()

    /**
     * If building the JSON throws, the receipt string becomes empty instead of failing the
     * constructor.
     */
    override val hiveiapReceipt: String = runCatching {
        JSONObject().apply {
            put(HiveKeys.KEY_purchase_data, purchaseData)
        }.toString()
    }.getOrDefault("")

    /**
     * A blank paymentID, such as the empty string optString gives for a missing key, falls back to
     * purchaseToken, which may itself be empty.
     */
    override val uniqueId: String? = fbPurchase.paymentID.takeUnless { it.isBlank() } ?: fbPurchase.purchaseToken
    override var bypassInfo: String = super.setBypassInfo(); protected set
    override val purchaseLog: JSONObject =runCatching{JSONObject().apply {
        put(HiveKeys.KEY_purchase_data, purchaseData) }}.getOrElse{JSONObject()}

    override fun toString(): String {
        val sb = StringBuilder(super.toString()).apply {
            append("\n    purchase_data: $purchaseData")
            append("\n")
        }
        return sb.toString()
    }

    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            put(HiveKeys.KEY_purchase_data, purchaseData)
        }
    }
}
