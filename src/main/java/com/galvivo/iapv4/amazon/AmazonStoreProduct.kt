/*
 * Wraps an Amazon IAP Product as a MarketProduct and copies its sku, title and description into
 * the shared market fields. It can be built from a full Product returned by the store, or from a
 * bare sku. From a bare sku it builds a placeholder consumable Product with empty text, so
 * amazonProduct is always set.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductType
import com.galvivo.iapv4.MarketProduct
import org.json.JSONObject

/**
 * AmazonStoreProduct.kt
 *
 * MarketProduct.kt 를 구현함.
 * Amazon 에서 받은 Product 를 JSONObject, String 으로 변경
 *
 * Amazon Product 를 멤버로 가지고 있는 클래스
 */
class AmazonStoreProduct: MarketProduct {
    var amazonProduct: Product
        internal set
    constructor(product_id: String) {
        this.marketPid = product_id

        // 상품 정보 없이 sku 만 가진 기본 Product 생성
        amazonProduct = ProductBuilder().apply {
            setSku(product_id)
            setProductType(ProductType.CONSUMABLE)
            setPrice("")
            setTitle("")
            setDescription("")
            setSmallIconUrl("")
            setCoinsRewardAmount(0)
        }.build()
    }
    constructor(product: Product) {
        amazonProduct = product
        this.marketPid = product.sku
        this.marketPrice = 0.toDouble()
        this.marketTitle = product.title
        this.marketDescription = product.description

    }
    /**
     * Every value is read from amazonProduct, not from the market fields. A null productType or
     * coinsReward gives put a null value, which removes that key instead of storing JSON null.
     */
    override fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            put("sku", amazonProduct.sku)
            put("productType", amazonProduct.productType?.name)
            put("price", amazonProduct.price)
            put("title", amazonProduct.title)
            put("description", amazonProduct.description)
            put("smallIconUrl", amazonProduct.smallIconUrl)
            put("coinsReward", amazonProduct.coinsReward?.amount)
        }
    }
    override fun toString(): String {
        return "AmazonStoreProduct Info : \n${amazonProduct}"
    }
}
