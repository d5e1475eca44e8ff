/*
 * Reads a Lebi item from the server's JSON once, at construction.
 */
package com.galvivo.iapv4.lebi

import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/** A product of Lebi, the SDK's own store paid from the player's Lebi balance. */
class LebiStoreProduct(json: JSONObject) : MarketProduct() {
    /**
     * marketPid and price must be present, or JSONException is thrown; the three texts fall back
     * to optString's default.
     */
    override val marketPid: String = json.getString("marketPid")
    override val marketPrice: Double = json.getDouble("price")
    override val marketCurrency: String = json.optString("currency")
    override val marketTitle: String = json.optString("title")
    override val marketDescription: String = json.optString("description")
}
