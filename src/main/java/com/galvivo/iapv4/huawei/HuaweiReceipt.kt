/*
 * Builds a Huawei receipt: the purchase data and signature go together into hiveiapReceipt and
 * toJSON, the token parsed from the data becomes uniqueId, and the carrier values form
 * purchaseLog.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.IAPV4
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.huawei.hms.iap.entity.InAppPurchaseData
import org.json.JSONObject

/** A Huawei purchase: HMS's purchase data and its signature, with the carrier HMS reported. */
class HuaweiReceipt(
    type: IAPV4.IAPV4Type,
    product: IAPV4.IAPV4Product,
    val purchaseData: String,
    val signature: String,
    val carrierId: Int?,
    val carrierCountry: Int?,
    iapPayload: String? = null,
    override val isRestore: Boolean = true
) : IAPV4.IAPV4Receipt(type, product, 1) {
    override var iapPayload: String? = iapPayload
        protected set

    override val hiveiapReceipt: String = JSONObject().put(HiveKeys.KEY_purchase_data, purchaseData).put(HiveKeys.KEY_signature, signature).toString()

    /**
     * Data that InAppPurchaseData can't parse gives an empty id rather than an exception.
     */
    override val uniqueId: String = runCatching { InAppPurchaseData(purchaseData).purchaseToken }.getOrDefault("")

    /**
     * A null carrier value leaves its key out, since JSONObject.put removes a key when given null.
     */
    override val purchaseLog: JSONObject = JSONObject().put("carrier_id", carrierId).put("carrier_country", carrierCountry)

    override var bypassInfo: String = setBypassInfo()
        protected set

    override fun toJSON(): JSONObject = super.toJSON().put(HiveKeys.KEY_purchase_data, purchaseData).put(HiveKeys.KEY_signature, signature)
}
