/*
 * Stand-in for UniSDK's JfGas, the client of JF's order service (a billing service, not rebuilt): it
 * hands out a new order id for an order, answered on the main thread as {"code": 200, "sn": id}.
 */
package com.netease.ntunisdk.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

public class JfGas {
    public interface CreateOrderCallback {
        void callbackResult(String result);
    }

    private static final AtomicInteger orders = new AtomicInteger();
    private final SdkBase channel;

    public JfGas(SdkBase channel) {
        this.channel = channel;
    }

    public void createOrder(OrderInfo order, CreateOrderCallback callback) {
        String sn = "JF-" + channel.getChannel() + "-" + orders.incrementAndGet();
        new Handler(Looper.getMainLooper()).post(() -> callback.callbackResult("{\"code\":200,\"sn\":\"" + sn + "\"}"));
    }
}
