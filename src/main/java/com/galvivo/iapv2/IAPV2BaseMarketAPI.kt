/*
 * Serves as the shared base for IAP v2 market backends. It holds the selected market, an
 * initialization flag and a cache of shops keyed by location code. Subclasses implement the market
 * operations. internalShopInfo turns products into a JSON request, sends it through
 * IAPV2Network.shop and caches the returned shop. It then fetches the balance through
 * IAPV2Impl.getBalanceInfo and reports both on the main thread. The product lookups only scan that
 * cache, so they find nothing until a shop request has succeeded.
 */
package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.iapv4.MarketProduct
import com.galvivo.logger.LoggerImpl
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class IAPV2BaseMarketAPI {
    /**
     * Reading this before setMarket throws UninitializedPropertyAccessException, so callers should
     * check isMarketValueInitialized first.
     */
    internal lateinit var market: IAPV2Impl.IAPV2Market
    /**
     * Keys are the response's location code upper-cased with Locale.US, or the caller's code as
     * passed when the response has none. A later shop under the same key replaces the earlier one.
     */
    internal var shopHashMap: HashMap<String, IAP.IAPShop> = HashMap()

    internal val isMarketValueInitialized: Boolean
        get() = ::market.isInitialized

    /**
     * In this class only setInitialized and onDestroy change the flag.
     */
    internal var isInitialized = false

    open fun isInitialized(): Boolean = isInitialized

    fun setInitialized(initialized: Boolean) { isInitialized = initialized }

    fun isMarketValueInitialized(): Boolean = isMarketValueInitialized

    fun getMarket(): IAPV2Impl.IAPV2Market = market

    fun setMarket(market: IAPV2Impl.IAPV2Market) { this.market = market }

    abstract fun initialize(listener: IAP.IAPMarketInfoListener)
    abstract fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener)
    abstract fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener)
    abstract fun restore(listener: IAPV2Impl.InternalRestoreListener)
    abstract fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener)
    abstract fun showMarketSelection(listener: IAP.IAPMarketInfoListener)
    abstract fun showCharge(listener: IAP.IAPBalanceInfoListener)

    open fun onResume(activity: Activity) {}
    open fun onPause(activity: Activity) {}
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * Subclasses that override this should call super, or the flag stays true after destroy.
     */
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }

    open fun getShop(): HashMap<String, IAP.IAPShop> = shopHashMap

    /**
     * Scans every cached shop and skips shops whose productList is null. When several shops share
     * a gamePid, the first one in HashMap iteration order wins.
     */
    open fun getProductInfo(gamePid: String): IAP.IAPProduct? {
        LoggerImpl.d("[HiveIAP] getProductInfo (gamePid) :$gamePid")

        shopHashMap.values.forEach { iapShop ->
            iapShop.productList?.forEach {
                // The return inside the forEach lambdas is non-local, so it leaves the whole
                // method on the first match.
                if (it.gamePid == gamePid) { return it}
            }
        }

        return null
    }

    open fun getProductInfoByMarketPid(marketPid: String): IAP.IAPProduct? {
        LoggerImpl.d("[HiveIAP] getProductInfoByMarketPid (marketPid) :$marketPid")

        shopHashMap.values.forEach { iapShop ->
            iapShop.productList?.forEach {
                if (it.marketPid == marketPid) { return it}
            }
        }

        return null
    }

    /**
     * Every listener call here is posted through a main-looper Handler, so it runs later even when
     * this is called on the main thread.
     */
    protected fun <T: MarketProduct> internalShopInfo(subLogTag: String, baseStoreProducts: ArrayList<T>, locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.d("[HiveIAP] internal $subLogTag shopInfo")

        val handler = Handler(Looper.getMainLooper())

        val requestObject = JSONObject()
        val requestMarketProducts = JSONArray()

        // A JSONException from toJSONObject or put ends the method before any network request is
        // sent. It reports INVALID_PARAM with a null shop and balance 0.
        try {
            baseStoreProducts.forEach { requestMarketProducts.put(it.toJSONObject()) }

            requestObject.put("location_code", locationCode)
            requestObject.put("market_product_list", requestMarketProducts)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag shopInfo Error : $e")
            handler.post {
                listener.onIAPShopInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPShopInfoParamJsonException,
                    "[HiveIAP] $subLogTag shopInfo Error : $e"), null, 0)
            }
            return
        }

        IAPV2Network.shop(requestObject) { resultApi, shop, shopFromResponse ->
            LoggerImpl.dL("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: ${shop.response}")
            LoggerImpl.dR("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: ${shop.response.result}")

            // A failed response or a missing parsed shop both count as failure. In either case the
            // cache is left unchanged.
            if (!shop.response.isSuccess || shopFromResponse == null) {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_SHOP error: $resultApi")
                handler.post { listener.onIAPShopInfo(resultApi, null, 0) }
            } else {
                LoggerImpl.d("[HiveIAP] $subLogTag ShopInfo REQUEST_SHOP was successful.")
                // For example, a response code "kr" is stored under "KR". With no response code, a
                // caller's "kr" stays "kr".
                val shopKey = shopFromResponse.locationCode?.uppercase(Locale.US) ?: locationCode
                shopHashMap[shopKey] = shopFromResponse

                // The balance call's result code is ignored. The shop's resultApi is reported with
                // whatever balance comes back, even if the balance request failed.
                IAPV2Impl.getBalanceInfo(object : IAP.IAPBalanceInfoListener {
                    override fun onIAPBalance(result: ResultAPI, balance: Int) {
                        handler.post { listener.onIAPShopInfo(resultApi, shopFromResponse, balance) }
                    }
                })
            }
        }
    }
}
