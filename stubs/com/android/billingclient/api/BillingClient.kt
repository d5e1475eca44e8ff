/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing, a billing service that Maven
 * Central does not serve): the members the SDK calls, over one store on the device. The host (or a
 * test) lists the store's products with [BillingClient.addProduct]; a purchase flow is paid only
 * when a test's own call [BillingClient.pay] paid for that product first, else the player cancels.
 * Paid purchases stay owned until consumed. Listeners answer on the main thread, as Play's do.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/**
 * Every client shares one companion store of products, pending payments and owned purchases, all
 * guarded by the store lock, and reset empties it. Answers reach listeners through main-thread
 * posts. Queries report SERVICE_DISCONNECTED once the connection has ended. consumeAsync never
 * checks readiness and answers OK or ITEM_NOT_OWNED either way.
 */
class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener ?: error("a PurchasesUpdatedListener is needed"))
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        main.post { listener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = synchronized(store) { params.products.mapNotNull { store[it.productId] } }
        answer { listener.onProductDetailsResponse(it, found) }
    }

    /**
     * The activity is ignored and no purchase screen opens, unlike Play, which starts its purchase
     * UI from it. Only the first product is bought, and the outcome is posted to the listener
     * given at build.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return result(BillingResponseCode.SERVICE_DISCONNECTED)
        val productId = params.productDetailsParamsList[0].productDetails.productId
        val purchase = synchronized(store) {
            when {
                owned.any { it.products.contains(productId) } -> return result(BillingResponseCode.ITEM_ALREADY_OWNED)
                paid.remove(productId) -> Purchase.of(productId, params.obfuscatedAccountId).also { owned.add(it) }
                else -> null
            }
        }
        main.post {
            if (purchase == null) listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            else listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
        }
        return result(BillingResponseCode.OK)
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val list = synchronized(store) { ArrayList(owned) }
        answer { listener.onQueryPurchasesResponse(it, list) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = synchronized(store) { owned.removeIf { it.purchaseToken == params.purchaseToken } }
        val code = if (consumed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED
        main.post { listener.onConsumeResponse(result(code), params.purchaseToken) }
    }

    private fun answer(call: (BillingResult) -> Unit) = main.post {
        call(result(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED))
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())
        private val store = LinkedHashMap<String, ProductDetails>()
        private val paid = mutableSetOf<String>()
        private val owned = mutableListOf<Purchase>()

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** The host lists a product of the store: its id, title, price in micros and currency. */
        @JvmStatic
        fun addProduct(productId: String, title: String, priceAmountMicros: Long, currency: String) = synchronized(store) {
            store[productId] = ProductDetails(productId, title, ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, currency))
        }

        /** A test's own call: the player pays for the product, in the next flow or as an owned purchase. */
        @JvmStatic
        @JvmOverloads
        fun pay(productId: String, owned: Boolean = false) = synchronized(store) {
            if (owned) this.owned.add(Purchase.of(productId, "")) else paid.add(productId)
        }

        /** A fresh store: no products, nothing paid or owned. */
        @JvmStatic
        fun reset() = synchronized(store) {
            store.clear()
            paid.clear()
            owned.clear()
        }

        private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code $code").build()
    }
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var code = 0
        private var message = ""

        fun setResponseCode(code: Int) = apply { this.code = code }

        fun setDebugMessage(message: String) = apply { this.message = message }

        fun build() = BillingResult(code, message)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class Purchase(val originalJson: String, val signature: String) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    private val json = JSONObject(originalJson)
    val products: List<String> = listOf(json.getString("productId"))
    val purchaseToken: String = json.getString("purchaseToken")
    val purchaseState: Int = json.getInt("purchaseState")

    override fun toString() = "Purchase($originalJson)"

    internal companion object {
        fun of(productId: String, accountId: String): Purchase {
            val json = JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", UUID.randomUUID().toString())
                .put("purchaseState", PurchaseState.PURCHASED).put("obfuscatedAccountId", accountId).toString()
            // Play signs the purchase data with the app's key; the stand-in's signature is its digest
            val digest = MessageDigest.getInstance("SHA-256").digest(json.toByteArray())
            return Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP))
        }
    }
}

class ProductDetails internal constructor(val productId: String, val title: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails) {
    /**
     * The description repeats the title, where Play gives each product its own description.
     */
    val description: String get() = title

    class OneTimePurchaseOfferDetails internal constructor(val priceAmountMicros: Long, val priceCurrencyCode: String) {
        /**
         * Built here from the code and two decimals, so 990000 micros in USD gives "USD 0.99"
         * rather than Play's localized price text.
         */
        val formattedPrice: String get() = "%s %.2f".format(priceCurrencyCode, priceAmountMicros / 1_000_000.0)
    }

    override fun toString() = "ProductDetails($productId, $title, ${oneTimePurchaseOfferDetails.formattedPrice})"
}

class QueryProductDetailsParams private constructor(internal val products: List<Product>) {
    class Product private constructor(internal val productId: String) {
        class Builder internal constructor() {
            private var productId = ""

            fun setProductId(productId: String) = apply { this.productId = productId }

            /**
             * The type is ignored, so queries match on id alone.
             */
            fun setProductType(productType: String) = this

            fun build() = Product(productId)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = listOf<Product>()

        fun setProductList(products: List<Product>) = apply { this.products = products }

        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val productDetailsParamsList: List<ProductDetailsParams>, internal val obfuscatedAccountId: String) {
    class ProductDetailsParams private constructor(internal val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }

            fun build() = ProductDetailsParams(productDetails ?: error("no product details"))
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = listOf<ProductDetailsParams>()
        private var accountId = ""

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }

        fun setObfuscatedAccountId(accountId: String) = apply { this.accountId = accountId }

        fun build() = BillingFlowParams(list, accountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun setProductType(productType: String) = this

        fun build() = QueryPurchasesParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(internal val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""

        fun setPurchaseToken(token: String) = apply { this.token = token }

        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) }

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(result: BillingResult, list: List<ProductDetails>) }

fun interface PurchasesResponseListener { fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) }

fun interface ConsumeResponseListener { fun onConsumeResponse(result: BillingResult, purchaseToken: String) }
