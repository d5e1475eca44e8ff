/*
 * Turns one Play Billing client's callbacks into suspend functions and flow callbacks.
 * awaitStartConnection should succeed before the rest, and each suspend function resumes its
 * coroutine from a single Play callback. purchaseFlow parks its callback in purchaseCallback, and
 * the client's listener hands the next update to it once; updates that arrive with no flow go to
 * purchaseUpdateListener. awaitConsumePurchase finds the product's owned purchase through
 * queryPurchasesAsync and then consumes its token.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The SDK's side of Google Play Billing: the connection, product details, the purchase flow, owned
 * purchases and their consumption. A purchase flow's answer goes to the callback of that flow;
 * purchase updates without a flow go to [purchaseUpdateListener].
 */
class PlayStoreHelper(activity: Activity, private val purchaseUpdateListener: () -> Unit) {
    /**
     * Holds the callback of the flow in progress; a second purchaseFlow overwrites the first one's
     * callback.
     */
    private var purchaseCallback: ((BillingResult, Purchase?) -> Unit)? = null

    private val billingClient = BillingClient.newBuilder(activity.applicationContext).setListener { result, purchases ->
        val callback = purchaseCallback
        // Cleared before the call, so a callback that starts a new flow keeps its own callback,
        // and the next update with no flow reaches the listener.
        purchaseCallback = null
        // A null or empty list gives the callback a null purchase; when there are several
        // purchases it sees only the first.
        if (callback != null) callback(result, purchases?.firstOrNull()) else purchaseUpdateListener()
    }.enablePendingPurchases().build()

    /** Play keeps its connection across pause and resume; a lost one is made again by the next call. */
    fun onResume() {}

    fun onPause() {}

    fun onDestroy() = billingClient.endConnection()

    suspend fun awaitStartConnection(): Boolean {
        // A ready client returns at once without reconnecting.
        if (billingClient.isReady) return true
        return suspendCoroutine { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper setup: ${result.responseCode}")
                    continuation.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                }

                // A disconnect only logs; the next awaitStartConnection finds the client not ready
                // and connects again.
                override fun onBillingServiceDisconnected() = LoggerImpl.w("[HiveIAP] PlayStoreHelper disconnected")
            })
        }
    }

    /** The details of these consumable products, or null when the query fails. */
    suspend fun awaitQueryConsumableProductDetails(productIds: List<String>): List<ProductDetails>? = suspendCoroutine { continuation ->
        val params = QueryProductDetailsParams.newBuilder().setProductList(productIds.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(BillingClient.ProductType.INAPP).build()
        }).build()
        // A failed query resumes with null, not an empty list, so callers can tell a failure from
        // having no products.
        billingClient.queryProductDetailsAsync(params) { result, list ->
            continuation.resume(if (result.responseCode == BillingClient.BillingResponseCode.OK) list else null)
        }
    }

    /**
     * Launches Play's purchase screen for the product; [callback] gets Play's answer. An old purchase
     * token and an offer token change a subscription, which the consumable markets don't sell.
     */
    fun purchaseFlow(activity: Activity, productDetails: ProductDetails, oldPurchaseToken: String?, offerToken: String?,
                     accountId: String, callback: (BillingResult, Purchase?) -> Unit) {
        // Set before launching so that the update from Play's screen finds it.
        purchaseCallback = callback
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
            .setObfuscatedAccountId(accountId)
            .build()
        val result = billingClient.launchBillingFlow(activity, params)
        // When the screen can't open, no update follows, so the callback is cleared and answered
        // at once with a null purchase.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            purchaseCallback = null
            callback(result, null)
        }
    }

    suspend fun queryPurchasesAsync(productType: String): Pair<BillingResult, List<Purchase>?> = suspendCoroutine { continuation ->
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build()) { result, purchases ->
            continuation.resume(result to purchases)
        }
    }

    /** Consumes the owned purchase of the product; answers Play's result and the purchase. */
    suspend fun awaitConsumePurchase(productId: String): Pair<BillingResult, Purchase?> {
        val (result, purchases) = queryPurchasesAsync(BillingClient.ProductType.INAPP)
        // When there is no matching owned purchase, a successful query reports ITEM_NOT_OWNED,
        // while a failed one keeps its own code, such as SERVICE_DISCONNECTED.
        val purchase = purchases?.firstOrNull { it.products.contains(productId) }
            ?: return BillingResult.newBuilder().setResponseCode(
                if (result.responseCode == BillingClient.BillingResponseCode.OK) BillingClient.BillingResponseCode.ITEM_NOT_OWNED else result.responseCode
            ).setDebugMessage("no owned purchase of $productId").build() to null
        // The consume result is paired with the purchase that was found, so the caller has its
        // token whether or not consumption succeeded.
        return suspendCoroutine { continuation ->
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { consumed, _ ->
                continuation.resume(consumed to purchase)
            }
        }
    }
}
