/*
 * Builds an IAPV4Receipt of type VIVO_APPSTORE from a product and a parsed VivoStorePurchaseInfo,
 * copying the purchase fields into vals at construction. Those fields feed three outputs:
 * hiveiapReceipt, a standalone JSON string; toJSON, which adds the same keys onto the base class
 * JSON; and toString for logs. uniqueId is the transNo, and purchaseLog carries only vid.
 * isRestore defaults to true, so a caller that wants false must pass it.
 */
package com.galvivo.iapv4.vivo

import com.prilerex.hivecore.HiveKeys.KEY_cpOrderNumber
import com.prilerex.hivecore.HiveKeys.KEY_is_reorder
import com.prilerex.hivecore.HiveKeys.KEY_productId
import com.prilerex.hivecore.HiveKeys.KEY_productPrice
import com.prilerex.hivecore.HiveKeys.KEY_purchase_vid
import com.prilerex.hivecore.HiveKeys.KEY_transNo
import com.prilerex.hivecore.HiveKeys.KEY_uid
import com.prilerex.hivecore.HiveKeys.KEY_vid
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4Product
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4Type
import org.json.JSONObject

class VivoStoreReceipt(
    product: IAPV4Product,
    vivoStorePurchaseInfo: VivoStorePurchaseInfo,
    iapPayload: String?,
    override val isRestore: Boolean = true
) : IAPV4Receipt(
    IAPV4Type.VIVO_APPSTORE,
    product,
    1
) {
    /**
     * 内部订单号
     */
    val transNo = vivoStorePurchaseInfo.transNo

    /**
     * 用户在游戏平台的唯一标识ID
     */
    val uid = vivoStorePurchaseInfo.uid

    /**
     * Vivo渠道唯一标识
     */
    val vid = vivoStorePurchaseInfo.vid

    /**
     * 商品识别号
     */
    val productId = vivoStorePurchaseInfo.productId

    /**
     * 游戏订单号
     */
    val cpOrderNumber = vivoStorePurchaseInfo.cpOrderNumber

    /**
     * 商品价格
     */
    val productPrice = vivoStorePurchaseInfo.productPrice

    /**
     * 是否是补单
     */
    val isReOrder = vivoStorePurchaseInfo.isReOrder

    override var iapPayload: String? = iapPayload
        protected set

    /**
     * This works because property initializers run in declaration order, so the field vals above
     * are already set. If any put throws, the whole receipt becomes an empty string rather than a
     * partial one.
     */
    override val hiveiapReceipt: String = runCatching {
        val json = JSONObject()
        json.put(KEY_transNo, transNo)
        json.put(KEY_uid, uid)
        json.put(KEY_vid, vid)
        json.put(KEY_productId, productId)
        json.put(KEY_cpOrderNumber, cpOrderNumber)
        json.put(KEY_productPrice, productPrice)
        json.put(KEY_is_reorder, isReOrder)
        json.toString()
    }.getOrNull() ?: ""

    /**
     * When the purchase JSON lacked transNo, optString left it empty, so uniqueId is empty too.
     */
    override val uniqueId: String = transNo

    /**
     * Uses KEY_purchase_vid, not the KEY_vid used in the receipt JSON. If the put fails, an empty
     * object is used instead.
     */
    override val purchaseLog: JSONObject = runCatching {
        JSONObject().apply {
            put(KEY_purchase_vid, vid)
        }
    }.getOrNull() ?: JSONObject()

    override var bypassInfo = setBypassInfo()
        protected set

    override fun toString(): String {
        val builder = StringBuilder(super.toString())
        builder.append("\n    transNo: $transNo")
        builder.append("\n    uid: $uid")
        builder.append("\n    vid: $vid")
        builder.append("\n    productId: $productId")
        builder.append("\n    cpOrderNumber: $cpOrderNumber")
        builder.append("\n    productPrice: $productPrice")
        builder.append("\n    is_reorder: $isReOrder")
        builder.append("\n")
        return builder.toString()
    }

    /**
     * Mutates and returns the object from super.toJSON(), adding the same seven keys that
     * hiveiapReceipt uses. JSONObject.put replaces any value the base class stored under a
     * same-named key.
     */
    override fun toJSON(): JSONObject {
        val json = super.toJSON()
        json.put(KEY_transNo, transNo)
        json.put(KEY_uid, uid)
        json.put(KEY_vid, vid)
        json.put(KEY_productId, productId)
        json.put(KEY_cpOrderNumber, cpOrderNumber)
        json.put(KEY_productPrice, productPrice)
        json.put(KEY_is_reorder, isReOrder)
        return json
    }
}
