/*
 * Maps HMS's ProductInfo onto MarketProduct and reads each field on access.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.iapv4.MarketProduct
import com.huawei.hms.iap.entity.ProductInfo

/** A product of Huawei's AppGallery, from HMS's product info. */
class HuaweiStoreProduct(val huaweiProduct: ProductInfo) : MarketProduct() {
    override val marketPid: String get() = huaweiProduct.productId
    /**
     * HMS prices are in micros, so a microsPrice of 6_000_000 gives 6.0.
     */
    override val marketPrice get() = huaweiProduct.microsPrice / 1_000_000.0
    override val marketCurrency: String get() = huaweiProduct.currency
    override val marketTitle: String get() = huaweiProduct.productName
    override val marketDescription: String get() = huaweiProduct.productDesc
}
