/*
 * Gives every market's product one shape: each subclass reads the pid, price, currency and texts
 * from its market's data, and toJSONObject packs them for the shop request.
 */
package com.galvivo.iapv4

import org.json.JSONObject

/**
 * A product as its market sells it: the market's pid, price, currency and texts, and the receipt of
 * its last purchase.
 */
abstract class MarketProduct {
    abstract val marketPid: String
    abstract val marketPrice: Double
    abstract val marketCurrency: String
    abstract val marketTitle: String
    abstract val marketDescription: String
    var receipt: String? = null

    /** The product as the SDK's server reads it in a shop request. */
    fun toJSONObject(): JSONObject = JSONObject().put("marketPid", marketPid).put("price", marketPrice)
        .put("currency", marketCurrency).put("title", marketTitle).put("description", marketDescription)

    /**
     * Reads as the subclass's simple name followed by its JSON.
     */
    override fun toString() = "${javaClass.simpleName}${toJSONObject()}"
}
