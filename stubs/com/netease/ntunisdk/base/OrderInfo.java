/*
 * Stand-in for UniSDK's OrderInfo: an order of the game, with the product's id per channel (sdk
 * pids), its goods type per channel (8: subscription; none until the game sets them), and what the
 * channel reports back: status, order id, user data.
 */
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

public class OrderInfo {
    private final String productId;
    private final Map<String, String> sdkPids = new HashMap<>();
    private Map<String, Object> channelGoodsTypes;
    private String orderId;
    private int orderStatus;
    private String userData;
    private String serverId;
    private String userName;

    public OrderInfo(String productId) {
        this.productId = productId;
    }

    public String getProductId() { return productId; }

    public Map<String, String> getSdkPids() { return sdkPids; }

    public Map<String, Object> getChannelGoodsTypes() { return channelGoodsTypes; }

    public void setChannelGoodsTypes(Map<String, Object> channelGoodsTypes) { this.channelGoodsTypes = channelGoodsTypes; }

    public String getOrderId() { return orderId; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    public int getOrderStatus() { return orderStatus; }

    public void setOrderStatus(int orderStatus) { this.orderStatus = orderStatus; }

    public String getUserData() { return userData; }

    public void setUserData(String userData) { this.userData = userData; }

    public String getServerId() { return serverId; }

    public void setServerId(String serverId) { this.serverId = serverId; }

    public void setUserName(String userName) { this.userName = userName; }

    @Override
    public String toString() {
        return "OrderInfo(" + productId + ", id " + orderId + ", status " + orderStatus + ", pids " + sdkPids
                + ", server " + serverId + ", role " + userName + ")";
    }
}
