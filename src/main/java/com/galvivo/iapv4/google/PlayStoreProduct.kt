/*
 * Reads each field of a Play product straight from its ProductDetails on every access.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.ProductDetails
import com.galvivo.iapv4.MarketProduct

/** A Google Play product, from Play's product details. */
class PlayStoreProduct(val productDetails: ProductDetails) : MarketProduct() {
    /**
     * The same id that marketPid gives.
     */
    val productId: String get() = productDetails.productId
    override val marketPid get() = productDetails.productId
    /**
     * Play gives prices in micros, millionths of the currency unit, so 1_990_000 becomes 1.99.
     */
    override val marketPrice get() = productDetails.oneTimePurchaseOfferDetails.priceAmountMicros / 1_000_000.0
    override val marketCurrency: String get() = productDetails.oneTimePurchaseOfferDetails.priceCurrencyCode
    override val marketTitle get() = productDetails.title
    override val marketDescription get() = productDetails.description
}
