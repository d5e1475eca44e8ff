/*
 * Holds the data types and callback interfaces of the v2 purchase API, with no logic beyond
 * reading server JSON. A shop is read from a JSON object whose products array becomes IAPProduct
 * values. A receipt pairs a product with the server's transaction id, and each listener carries a
 * ResultAPI alongside these values.
 */
package com.galvivo

import org.json.JSONObject

/**
 * The types of the SDK's in-app purchase (v2): markets, shops and their products, receipts, and the
 * listeners of its calls.
 */
object IAP {
    /** A market, by the id the SDK's server gives it. */
    enum class IAPType(val value: Int) { APPLE_APPSTORE(1), GOOGLE_PLAYSTORE(2), HIVE_LEBI(3) }

    /** A product of a shop: the game's pid and the market's, with the market's price. */
    class IAPProduct(json: JSONObject) {
        /**
         * optString returns an empty string for a missing key, so a missing gamePid and an empty
         * one both become null here. The other strings stay empty instead.
         */
        val gamePid: String? = json.optString("gamePid").ifEmpty { null }
        val marketPid: String = json.optString("marketPid")
        /**
         * A missing or non-numeric price reads as 0.0.
         */
        val price: Double = json.optDouble("price", 0.0)
        val currency: String = json.optString("currency")
        val title: String = json.optString("title")

        override fun toString() = "IAPProduct($gamePid, $marketPid, $price $currency, $title)"
    }

    /** A shop: the products the game sells at one location. */
    class IAPShop(json: JSONObject) {
        val locationCode: String? = json.optString("location_code").ifEmpty { null }
        /**
         * Null when products is missing or is not an array, and an empty list for an empty array.
         * An element that is not a JSON object makes getJSONObject throw, which fails the whole
         * shop.
         */
        val productList: ArrayList<IAPProduct>? = json.optJSONArray("products")?.let { list ->
            ArrayList((0 until list.length()).map { IAPProduct(list.getJSONObject(it)) })
        }

        override fun toString() = "IAPShop($locationCode, $productList)"
    }

    /** What a purchase or restore hands the game: the product, the server's transaction id and the game's additional info. */
    class IAPReceipt(val product: IAPProduct?, val transactionId: String?, val additionalInfo: String?) {
        override fun toString() = "IAPReceipt($product, $transactionId, $additionalInfo)"
    }

    interface IAPMarketInfoListener {
        fun onIAPMarketInfo(result: ResultAPI, marketId: ArrayList<IAPType>?)
    }

    interface IAPShopInfoListener {
        fun onIAPShopInfo(result: ResultAPI, iapShop: IAPShop?, balance: Int)
    }

    interface IAPPurchaseReceiptListener {
        fun onIAPPurchaseReceipt(result: ResultAPI, receipt: IAPReceipt)
    }

    interface IAPRestoreReceiptListener {
        fun onIAPRestoreReceipt(result: ResultAPI, receiptList: ArrayList<IAPReceipt>)
    }

    interface IAPBalanceInfoListener {
        fun onIAPBalance(result: ResultAPI, balance: Int)
    }
}
