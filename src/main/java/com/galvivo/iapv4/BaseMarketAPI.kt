/*
 * Each market subclass implements the connection, queries, purchases, restores and transaction
 * finish, then passes its store products to internalProductInfo or
 * internalSubscriptionProductInfo. Those convert them to IAPV4Product with the type "inapp" or
 * "subscription", record them by market pid in a shared map and answer the listener on the main
 * thread through IAPV4Impl.answer. getProductInfo(marketPid) can then look them up from any
 * thread, since every access to the map holds its lock.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Common base of the IAP v4 markets: the market the SDK's server named ([market]), whether it is
 * connected ([initialized]), and the products it sells, kept from the last product queries.
 */
abstract class BaseMarketAPI {
    /** The app's market as the server describes it: its type and its consumable and subscription pids. */
    class IAPV4Market(val iapType: IAPV4.IAPV4Type, val marketPidList: List<String>, val marketSubscriptionPidList: List<String>) {
        override fun toString() = "IAPV4Market($iapType, $marketPidList, $marketSubscriptionPidList)"
    }

    /**
     * IAPV4Impl.marketConnect sets this before calling the subclass's marketConnect; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var market: IAPV4Market
    /**
     * While this is false, both the product answers below and IAPV4Impl.market refuse with
     * NEED_INITIALIZE.
     */
    var initialized = false
    /**
     * Keyed by market pid: a later query with the same pid replaces the entry, and nothing here
     * removes one.
     */
    private val products = LinkedHashMap<String, IAPV4.IAPV4Product>()

    abstract fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)
    abstract fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    abstract fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    abstract fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener)
    abstract fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener)
    abstract fun restore(listener: IAPV4.IAPV4RestoreListener)
    abstract fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener)
    abstract fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /** The product of this market pid, once a product query has listed it. */
    fun getProductInfo(marketPid: String): IAPV4.IAPV4Product? = synchronized(products) { products[marketPid] }

    protected fun <T : MarketProduct> internalProductInfo(tag: String, storeProducts: ArrayList<T>, listener: IAPV4.IAPV4ProductInfoListener) =
        answerProducts(tag, storeProducts, "inapp", listener)

    protected fun <T : MarketProduct> internalSubscriptionProductInfo(tag: String, storeProducts: ArrayList<T>, listener: IAPV4.IAPV4ProductInfoListener) =
        answerProducts(tag, storeProducts, "subscription", listener)

    private fun answerProducts(tag: String, storeProducts: List<MarketProduct>, type: String, listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] $tag $type products: ${storeProducts.size}")
        // A market that is not connected answers NEED_INITIALIZE with a null list and leaves the
        // map untouched.
        if (!initialized) {
            IAPV4Impl.answer { listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] $tag not connected"), null, 0) }
            return
        }
        // The list handed to the listener is a new ArrayList built from the converted products.
        val list = ArrayList(storeProducts.map { IAPV4.IAPV4Product(it, type) })
        synchronized(products) { list.forEach { products[it.marketPid] = it } }
        IAPV4Impl.answer { listener.onIAPV4ProductInfo(ResultAPI(), list, 0) }
    }
}
