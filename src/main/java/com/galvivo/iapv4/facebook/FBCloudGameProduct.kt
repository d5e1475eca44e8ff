/*
 * Builds a MarketProduct from one catalog entry of the Facebook cloud-gaming library. It copies
 * the JSON fields into its own properties and then into the shared market fields. The opt calls
 * turn missing keys into empty strings or 0.0. toJSONObject writes the same seven keys back out,
 * so an entry keeps those fields through a round trip.
 */
package com.galvivo.iapv4.facebook

import com.galvivo.iapv4.MarketProduct
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

class FBCloudGameProduct(item: JSONObject) : MarketProduct() {
    var title: String = ""
        internal set

    var productID: String = ""
        internal set

    var description: String = ""
        internal set

    var imageURI: String = ""
        internal set

    var price: String = ""
        internal set

    var priceCurrencyCode: String = ""
        internal set

    var priceAmount: Double = 0.0
        internal set

    init {
        try {
            this.title = item.optString("title")
            this.productID = item.optString("productID")
            this.description = item.optString("description")
            this.imageURI = item.optString("imageURI")
            this.price = item.optString("price")
            // optDouble also converts a numeric string, so "1.99" becomes 1.99. A missing or
            // non-numeric value falls back to 0.0, which then becomes marketPrice.
            this.priceAmount = item.optDouble("priceAmount", 0.0)
            this.priceCurrencyCode = item.optString("priceCurrencyCode")
        } catch (e: Exception) {
            LoggerImpl.w("Failed JSON Parsing(JSONObject to Object) in FBCloudGameProduct. e: ${e.message}")
        }

        // This runs after the try block, so if parsing stopped early the market fields still get
        // every value set so far, with empty defaults for the rest.
        this.marketPid = this.productID
        this.marketCurrency = this.priceCurrencyCode
        this.marketPrice = this.priceAmount
        this.marketTitle = this.title
        this.marketDescription = this.description
    }

    override fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            put("title", title)
            put("productID", productID)
            put("description", description)
            put("imageURI", imageURI)
            put("price", price)
            put("priceAmount", priceAmount)
            put("priceCurrencyCode", priceCurrencyCode)
        }
    }

    override fun toString(): String {
        return """
            
            [FBCloudGameProduct]
                title:       $title
                productID:   $productID
                description: $description
                imageURI:    $imageURI
                price:       $price
                priceAmount: $priceAmount
                priceCurrencyCode: $priceCurrencyCode
            
        """.trimIndent()
    }
}
