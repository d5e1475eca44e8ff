package com.galvivo.iapv4.oppo

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4
import org.json.JSONObject

/**
 * isRestore defaults to true, so a caller building a receipt for a new purchase has to pass false
 * explicitly.
 */
class OppoStoreReceipt(
    product: IAPV4.IAPV4Product,
    oppoStorePurchaseInfo: OppoStorePurchaseInfo,
    iapPayload: String?,
    isRestore: Boolean = true
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.OPPO_APPMARKET, product, 1) {
    /**
     * 결제 영수증 정보.
     */
    override var iapPayload: String? = iapPayload
        protected set

    /**
     * 결제가 복원된 것인지
     */
    override val isRestore: Boolean = isRestore

    /**
     * 주문 번호
     */
    var orderId: String

    /**
     * 개발사 정보. 존재하지 않을수 있음
     */
    var uid: String

    /**
     * 개발사 정보. 존재하지 않을수 있음
     */
    var vid: String

    /**
     * 구입한 상품의 Product 정보
     */
    var productId: String

    /**
     * 오포 계정 ID
     */
    var oppoUid: String

    /**
     * 코어에서 소비하기 위한 최소 정보
     */
    override val hiveiapReceipt: String

    /**
     * 이 구매의 유일성을 판단하기 위핸 정보.
     */
    override val uniqueId: String

    /**
     * 로깅을 위한 구매 정보
     */
    override val purchaseLog: JSONObject

    /**
     * 이미 소비된 구매를 재처리하기 위한 정보
     */
    override var bypassInfo: String
        protected set

    init {
        // 구매 정보
        orderId = oppoStorePurchaseInfo.orderId
        // These values come straight from OppoStorePurchaseInfo, so any of them may be an empty
        // string when the purchase JSON lacks the key.
        uid = oppoStorePurchaseInfo.uid
        vid = oppoStorePurchaseInfo.vid
        productId = oppoStorePurchaseInfo.productId
        oppoUid = oppoStorePurchaseInfo.oppoUid


        // HiveCore 구매 소비 정보
        hiveiapReceipt = runCatching {
            // Any failure while building is caught and turns into an empty string, so this step
            // never makes the constructor throw.
            JSONObject().apply {
                put(HiveKeys.KEY_orderId, orderId)
                put(HiveKeys.KEY_uid, uid)
                put(HiveKeys.KEY_vid, vid)
                put(HiveKeys.KEY_productId, productId)
                put(HiveKeys.KEY_oppoUid, oppoUid)
            }.toString()
        }.getOrDefault("")

        // 구매 유니크 아이디
        uniqueId = orderId

        // 구매 로깅 정보
        purchaseLog = runCatching {
            // Only vid goes into the log entry. A failure yields an empty object instead of an
            // exception.
            JSONObject().apply {
                put(HiveKeys.KEY_purchase_vid, vid)
            }
        }.getOrElse { JSONObject() }

        // 이전에 소비된 구매 재처리 정보
        bypassInfo = setBypassInfo()
    }

    override fun toString(): String {
        return super.toString() +
                "\n" +
                "    orderId: $orderId" +
                "\n" +
                "    uid: $uid" +
                "\n" +
                "    vid: $vid" +
                "\n" +
                "    productId: $productId" +
                "\n" +
                "    oppoUid: $oppoUid" +
                "\n"
    }

    override fun toJSON(): JSONObject {
        val jo = super.toJSON()
        // These are the same five keys as hiveiapReceipt, added on top of the base receipt fields.
        jo.put(HiveKeys.KEY_orderId, orderId)
        jo.put(HiveKeys.KEY_uid, uid)
        jo.put(HiveKeys.KEY_vid, vid)
        jo.put(HiveKeys.KEY_productId, productId)
        jo.put(HiveKeys.KEY_oppoUid, oppoUid)
        return jo
    }
}
