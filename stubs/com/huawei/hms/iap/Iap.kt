/*
 * Stand-in for HMS's IAP kit (Huawei's in-app purchase, a billing service that Maven Central does not
 * serve): the members the SDK calls, over one store on the device. The host lists the store's
 * products ([Iap.addProduct]); the environment is ready while a Huawei ID is signed in on the device
 * (AccountAuthManager.deviceAccount), else HMS's sign-in screen resolves it. A purchase goes through
 * HMS's purchase screen ([Iap.purchaseScreen] plays it): unpaid it is cancelled, unless a test's own
 * call [Iap.pay] paid for the product. Paid purchases stay owned until consumed.
 */
package com.huawei.hms.iap

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.huawei.hmf.tasks.Task
import com.huawei.hms.common.ApiException
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.OwnedPurchasesResult
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.ProductInfoResult
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.api.client.Status
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class IapApiException(statusCode: Int, val status: Status) : ApiException(statusCode)

class IapClient internal constructor() {
    @Retention(AnnotationRetention.SOURCE)
    annotation class PriceType {
        companion object {
            /**
             * Defines no non-consumable type (1), which HMS's PriceType also has.
             */
            const val IN_APP_CONSUMABLE = 0
            const val IN_APP_SUBSCRIPTION = 2
        }
    }

    /**
     * A signed-in account always gives accountFlag 0 and fixed carrier and country values, not
     * ones read from the device. Otherwise the task fails with 60050, and its status carries a
     * sign-in intent.
     */
    fun isEnvReady(): Task<IsEnvReadyResult> = if (AccountAuthManager.deviceAccount != null) Task(IsEnvReadyResult(0, "460", "156"), null)
        else Task(null, IapApiException(60050, Status(Intent("com.huawei.hms.account.SIGN_IN"), "not signed in")))

    fun obtainProductInfo(req: ProductInfoReq): Task<ProductInfoResult> = synchronized(Iap) {
        Task(ProductInfoResult(Iap.products.values.filter { it.priceType == req.priceType && req.productIds.contains(it.productId) }), null)
    }

    fun createPurchaseIntent(req: PurchaseIntentReq): Task<PurchaseIntentResult> {
        val product = synchronized(Iap) { Iap.products[req.productId] }
        if (product == null || product.priceType != req.priceType) {
            return Task(null, IapApiException(60001, Status(null, "no product ${req.productId}")))
        }
        val screen = Intent("com.huawei.hms.iap.PURCHASE").putExtra("productId", req.productId).putExtra("developerPayload", req.developerPayload)
        return Task(PurchaseIntentResult(Status(screen, "purchase")), null)
    }

    fun parsePurchaseResultInfoFromIntent(data: Intent): PurchaseResultInfo = PurchaseResultInfo(
        data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED), data.getStringExtra("errMsg"),
        data.getStringExtra("inAppPurchaseData") ?: "", data.getStringExtra("inAppDataSignature") ?: "")

    /**
     * The continuation token is never read and always comes back null, so every owned purchase of
     * the type arrives in one page, where HMS may page them.
     */
    fun obtainOwnedPurchases(req: OwnedPurchasesReq): Task<OwnedPurchasesResult> = synchronized(Iap) {
        val owned = Iap.owned.filter { InAppPurchaseData(it.first).kind == req.priceType }
        Task(OwnedPurchasesResult(owned.map { InAppPurchaseData(it.first).productId }, owned.map { it.first }, owned.map { it.second }, null), null)
    }

    fun consumeOwnedPurchase(req: ConsumeOwnedPurchaseReq): Task<ConsumeOwnedPurchaseResult> = synchronized(Iap) {
        val consumed = Iap.owned.removeIf { InAppPurchaseData(it.first).purchaseToken == req.purchaseToken }
        Task(ConsumeOwnedPurchaseResult(if (consumed) 0 else 60052, if (consumed) "" else "not owned", Status(null, "consume")), null)
    }
}

object Iap {
    internal val products = LinkedHashMap<String, ProductInfo>()
    private val paid = mutableSetOf<String>()
    /** Owned purchases: HMS's purchase data and its signature. */
    internal val owned = mutableListOf<Pair<String, String>>()

    @JvmStatic
    fun getIapClient(activity: Activity) = IapClient()

    /** The host lists a product of the store. */
    @JvmStatic
    fun addProduct(productId: String, priceType: Int, name: String, microsPrice: Long, currency: String) = synchronized(this) {
        products[productId] = ProductInfo(productId, priceType, name, microsPrice, currency)
    }

    /** A test's own call: the player pays for the product on HMS's next purchase screen. */
    @JvmStatic
    fun pay(productId: String) = synchronized(this) { paid.add(productId) }

    /** HMS's purchase screen: answers the screen's intent with the purchase, or a cancel where nothing was paid. */
    @JvmStatic
    fun purchaseScreen(request: Intent): Intent = synchronized(this) {
        val productId = request.getStringExtra("productId")
        val product = products[productId] ?: return Intent().putExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED)
        if (owned.any { InAppPurchaseData(it.first).productId == productId }) {
            return Intent().putExtra("returnCode", OrderStatusCode.ORDER_PRODUCT_OWNED).putExtra("errMsg", "owned")
        }
        if (!paid.remove(productId)) {
            return Intent().putExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL).putExtra("errMsg", "canceled")
        }
        val data = JSONObject().put("orderId", UUID.randomUUID().toString()).put("productId", productId).put("kind", product.priceType)
            .put("purchaseToken", UUID.randomUUID().toString()).put("purchaseTime", System.currentTimeMillis())
            .put("developerPayload", request.getStringExtra("developerPayload")).toString()
        // HMS signs the purchase data with the app's key; the stand-in's signature is its digest
        val signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.toByteArray()), Base64.NO_WRAP)
        owned.add(data to signature)
        return Intent().putExtra("returnCode", OrderStatusCode.ORDER_STATE_SUCCESS).putExtra("inAppPurchaseData", data)
            .putExtra("inAppDataSignature", signature)
    }

    /** A fresh store: no products, nothing paid or owned. */
    @JvmStatic
    fun reset() = synchronized(this) {
        products.clear()
        paid.clear()
        owned.clear()
    }
}
