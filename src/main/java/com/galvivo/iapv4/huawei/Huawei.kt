/*
 * Connects the shared IAPV4 market interface to the Huawei in-app purchase service. marketConnect
 * must succeed first: it loads consumable and subscription product details through
 * HuaweiStoreHelper into a map keyed by product id. Later calls use that map to filter product
 * lists, pick the Huawei product to buy and decide how to finish a transaction. Purchases,
 * restores and finishes each run asynchronously through the helper and report back through
 * IAPV4Impl with a ResultAPI and, on success, HuaweiReceipt objects. A single isPurchasing flag,
 * shared by both purchase entry points, allows only one purchase flow at a time.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4PurchaseParam
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OrderStatusCode
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * A singleton, so the helper, the product map and the isPurchasing flag are shared by every caller
 * in the process.
 */
object Huawei : BaseMarketAPI() {
    /**
     * Handles every call to the Huawei IAP client here. Its carrierId and carrierCountry are
     * copied into each receipt this object builds.
     */
    private val huaweiStoreHelper = HuaweiStoreHelper()
    /**
     * Only a successful marketConnect fills this map, and nothing here removes entries. A later
     * connect therefore adds to or overwrites earlier entries instead of clearing them.
     */
    private val huaweiStoreProducts = ConcurrentHashMap<String, HuaweiStoreProduct>()

    /**
     * Every path sets initialized before calling the listener, and every path passes the same
     * one-item type list.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.d("[Huawei] Huawei marketConnect")
        // Holds only the current market's type, and every listener call below reuses it.
        val iapV4Types = ArrayList<IAPV4Type>().apply {
            add(market.iapType)
        }
        // Fails before contacting Huawei only when both id lists are empty. One consumable id and
        // zero subscription ids still proceed.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            val msg = "[HiveIAP] Huawei pids is nothing."
            LoggerImpl.e(msg)
            initialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, msg),
                iapV4Types
            )
            return
        }

        // Two asynchronous steps run in order: the environment check, then the product lookup.
        // Products are requested only when the environment reports ready.
        huaweiStoreHelper.isHuaweiEnvReady { isHuaweiEnvReady ->
            if (isHuaweiEnvReady) {
                huaweiStoreHelper.obtainProductInfo(
                    market.marketPidList,
                    market.marketSubscriptionPidList
                ) { success, consumableProducts, subscriptionProducts ->
                    if (success) {
                        // Any exception while wrapping or storing products turns the whole connect
                        // into a failure. Products already stored before the exception stay in the
                        // map.
                        try {
                            consumableProducts.forEach {
                                val huaweiStoreProduct = HuaweiStoreProduct(it)
                                LoggerImpl.d("[HiveIAP] Huawei consumable StoreProduct:\n $huaweiStoreProduct")
                                huaweiStoreProducts[it.productId] = huaweiStoreProduct
                            }
                            // Subscriptions are written after consumables. If a productId appears
                            // in both lists, the subscription entry is the one that remains.
                            subscriptionProducts.forEach {
                                val huaweiStoreProduct = HuaweiStoreProduct(it)
                                LoggerImpl.d("[HiveIAP] Huawei subscription StoreProduct:\n $huaweiStoreProduct")
                                huaweiStoreProducts[it.productId] = huaweiStoreProduct
                            }
                            // Set only after every returned product has been stored, so a true
                            // value means the map reflects this lookup.
                            initialized = true
                            listener.onIAPV4MarketInfo(ResultAPI(), iapV4Types)
                        } catch (e: Exception) {
                            val msg = "[HiveIAP] Huawei obtain ProductInfo exception($e)."
                            LoggerImpl.e(msg)
                            initialized = false
                            listener.onIAPV4MarketInfo(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4FailMarketConnect,
                                    msg
                                ),
                                iapV4Types
                            )
                        }
                    } else {
                        val msg = "[HiveIAP] Huawei obtain ProductInfo failed."
                        LoggerImpl.e(msg)
                        initialized = false
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailMarketConnect,
                                msg
                            ),
                            iapV4Types
                        )
                    }
                }
            } else {
                val msg = "[HiveIAP] Huawei env not ready."
                LoggerImpl.e(msg)
                initialized = false
                listener.onIAPV4MarketInfo(
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, msg),
                    iapV4Types
                )
            }
        }
    }

    /**
     * Set just before the purchase intent starts and cleared in its callback. A second purchase
     * request during that window is rejected as in progress.
     */
    private var isPurchasing = false

    /**
     * Returns only the consumable entries of the map. Before a successful marketConnect the
     * filtered list is empty.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Huawei getProductInfo")
        internalProductInfo(
            "Huawei",
            ArrayList(huaweiStoreProducts.values.filter { it.huaweiProduct.priceType == IapClient.PriceType.IN_APP_CONSUMABLE }),
            listener
        )
    }

    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        internalPurchase(marketPid, iapPayload, listener)
    }

    /**
     * Same as getProductInfo, but keeps only entries whose price type is subscription.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] Huawei getSubscriptionProductInfo")
        internalSubscriptionProductInfo(
            "Huawei",
            ArrayList(huaweiStoreProducts.values.filter { it.huaweiProduct.priceType == IapClient.PriceType.IN_APP_SUBSCRIPTION }),
            listener
        )
    }

    /**
     * Subscriptions use the same purchase path as consumables. Only marketPid and iapPayload are
     * read from param.
     */
    override fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] Huawei purchaseSubscription: $param")
        internalPurchase(param.marketPid, param.iapPayload, listener)
    }

    /**
     * Validates the request, blocks concurrent purchases, launches the Huawei purchase with an
     * account-tagged payload, and maps the order status code to a ResultAPI and an optional
     * receipt.
     */
    private fun internalPurchase(
        marketPid: String,
        iapPayload: String?,
        listener: IAPV4PurchaseListener
    ) {
        // Returns without touching isPurchasing, so the purchase already in flight is unaffected.
        if (isPurchasing) {
            val msg = "[HiveIAP] Huawei purchase error: now Purchasing!"
            LoggerImpl.e(msg)
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    msg
                ), null, listener
            )
            return
        }
        // The purchase needs both the base-class product record and the Huawei store product. The
        // store lookup runs only when the first one exists.
        val product = getProductInfo(marketPid)
        var storeProduct: HuaweiStoreProduct? = null
        if (product != null) {
            LoggerImpl.i("[HiveIAP] Huawei purchase marketPid: $marketPid")
            storeProduct = huaweiStoreProducts[marketPid]
        }
        // A blank id, a missing product record or a missing store product all yield INVALID_PARAM
        // with IAPV4EmptyParamMarketPID.
        if (marketPid.isNotBlank() && product != null && storeProduct != null) {
            // Only the iL log line includes iapPayload.
            LoggerImpl.iL("[HiveIAP] Huawei purchase: $marketPid, iapPayload: $iapPayload")
            LoggerImpl.iR("[HiveIAP] Huawei purchase: $marketPid")
        } else {
            val msg =
                "[HiveIAP] Huawei purchase error: need product info for market pid: $marketPid, $product, $storeProduct"
            LoggerImpl.wL(msg)
            LoggerImpl.wR("[HiveIAP] Huawei purchase error: need product info for market pid:")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    msg
                ), null, listener
            )
            return
        }
        // Set only after validation passes, so a rejected request never blocks a later one.
        isPurchasing = true
        // The developer payload carries the account uuid of the current user
        val developerPayload: String = JSONObject().put(
            HiveKeys.KEY_account_uuid,
            HiveLifecycle.getAccount().getAccountUuid()
        ).toString()
        // The callback receives a success flag, an exception and the purchase result. It is the
        // only place isPurchasing is cleared.
        huaweiStoreHelper.createPurchaseIntent(
            storeProduct.huaweiProduct,
            developerPayload
        ) { baseResult, exception, result ->
            var responseResult = ResultAPI()
            // Stays null for every outcome except ORDER_STATE_SUCCESS.
            var receipt: IAPV4Receipt? = null
            // If the call failed or returned no result, the exception text goes into a payment
            // failure.
            if (baseResult && result != null) {
                when (result.returnCode) {
                    // The user backing out is reported as CANCELED rather than as a failure.
                    OrderStatusCode.ORDER_STATE_CANCEL -> {
                        val msg = "[HiveIAP] Huawei purchase canceled. ${result.errMsg}"
                        responseResult =
                            ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, msg)
                    }
                    // An already-owned product tells the caller to restore it instead of buying it
                    // again.
                    OrderStatusCode.ORDER_PRODUCT_OWNED -> {
                        val msg = "[HiveIAP] Huawei need restore. ${result.errMsg}"
                        responseResult =
                            ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, msg)
                    }
                    OrderStatusCode.ORDER_STATE_FAILED -> {
                        val msg = "[HiveIAP] Huawei purchase failed. ${result.errMsg}"
                        responseResult =
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FailPayment,
                                msg
                            )
                    }
                    // On success responseResult keeps its default ResultAPI(). The receipt carries
                    // the purchase data, its signature, the caller's iapPayload and a false flag,
                    // which restored receipts do not pass.
                    OrderStatusCode.ORDER_STATE_SUCCESS -> {
                        receipt =
                            HuaweiReceipt(
                                market.iapType,
                                product,
                                result.inAppPurchaseData,
                                result.inAppDataSignature,
                                huaweiStoreHelper.carrierId,
                                huaweiStoreHelper.carrierCountry,
                                iapPayload,
                                false
                            )
                    }
                    else -> {
                        // Any other status code becomes a payment failure, with the numeric code
                        // in the message to aid diagnosis.
                        val msg =
                            "[HiveIAP] Huawei purchase failed.(${result.returnCode}): ${result.errMsg}"
                        responseResult =
                            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, msg)
                    }
                }
            } else {
                val msg = "[HiveIAP] Huawei purchase failed: $exception"
                LoggerImpl.w(msg)
                responseResult =
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, msg)
            }
            // Cleared before onPurchaseFinish, so a listener can start another purchase from
            // inside its callback.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(responseResult, receipt, listener)
        }
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Huawei restore")
        internalRestore(IapClient.PriceType.IN_APP_CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] Huawei restoreSubscription")
        internalRestore(IapClient.PriceType.IN_APP_SUBSCRIPTION, listener)
    }

    /**
     * Queries owned purchases of one price type and turns each known one into a receipt. The
     * product list holds triples of product id, purchase data and signature.
     */
    private fun internalRestore(
        @IapClient.PriceType priceType: Int,
        listener: IAPV4RestoreListener
    ) {
        huaweiStoreHelper.obtainOwnedPurchases(priceType) { baseResult, exception, productList ->
            val iapV4Receipts = ArrayList<IAPV4Receipt>()
            val resultAPI: ResultAPI
            if (baseResult) {
                // A successful query with nothing owned is reported as RESTORE_NOT_OWNED, not as
                // an error.
                if (productList.isEmpty()) {
                    resultAPI =
                        ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                } else {
                    // Owned items with no product record are skipped silently. With two owned
                    // items and one unknown, one receipt is returned with success.
                    productList.forEach { p ->
                        val product = getProductInfo(p.first)
                        if (product != null) {
                            iapV4Receipts.add(
                                HuaweiReceipt(
                                    market.iapType,
                                    product,
                                    p.second,
                                    p.third,
                                    huaweiStoreHelper.carrierId,
                                    huaweiStoreHelper.carrierCountry
                                )
                            )
                        }
                    }
                    // If every owned item was skipped, the result is the same as owning nothing.
                    resultAPI = if (iapV4Receipts.isEmpty()) {
                        ResultAPI(
                            ResultAPI.RESTORE_NOT_OWNED,
                            ResultAPI.Code.IAPV4NothingToRestore
                        )
                    } else {
                        ResultAPI()
                    }
                }
            } else {
                resultAPI = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailToRestore,
                    "[HiveIAP] Huawei restore failed. $exception"
                )
            }
            // The receipt list is null only when the query failed. A successful query with no
            // receipts passes an empty list.
            IAPV4Impl.onRestoreFinish(
                resultAPI,
                if (baseResult) iapV4Receipts else null,
                listener
            )
        }
    }

    /**
     * Subscriptions are acknowledged without any Huawei call. Consumables are consumed by looking
     * up the owned purchase for marketPid and using its purchase token.
     */
    override fun transactionFinish(
        marketPid: String,
        listener: IAPV4TransactionFinishListener
    ) {
        LoggerImpl.d("[HiveIAP] Huawei transactionFinish : $marketPid")
        // Looks in the Huawei product map, not the base-class product records, so the price type
        // decides the path.
        val storeProduct = huaweiStoreProducts[marketPid]
        if (storeProduct != null) {
            // Subscriptions are not consumed. Success is reported at once with a null receipt.
            if (storeProduct.huaweiProduct.priceType == IapClient.PriceType.IN_APP_SUBSCRIPTION) {
                val msg = "[HiveIAP] Huawei transactionFinish subscription : $marketPid"
                LoggerImpl.d(msg)
                IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, null, listener)
            } else {
                // Re-queries owned purchases of the same price type, because the token to consume
                // comes from the current ownership data.
                huaweiStoreHelper.obtainOwnedPurchases(storeProduct.huaweiProduct.priceType) { baseResult, exception, productList ->
                    val filterList = productList.filter { it.first == marketPid }
                    // A failed query and no matching entry both end as IAPV4FinishMarketPidEmpty.
                    // The message includes the exception, which may be null.
                    if (baseResult && filterList.isNotEmpty()) {
                        // Covers parsing the purchase data string into InAppPurchaseData and
                        // starting the consume call. A parse exception is reported as
                        // IAPV4ResponseError.
                        try {
                            huaweiStoreHelper.consumeOwnedPurchase(
                                InAppPurchaseData(filterList[0].second).purchaseToken
                            ) { baseResult2, exception2 ->
                                var result: IAPV4Receipt? = null
                                val resultAPI: ResultAPI
                                // A successful consume is reported as success even when no product
                                // record is found. In that case the receipt is null.
                                if (baseResult2) {
                                    val product = getProductInfo(marketPid)
                                    if (product != null) {
                                        result = HuaweiReceipt(
                                            market.iapType,
                                            product,
                                            filterList[0].second,
                                            filterList[0].third,
                                            huaweiStoreHelper.carrierId,
                                            huaweiStoreHelper.carrierCountry
                                        )
                                    }
                                    resultAPI = ResultAPI()
                                } else {
                                    // The consume call failed, so the purchase may still be owned,
                                    // and the result is IAPV4ResponseError.
                                    val msg =
                                        "[HiveIAP] Huawei transactionFinish failed : $exception2"
                                    LoggerImpl.w(msg)
                                    resultAPI = ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.IAPV4ResponseError,
                                        msg
                                    )
                                }
                                IAPV4Impl.onTransactionFinish(
                                    resultAPI,
                                    marketPid,
                                    result,
                                    listener
                                )
                            }
                        } catch (e: Exception) {
                            val msg =
                                "[HiveIAP] Huawei transactionFinish (exception)- $e : $marketPid"
                            LoggerImpl.w(msg)
                            IAPV4Impl.onTransactionFinish(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4ResponseError,
                                    msg
                                ),
                                marketPid,
                                null,
                                listener
                            )
                        }
                    } else {
                        val msg =
                            "[HiveIAP] Huawei transactionFinish - not owned purchase item : $marketPid, ($exception)"
                        LoggerImpl.w(msg)
                        IAPV4Impl.onTransactionFinish(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                                msg
                            ),
                            marketPid,
                            null,
                            listener
                        )
                    }
                }
            }
        } else {
            // Reached when marketConnect never stored this id, for example because it did not
            // succeed or the id was not in its lists.
            val msg = "[HiveIAP] Huawei transactionFinish - store product missing : $marketPid"
            LoggerImpl.w(msg)
            IAPV4Impl.onTransactionFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4ProductNotExist,
                    msg
                ),
                marketPid,
                null,
                listener
            )
        }
    }

    /**
     * Passes activity results straight to the helper, which owns the purchase intent flow.
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        huaweiStoreHelper.onActivityResult(activity, requestCode, resultCode, data)
    }
}
