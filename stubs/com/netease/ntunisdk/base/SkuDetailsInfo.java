/* Stand-in for UniSDK's SkuDetailsInfo: a store product as a channel describes it to the game. */
package com.netease.ntunisdk.base;

public class SkuDetailsInfo {
    private final String productId;
    private final String type;
    private final String price;
    private final String currency;
    private final String title;
    private final String description;

    public SkuDetailsInfo(String productId, String type, String price, String originalPrice, String currency, String title, String description) {
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.currency = currency;
        this.title = title;
        this.description = description;
    }

    public String getProductId() { return productId; }

    public String getPrice() { return price; }

    @Override
    public String toString() {
        return "SkuDetailsInfo(" + productId + ", " + type + ", " + price + " " + currency + ", " + title + ", " + description + ")";
    }
}
