/*
 * Builds an IAPV4Receipt of type XIAOMI_APPSTORE from a product and a parsed
 * XiaomiStorePurchaseInfo. It copies the five Xiaomi fields into read-only values when the receipt
 * is constructed. From those values the init block derives the hiveiapReceipt JSON string, a
 * purchaseLog holding only vid, and bypassInfo. The properties initialize in the order they are
 * declared, so the copied fields are set before the init block reads them. The uniqueId is the
 * cpOrderId.
 */
package com.galvivo.iapv4.xiaomi

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

/**
 * @description : XiaoMi In-App Purchases V4 - XIAOMI Store receipt class.
 *
 */

class XiaomiStoreReceipt(
        product: IAPV4Product,
        xiaomiStorePurchaseInfo: XiaomiStorePurchaseInfo,
        iapPayload: String?,
        isRestore: Boolean = true
) : IAPV4Receipt(IAPV4Type.XIAOMI_APPSTORE, product, 1) {

    // === < Getter / Setter > ===================================================================

    override var iapPayload: String? = iapPayload
        protected set

    /**
     * Defaults to true when the caller does not pass a value.
     */
    override val isRestore: Boolean = isRestore

    /**
     * These values are captured once when the receipt is built, so later reassignment of the
     * purchase info's internal setters does not change them.
     */
    val cpOrderId: String = xiaomiStorePurchaseInfo.cpOrderId

    val uid: String = xiaomiStorePurchaseInfo.uid

    val vid: String = xiaomiStorePurchaseInfo.vid

    val productCode: String = xiaomiStorePurchaseInfo.productCode

    val xiaomiUid: String = xiaomiStorePurchaseInfo.xiaomiUid

    // === < Immutable Getter / Setter > =========================================================

    override val hiveiapReceipt: String

    /**
     * This is empty when the purchase JSON had no cpOrderId, because optString falls back to "".
     */
    override val uniqueId: String = cpOrderId

    override val purchaseLog: JSONObject

    // === < Variable > ===========================================================================

    override var bypassInfo: String = ""
        protected set

    // === < Function > ===========================================================================

    override fun toString(): String {

        // The Xiaomi fields are appended after the base class text, each on its own indented line.
        val builder = StringBuilder(super.toString())
            .append("\n    cpOrderId: $cpOrderId")
            .append("\n    uid: $uid")
            .append("\n    vid: $vid")
            .append("\n    productCode: $productCode")
            .append("\n    xiaomiUid: $xiaomiUid")
            .append("\n")

        return builder.toString()

    } // toString

    /**
     * Adds the same five keys that hiveiapReceipt carries to the base class JSON.
     */
    override fun toJSON(): JSONObject {
        val root = super.toJSON()

        root.put(HiveKeys.KEY_cpOrderId, cpOrderId)
        root.put(HiveKeys.KEY_uid, uid)
        root.put(HiveKeys.KEY_vid, vid)
        root.put(HiveKeys.KEY_productCode, productCode)
        root.put(HiveKeys.KEY_xiaomiUid, xiaomiUid)

        return root
    } // toJSON

    // === < Initializer > ========================================================================

    init {
        // Any Throwable while building the JSON yields an empty string rather than failing the
        // constructor.
        hiveiapReceipt = try {
            JSONObject().apply {
                put(HiveKeys.KEY_cpOrderId, this@XiaomiStoreReceipt.cpOrderId)
                put(HiveKeys.KEY_uid, this@XiaomiStoreReceipt.uid)
                put(HiveKeys.KEY_vid, this@XiaomiStoreReceipt.vid)
                put(HiveKeys.KEY_productCode, this@XiaomiStoreReceipt.productCode)
                put(HiveKeys.KEY_xiaomiUid, this@XiaomiStoreReceipt.xiaomiUid)
            }.toString()
        } catch (t: Throwable) {
            ""
        }

        // If building this object fails, an empty JSONObject is used instead.
        purchaseLog = try {
            JSONObject().apply {
                put(HiveKeys.KEY_purchase_vid, this@XiaomiStoreReceipt.vid)
            }
        } catch (t: Throwable) {
            JSONObject()
        }

        // This replaces the "" assigned where bypassInfo is declared and runs last, after every
        // other field is set.
        bypassInfo = setBypassInfo()
    } // Initializer

}
