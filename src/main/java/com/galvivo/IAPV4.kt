/*
 * Declares the v4 purchase API: market types, products, receipts, subscription parameters and
 * listener interfaces, plus static entry points that delegate to IAPV4Impl. marketConnect goes
 * straight through. Every other call goes through IAPV4Impl.market with two lambdas: a failure
 * answer that gives the listener the result and no data, and an action that runs the call on the
 * market object it is given. A receipt carries a bypassInfo JSON string built from the market id,
 * version, product pid, the market's proof and the payload.
 */
package com.galvivo

import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/**
 * The SDK's in-app purchase (v4): the app's market, as the SDK's server names it, is connected and
 * sells its consumable and subscription products; the game finishes each transaction once it has
 * given the item.
 */
object IAPV4 {
    enum class IAPV4Type(val value: Int) {
        HUAWEI_APPGALLERY(7), OPPO_APPMARKET(8), VIVO_APPSTORE(9), XIAOMI_APPSTORE(10), FACEBOOK_CLOUD_GAME(11);

        companion object {
            /**
             * Returns null for an id that no entry has, so an unknown market raises no exception.
             * For example, of(9) is VIVO_APPSTORE and of(2) is null.
             */
            fun of(value: Int) = values().firstOrNull { it.value == value }
        }
    }

    /** A product of the market: its pid, type ("inapp" or "subscription"), price and texts. */
    class IAPV4Product(marketProduct: MarketProduct, val productType: String) {
        /**
         * Read once at construction, so the product keeps the values the MarketProduct had at that
         * moment.
         */
        val marketPid = marketProduct.marketPid
        val price = marketProduct.marketPrice
        val currency = marketProduct.marketCurrency
        val title = marketProduct.marketTitle
        val description = marketProduct.marketDescription

        /**
         * org.json's put removes the key when the value is null, so a null field is left out of
         * the JSON rather than written as null.
         */
        fun toJSON(): JSONObject = JSONObject().put("marketPid", marketPid).put("productType", productType)
            .put("price", price).put("currency", currency).put("title", title).put("description", description)

        override fun toString() = "IAPV4Product${toJSON()}"
    }

    /**
     * A purchase of a product on a market. [bypassInfo] is what the game's server sends the SDK's
     * server to verify the purchase, also again after the market has consumed it.
     */
    abstract class IAPV4Receipt(val type: IAPV4Type, val product: IAPV4Product, val version: Int) {
        /**
         * Only subclasses assign it. While it is null, toJSON and setBypassInfo leave the key out.
         */
        open var iapPayload: String? = null
            protected set
        abstract val isRestore: Boolean

        /** The market's own proof of the purchase. */
        abstract val hiveiapReceipt: String
        abstract val uniqueId: String
        abstract val purchaseLog: JSONObject
        /**
         * setBypassInfo reads hiveiapReceipt, iapPayload and the product when it is called. If it
         * runs before those hold their final values, the stored string records the old ones.
         */
        abstract var bypassInfo: String
            protected set

        /** The bypass info of this receipt: its market, proof, product and payload. */
        protected fun setBypassInfo(): String = JSONObject().put("market_id", type.value).put("version", version)
            .put("market_pid", product.marketPid).put("hiveiap_receipt", hiveiapReceipt).put("iap_payload", iapPayload).toString()

        override fun toString() = "IAPV4Receipt($type, ${product.marketPid}, restore $isRestore, $uniqueId)"

        /**
         * The type is written by name here, while the bypass info holds the numeric market id. A
         * null iapPayload is left out.
         */
        open fun toJSON(): JSONObject = JSONObject().put("type", type.name).put("product", product.toJSON())
            .put("iapPayload", iapPayload).put("isRestore", isRestore).put("bypassInfo", bypassInfo)
    }

    /** A subscription purchase: the product, the one it replaces, the game's payload and the market's offer. */
    class IAPV4PurchaseParam private constructor(
        val marketPid: String, val oldMarketPid: String?, val iapPayload: String?, val offerToken: String?
    ) {
        class Builder {
            /**
             * If setMarketPid is never called, build gives a parameter with an empty pid. build
             * checks nothing, so the market call decides what an empty pid means.
             */
            private var marketPid = ""
            private var oldMarketPid: String? = null
            private var iapPayload: String? = null
            private var offerToken: String? = null

            fun setMarketPid(marketPid: String) = apply { this.marketPid = marketPid }
            fun setOldMarketPid(oldMarketPid: String?) = apply { this.oldMarketPid = oldMarketPid }
            fun setIapPayload(iapPayload: String?) = apply { this.iapPayload = iapPayload }
            fun setOfferToken(offerToken: String?) = apply { this.offerToken = offerToken }
            fun build() = IAPV4PurchaseParam(marketPid, oldMarketPid, iapPayload, offerToken)
        }

        override fun toString() = "IAPV4PurchaseParam($marketPid, old $oldMarketPid, offer $offerToken)"
    }

    fun interface IAPV4MarketInfoListener { fun onIAPV4MarketInfo(result: ResultAPI, marketIdList: ArrayList<IAPV4Type>?) }

    fun interface IAPV4ProductInfoListener { fun onIAPV4ProductInfo(result: ResultAPI, productList: ArrayList<IAPV4Product>?, balance: Int) }

    fun interface IAPV4PurchaseListener { fun onIAPV4Purchase(result: ResultAPI, receipt: IAPV4Receipt?) }

    fun interface IAPV4RestoreListener { fun onIAPV4Restore(result: ResultAPI, receiptList: ArrayList<IAPV4Receipt>?) }

    fun interface IAPV4TransactionFinishListener { fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) }

    @JvmStatic
    fun marketConnect(listener: IAPV4MarketInfoListener) = IAPV4Impl.marketConnect(listener)

    @JvmStatic
    fun getProductInfo(listener: IAPV4ProductInfoListener) =
        IAPV4Impl.market({ listener.onIAPV4ProductInfo(it, null, 0) }) { it.getProductInfo(listener) }

    @JvmStatic
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) =
        IAPV4Impl.market({ listener.onIAPV4ProductInfo(it, null, 0) }) { it.getSubscriptionProductInfo(listener) }

    @JvmStatic
    fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) =
        IAPV4Impl.market({ listener.onIAPV4Purchase(it, null) }) { it.purchase(marketPid, iapPayload, listener) }

    @JvmStatic
    fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) =
        IAPV4Impl.market({ listener.onIAPV4Purchase(it, null) }) { it.purchaseSubscription(param, listener) }

    @JvmStatic
    fun restore(listener: IAPV4RestoreListener) = IAPV4Impl.market({ listener.onIAPV4Restore(it, null) }) { it.restore(listener) }

    @JvmStatic
    fun restoreSubscription(listener: IAPV4RestoreListener) =
        IAPV4Impl.market({ listener.onIAPV4Restore(it, null) }) { it.restoreSubscription(listener) }

    @JvmStatic
    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) =
        IAPV4Impl.market({ listener.onIAPV4TransactionFinish(it, marketPid) }) { it.transactionFinish(marketPid, listener) }
}
