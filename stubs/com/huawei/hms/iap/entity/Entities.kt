/* Stand-in for HMS IAP's entities (Huawei's in-app purchase kit, a billing service): the members the SDK uses. */
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status
import org.json.JSONObject

/**
 * Only four of HMS's order status codes are defined here.
 */
object OrderStatusCode {
    const val ORDER_STATE_SUCCESS = 0
    const val ORDER_STATE_FAILED = -1
    const val ORDER_STATE_CANCEL = 60000
    const val ORDER_PRODUCT_OWNED = 60051
}

class IsEnvReadyResult(val accountFlag: Int, val carrierId: String?, val country: String?)

class ProductInfo(val productId: String, val priceType: Int, val productName: String, val microsPrice: Long, val currency: String) {
    /**
     * The description repeats the name, where HMS gives each product its own description.
     */
    val productDesc: String get() = productName
}

class ProductInfoReq {
    var priceType = 0
    var productIds: List<String> = emptyList()
}

class ProductInfoResult(val productInfoList: List<ProductInfo>)

class PurchaseIntentReq {
    var productId = ""
    var priceType = 0
    var developerPayload: String? = null
}

class PurchaseIntentResult(val status: Status)

class OwnedPurchasesReq {
    var priceType = 0
    var continuationToken: String? = null
}

class OwnedPurchasesResult(
    val itemList: List<String>, val inAppPurchaseDataList: List<String>?, val inAppSignature: List<String>, val continuationToken: String?
)

class ConsumeOwnedPurchaseReq {
    var purchaseToken = ""
}

class ConsumeOwnedPurchaseResult(val returnCode: Int, val errMsg: String, val status: Status)

/** A purchase as HMS describes it (JSON); text that is not one throws. */
class InAppPurchaseData(json: String) {
    private val data = JSONObject(json)
    val productId: String = data.getString("productId")
    val purchaseToken: String = data.getString("purchaseToken")
    val kind: Int = data.getInt("kind")
}
