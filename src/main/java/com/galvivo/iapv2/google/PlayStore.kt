/*
 * Connects the game's in-app purchase layer to the Google Play Billing Library for consumable
 * in-app products, as a single shared market object. initialize opens the billing connection
 * through PlayStoreHelper, queries product details for every configured market pid and caches them
 * in playStoreProducts, which getShopInfo, purchase and restore later read. purchase launches the
 * billing flow, and finishPurchase sends the outcome through IAPV2Network, consumes the item once
 * that call reports the transaction finished, and hands the result to IAPV2Impl. restore queries
 * owned in-app purchases, sends each one synchronously, consumes those that finish and reports
 * them in one batch. The isPurchasing and isRestoring flags stop purchase and restore from
 * overlapping, and every path that reports a purchase or restore result clears both flags before
 * reporting.
 */
package com.galvivo.iapv2.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP.IAPBalanceInfoListener
import com.galvivo.IAP.IAPMarketInfoListener
import com.galvivo.IAP.IAPProduct
import com.galvivo.IAP.IAPShopInfoListener
import com.galvivo.IAP.IAPType
import com.galvivo.ResultAPI
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Impl
import com.galvivo.iapv2.IAPV2Impl.InternalPurchaseListener
import com.galvivo.iapv2.IAPV2Impl.InternalRestoreListener
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.google.PlayStoreHelper
import com.galvivo.iapv4.google.PlayStoreProduct
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Google PlayStore 인앱 처리
 */
object PlayStore : IAPV2BaseMarketAPI() {

    /**
     * Connection, queries, consume and restore work run on Default, and some listener calls in
     * initialize are switched to Main with withContext.
     */
    private val defaultDispatcher = Dispatchers.Default
    private val mainDispatcher = Dispatchers.Main

    /**
     * Wraps the billing client. It is created once in init and is given the activity that
     * HiveActivity reports as most recent when this object is first touched.
     */
    private val playStoreHelper: PlayStoreHelper
    /**
     * Cache of product details keyed by the market's productId. initialize fills it, and
     * getShopInfo, purchase and the consume steps read it. It is never cleared: a later query
     * overwrites matching entries. A market pid missing from this cache makes purchase fail with
     * IAPNeedShopInitialize.
     */
    private val playStoreProducts = HashMap<String, PlayStoreProduct>()

    /**
     * Set when a billing flow starts and cleared on every exit of finishPurchase and in onDestroy.
     * While it is true, purchase and restore answer IN_PROGRESS instead of starting.
     */
    private var isPurchasing: Boolean = false
    /**
     * Set by restore before its coroutine starts and cleared on each exit of that coroutine. It
     * blocks purchase and a second restore in the same way.
     */
    private var isRestoring: Boolean = false

    init {
        LoggerImpl.d("[HiveIAP] create PlayStore")
        // Purchase results reach finishPurchase through the callback passed to purchaseFlow on
        // each call, so the update listener given to the helper does nothing here.
        val purchaseUpdateListener: () -> Unit = {}
        playStoreHelper = PlayStoreHelper(HiveActivity.getRecentActivity(), purchaseUpdateListener)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] PlayStore resume")
        // Lifecycle reaches the helper after the base class has handled resume.
        playStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore pause")
        // On pause the helper is notified before the base class, the reverse of the order in
        // onResume.
        playStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore destroy")
        // All three flags are reset. A later initialize then runs the full product query instead
        // of the already-initialized shortcut, and no stale in-progress flag blocks purchase or
        // restore.
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        playStoreHelper.onDestroy()
        super.onDestroy(activity)
    }

    override fun initialize(listener: IAPMarketInfoListener) {
        // The listener is called once on every path, and marketTypes always holds only
        // GOOGLE_PLAYSTORE.
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")

        val marketTypes = ArrayList<IAPType>()
        marketTypes.add(IAPType.GOOGLE_PLAYSTORE)
        // With no configured market pids there is nothing to query, so setup fails at once on the
        // calling thread with IAPFailMarketInitialize, and the billing connection is never
        // started.
        if (market.marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")
            isInitialized = false
            listener.onIAPMarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPFailMarketInitialize,
                    "[HiveIAP] PlayStore pids is nothing"
                ), marketTypes
            )
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] PlayStore pid : $pid")
        }

        // The rest of setup runs off the calling thread, so initialize returns before the listener
        // is called, except in the empty-pid case above.
        CoroutineScope(defaultDispatcher).launch {

            // Play Store 연결 시작.
            LoggerImpl.i("[HiveIAP] PlayStore starting setup")
            // Suspends until the connection attempt completes. A false result fails setup and
            // leaves the cached products as they were.
            val connectResultBoolean = playStoreHelper.awaitStartConnection()
            if (!connectResultBoolean) {
                LoggerImpl.w("[HiveIAP] PlayStore connection failed")
                isInitialized = false
                listener.onIAPMarketInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPPlayStoreSetupFail,
                        "[HiveIAP] PlayStore connection failed"
                    ), marketTypes
                )
                return@launch
            }

            // 연결이 이미 완료된 경우,
            if (isInitialized) {
                // The connection is started again on every call, but a setup that already
                // succeeded is not repeated: the product query is skipped and success is reported
                // with the existing cache.
                LoggerImpl.i("[HiveIAP] PlayStore was isInitialized, skip.")
                listener.onIAPMarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore success (skip)"
                    ), marketTypes
                )
                return@launch
            }

            // Get available product details
            val productQueryList = ArrayList<String>()
            // Every configured pid is queried as a consumable in-app product in a single request.
            for (marketPid in market.marketPidList) {
                productQueryList.add(marketPid)
            }

            // 소모성 상품 정보 조회
            val consumableProductDetailsList =
                playStoreHelper.awaitQueryConsumableProductDetails(productQueryList)

            // Only a null list counts as a failed query. An empty or partial list is accepted and
            // setup still succeeds.
            if (null == consumableProductDetailsList) {
                LoggerImpl.w("[HiveIAP] PlayStore consumable query product detail error")
                isInitialized = false
                withContext(mainDispatcher) {
                    listener.onIAPMarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPPlayStoreQueryInventoryFail,
                            "[HiveIAP] PlayStore consumable query product detail error"
                        ), marketTypes
                    )
                }
                return@launch
            }


            // 소모성 ----------------------------------------------------------------------------------------------------------------------
            // in-app 소모성 상품의 정보(가격 등)를 등록
            for (productDetails in consumableProductDetailsList) {
                // The key is the market's productId. purchase looks it up through
                // productInfo.marketPid, and the restore consume step uses the same key.
                playStoreProducts[productDetails.productId] = PlayStoreProduct(productDetails)
                LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[${productDetails.productId}]: $productDetails")
            }

            // Check product index
            for (marketPid in market.marketPidList) {
                // This loop only logs which configured pids the market returned. A missing pid
                // does not fail setup, but a later purchase of it fails with
                // IAPNeedShopInitialize.
                if (playStoreProducts.containsKey(marketPid)) {
                    LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[${marketPid}]: ${playStoreProducts[marketPid]}")
                } else {
                    LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[${marketPid}]: does not exist")
                }
            }


            LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")

            // Complete Success
            isInitialized = true
            // This is the only place isInitialized becomes true, and it is set just before success
            // is reported on the main thread.
            withContext(mainDispatcher) {
                listener.onIAPMarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore success"
                    ), marketTypes
                )
            }
        }
    }

    override fun getShopInfo(locationCode: String, listener: IAPShopInfoListener) {
        LoggerImpl.d("[HiveIAP] PlayStore shopInfo")
        // Passes every cached product to the base class's internalShopInfo, in the HashMap's
        // unspecified order. Before initialize succeeds this list is empty.
        internalShopInfo(
            "PlayStore", ArrayList(playStoreProducts.values),
            locationCode, listener
        )
    }

    @Synchronized
    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $pid")
        // 결제/복원 중이면 Block
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Purchasing!")
            IAPV2Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressPurchasing,
                    "[HiveIAP] PlayStore purchase error: now Purchasing!"
                ), null, listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Restoring!")
            IAPV2Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressRestoring,
                    "[HiveIAP] PlayStore purchase error: now Restoring!"
                ), null, listener
            )
            return
        }


        // pid is the game pid. getProductInfo maps it to an IAPProduct whose marketPid is the key
        // into playStoreProducts. For example, if initialize got no details for that market pid,
        // productDetails is null and the check below fails.
        val productInfo = getProductInfo(pid)
        val playStoreProduct = playStoreProducts[productInfo?.marketPid]
        val productDetails = playStoreProduct?.productDetails


        // A blank pid, an unknown game pid or missing cached details all fail before isPurchasing
        // is set, so there is no flag to clear on this path.
        if (pid.isBlank() || productInfo == null || productDetails == null) {
            LoggerImpl.w("[HiveIAP] PlayStore purchase error: need product info for pid: $pid")
            IAPV2Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPNeedShopInitialize,
                    "[HiveIAP] PlayStore purchase error: need product info for pid"
                ), null, listener
            )
            return
        }

        LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $pid")
        // Set only after every check has passed. Each path of finishPurchase clears it before
        // calling IAPV2Impl.onPurchaseFinish.
        isPurchasing = true
        // The helper receives the single product's details and the current account uuid. Its
        // callback passes the billing outcome to finishPurchase together with the game product and
        // cached product already resolved above.
        playStoreHelper.purchaseFlow(
            HiveActivity.getRecentActivity(),
            productDetails,
            null,
            null,
            HiveLifecycle.getAccount().getAccountUuid()
        ) { result: BillingResult, purchase: Purchase? ->
            finishPurchase(
                productInfo,
                playStoreProduct,
                result,
                purchase,
                listener
            )

        }
    }


    /**
     * Maps the billing outcome to a ResultAPI. OK with PURCHASED gives success, and OK with
     * PENDING gives ITEM_PENDING. Any other state under OK gives IAPFailPayment, and USER_CANCELED
     * gives CANCELED. ITEM_ALREADY_OWNED gives NEED_RESTORE, and every other code gives
     * IAPFailPayment with the code in the message. A failure then sends a failure record and
     * finishes. Otherwise the receipt is sent, the item consumed and the result reported.
     */
    private fun finishPurchase(
        gameProduct: IAPProduct,
        playStoreProduct: PlayStoreProduct?,
        billingResult: BillingResult,
        purchase: Purchase?,
        listener: InternalPurchaseListener
    ) {

        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")


        val resultApi: ResultAPI


        // Validate
        if (BillingClient.BillingResponseCode.OK == billingResult.responseCode && purchase != null) {


            // A result code of OK alone is not enough: with a null purchase it falls through to
            // the final else and becomes IAPFailPayment.
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                    resultApi =
                        ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.Success,
                            "[HiveIAP] PlayStore purchase successful"
                        )
                }

                Purchase.PurchaseState.PENDING -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                    // If ITEM_PENDING does not count as resultApi.isFailure, a pending purchase
                    // goes on to the send-and-consume path like a completed one.
                    resultApi =
                        ResultAPI(
                            ResultAPI.ITEM_PENDING,
                            ResultAPI.Code.IAPV4PlayStorePending,
                            "[HiveIAP] PlayStore purchase PENDING"
                        )
                }

                else -> {
                    LoggerImpl.w("[HiveIAP] PlayStore purchase UNSPECIFIED_STATE")
                    resultApi =
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPFailPayment,
                            "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE"
                        )
                }
            }
        } else if (BillingClient.BillingResponseCode.USER_CANCELED == billingResult.responseCode) {

            // Handle an error caused by a user canceling the purchase flow.
            LoggerImpl.w("[HiveIAP] PlayStore purchase user canceled")
            resultApi =
                ResultAPI(
                    ResultAPI.CANCELED,
                    ResultAPI.Code.IAPCancelPayment,
                    "[HiveIAP] PlayStore purchase user canceled"
                )
        } else if (BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED == billingResult.responseCode) {

            LoggerImpl.w("[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
            // An owned consumable has not been consumed yet, so the caller is pointed to restore,
            // which consumes owned in-app purchases after sending them.
            resultApi =
                ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPNeedRestore,
                    "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                )
        } else {

            // Any other response code ends here, including billing errors and an OK that came with
            // no purchase, and the message carries the numeric code.
            val message = "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}"
            LoggerImpl.w(message)
            resultApi =
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, message)
        }


        // Result 가 실패이거나 purchase 가 없을때
        if (resultApi.isFailure || null == purchase) {

            // 실패할때도 결과를 등록
            try {
                //     - purchase_status: 인앱 구매 상태
                //         - 1 구매 성공 O
                //         - 0 구매 실패 X
                val body = JSONObject()
                // The failure record uses purchase status 0 and a JSON null receipt, and carries
                // the market's debugMessage. playStoreProduct cannot be null here, because
                // purchase only starts a flow when its productDetails exist.
                put(body, HiveKeys.KEY_receipt, JSONObject.NULL)
                put(body, HiveKeys.KEY_pid, gameProduct.gamePid)
                put(body, HiveKeys.KEY_price, gameProduct.price)
                put(body, HiveKeys.KEY_currency, gameProduct.currency)
                put(body, HiveKeys.KEY_market_pid, playStoreProduct?.productId)
                put(body, HiveKeys.KEY_market_purchase_status, 0)
                put(body, HiveKeys.KEY_market_fail_msg, billingResult.debugMessage)
                put(body, HiveKeys.KEY_request_type, 1) // 1: purchase, 2: restore
                put(body, HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                put(
                    body,
                    HiveKeys.KEY_additionalinfo,
                    listener.additionalInfo
                ) // 추가정보

                // The result given to the listener below is the billing result computed above; it
                // does not depend on this reply.
                IAPV2Network.purchase(
                    body
                ) { purchaseResultApi: ResultAPI, _, _, _, _ ->

                    // 구매관련 내역 전송은 실패해도 반환값을 주지않습니다.
                    LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log) : $purchaseResultApi")
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: $e")
            }

            // Both flags are cleared before reporting, so the listener can start a new purchase or
            // restore from inside its callback.
            isPurchasing = false
            isRestoring = false
            IAPV2Impl.onPurchaseFinish(resultApi, null, listener)
            return
        }


        //------------------------------------------------------------------------------------------------------------

        try {
            // IAPV2 Server Post 로 transaction 전송
            val bodyRequestTransaction = JSONObject()
            // The receipt pairs the purchase's original JSON with its signature, the same form
            // that restore sends.
            val transactionReceipt = JSONObject()
            put(transactionReceipt, HiveKeys.KEY_purchase_data, purchase.originalJson)
            put(transactionReceipt, HiveKeys.KEY_signature, purchase.signature)
            put(bodyRequestTransaction, HiveKeys.KEY_receipt, transactionReceipt)
            put(bodyRequestTransaction, HiveKeys.KEY_pid, gameProduct.gamePid)
            put(bodyRequestTransaction, HiveKeys.KEY_price, gameProduct.price)
            put(bodyRequestTransaction, HiveKeys.KEY_currency, gameProduct.currency)
            // Only the first product id of the purchase is used. The billing flow was launched for
            // one product, and this same id is consumed later.
            put(
                bodyRequestTransaction,
                HiveKeys.KEY_market_pid,
                purchase.products[0]
            )
            put(bodyRequestTransaction, HiveKeys.KEY_market_purchase_status, 1)
            put(
                bodyRequestTransaction,
                HiveKeys.KEY_request_type,
                1
            ) // 1: purchase, 2: restore
            put(bodyRequestTransaction, HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
            put(
                bodyRequestTransaction,
                HiveKeys.KEY_additionalinfo,
                listener.additionalInfo
            ) // 추가정보

            // transactionId and isTransactionFinish come from the network reply. Only a finished
            // transaction goes on to consume, and every other reply is reported as it is.
            IAPV2Network.purchase(
                bodyRequestTransaction
            ) { resultApiPost: ResultAPI, _, gameProductPost: IAPProduct?, transactionId: String?, isTransactionFinish: Boolean ->
                LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $resultApi")

                //-----------------------------------------------------------------------------

                CoroutineScope(defaultDispatcher).launch {

                    // 고객센터로 접수된 결제ID 입니다. & 나머지 Error
                    if (!isTransactionFinish) {

                        // Error
                        LoggerImpl.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: $resultApi")
                        // When the transaction is not finished, the network's result is reported
                        // and the purchase is not consumed. It therefore stays owned, and a later
                        // restore will find it and send it again.
                        isPurchasing = false
                        isRestoring = false
                        IAPV2Impl.onPurchaseFinish(resultApiPost, null, listener)
                    } else {

                        // HiveSDKServer 로의 transaction 전송이 끝난 상황 (Result OK || Error || 접수중)


                        //-----------------------------------------------------------------------------

                        // Fetch 까지 성공했음.
                        LoggerImpl.d("[HiveIAP] PlayStore purchase isTransactionFinish : $isTransactionFinish")

                        // 소모성 아이템이므로 Consume 을 진행.
                        val consumeAnswer = playStoreHelper.awaitConsumePurchase(purchase.products[0])

                        // Consume 성공 여부
                        val consumeResult = consumeAnswer.first

                        // consumeAnswer.first is the consume BillingResult. The receipt reported
                        // on success comes from the original purchase, not from the consume
                        // answer.
                        val consumeResultApi: ResultAPI
                        var marketProduct: MarketProduct? = null

                        // A successful consume reports the billing result from above with the
                        // cached product. A failed consume leaves the item owned and reports
                        // NEED_RESTORE with no product.
                        if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // 성공함, 아이템 주기.
                            LoggerImpl.i("[HiveIAP] PlayStore purchase successful")
                            consumeResultApi = resultApi
                            marketProduct = playStoreProducts[purchase.products[0]]
                            // The receipt is written onto the shared cache entry, so it stays
                            // there until a later purchase or restore of the same product
                            // overwrites it.
                            marketProduct?.receipt = purchase.originalJson
                        } else {
                            //실패했음 ... 즉시 SDK Error 발생
                            LoggerImpl.w("[HiveIAP] PlayStore finish purchase transaction consume error")
                            consumeResultApi =
                                ResultAPI(
                                    ResultAPI.NEED_RESTORE,
                                    ResultAPI.Code.IAPNeedRestore,
                                    "[HiveIAP] PlayStore finish purchase transaction consume error"
                                )
                        }


                        isPurchasing = false
                        isRestoring = false
                        // This overload also passes the game product and transaction id returned
                        // by the network reply, rather than the game product this method was
                        // given.
                        IAPV2Impl.onPurchaseFinish(consumeResultApi, marketProduct, gameProductPost, transactionId, listener)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception while building or sending the request means the purchase was not
            // consumed here, so the caller is pointed to restore.
            LoggerImpl.e("[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e")
            isPurchasing = false
            isRestoring = false
            IAPV2Impl.onPurchaseFinish(
                ResultAPI(
                ResultAPI.NEED_RESTORE,
                ResultAPI.Code.IAPNeedRestore,
                "[HiveIAP] PlayStore purchase Error : $e"
            ),
                null,
                listener
            )
        }
    }


    /**
     * 이 부분은 소모가 가능한 (Consumable) 상품이라면 회수를 진행시킵니다.
     */
    @Synchronized
    override fun restore(listener: InternalRestoreListener) {
        // Runs in two phases on a background coroutine. First, each owned in-app purchase that
        // maps to a configured game product is sent with purchaseSync and collected if the reply
        // marks it finished. Then each collected item is consumed, and only the consumed ones are
        // reported together. Purchases with an unconfigured market pid are skipped and stay owned.
        LoggerImpl.i("[HiveIAP] PlayStore inapp restore")

        // 결제/복원 중이면 Block
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore inapp restore error: now Purchasing!")
            IAPV2Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressPurchasing,
                    "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"
                ), null, listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore inapp restore error: now Restoring!")
            IAPV2Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressRestoring,
                    "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"
                ), null, listener
            )
            return
        }

        // Set inside the synchronized method before the coroutine starts, so any purchase or
        // restore that arrives meanwhile is refused. Every exit of the coroutine clears it.
        isRestoring = true


        // 소모성 상품의 구매 내역을 조회하여 서버에 전송한다.
        CoroutineScope(defaultDispatcher).launch {
            val skuType = BillingClient.ProductType.INAPP
            try {
                // This is the aggregate result. It starts as UNKNOWN, each finished reply replaces
                // it, and an unfinished reply replaces it only if its errorCode is larger. For
                // example, if errorCode 2 is held, a failed reply with 5 replaces it, and a later
                // finished reply then overwrites that with its own result.
                var finishRestoreTransactionResult =
                    ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "UNKNOWN")

                // Pairs of the game product returned by the network and its transaction id. It is
                // read right after the loop, so the callback's additions must already be in place
                // when purchaseSync returns.
                val restoreTaskResultPurchaseList =
                    ArrayList<Pair<IAPProduct, String>>()

                // first is the BillingResult and second is the purchase list, which may be null.
                val purchasesQuery = playStoreHelper.queryPurchasesAsync(skuType)
                val resultBillingResult = purchasesQuery.first
                val resultPurchaseList = purchasesQuery.second

                if (resultBillingResult.responseCode == BillingClient.BillingResponseCode.OK && resultPurchaseList != null) {
                    // in-app 상품에 대한 최근 구매 정보 질의 성공.
                    LoggerImpl.d("[HiveIAP] PlayStore $skuType restore query was successful.")

                    for (purchase in resultPurchaseList) {
                        try {
                            // Only the first product id of each purchase is used. An empty
                            // products list throws here and is caught for that purchase alone, so
                            // the loop continues with the next one.
                            val pid = (purchase?.products?.get(0) ?: "")
                            val gameProduct = getProductInfoByMarketPid(pid)
                            if (gameProduct != null) {

                                val bodyRequestRestore = JSONObject()
                                val restoreTransactionReceipt = JSONObject()
                                put(
                                    restoreTransactionReceipt,
                                    HiveKeys.KEY_purchase_data,
                                    purchase?.originalJson
                                )
                                put(
                                    restoreTransactionReceipt,
                                    HiveKeys.KEY_signature,
                                    purchase?.signature
                                )
                                put(bodyRequestRestore, HiveKeys.KEY_receipt, restoreTransactionReceipt)
                                put(bodyRequestRestore, HiveKeys.KEY_pid, gameProduct.gamePid)
                                put(bodyRequestRestore, HiveKeys.KEY_price, gameProduct.price)
                                put(bodyRequestRestore, HiveKeys.KEY_currency, gameProduct.currency)
                                put(
                                    bodyRequestRestore,
                                    HiveKeys.KEY_market_pid,
                                    purchase?.products?.get(0)
                                )
                                // Same shape as the purchase request, but request_type is 2 and
                                // the additional info is a JSON null.
                                put(bodyRequestRestore, HiveKeys.KEY_market_purchase_status, 1)
                                put(
                                    bodyRequestRestore,
                                    HiveKeys.KEY_request_type,
                                    2
                                ) // 1: purchase, 2: restore
                                put(bodyRequestRestore, HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                                put(
                                    bodyRequestRestore,
                                    HiveKeys.KEY_additionalinfo,
                                    JSONObject.NULL
                                ) // 추가정보


                                // 거래 완료된 결제를 서버에 동기로 전송한다.
                                IAPV2Network.purchaseSync(
                                    bodyRequestRestore
                                ) { resultApi: ResultAPI, _, restoreGameProduct: IAPProduct?, restoreTransactionId: String?, isTransactionFinish: Boolean ->

                                    LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $resultApi")

                                    // A reply is collected only when it is finished and carries a
                                    // game product and a non-blank transaction id. Any other reply
                                    // leaves the purchase unconsumed and only feeds the aggregate
                                    // result.
                                    if (isTransactionFinish && restoreGameProduct != null && null != restoreTransactionId && restoreTransactionId.isNotBlank()) {
                                        LoggerImpl.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response isTransactionFinish true")

                                        // 거래가 완료된 아이템들. 이후 consume 을 진행한다.
                                        restoreTaskResultPurchaseList.add(
                                            restoreGameProduct to restoreTransactionId
                                        )


                                        // 마지막 성공 결과를 유지한다.
                                        finishRestoreTransactionResult = resultApi
                                    } else {
                                        // 에러코드가 가장 큰 결과를 유지한다.
                                        if (finishRestoreTransactionResult.errorCode < resultApi.errorCode) {
                                            finishRestoreTransactionResult = resultApi
                                        }
                                    }
                                }
                            }

                        } catch (e: Exception) {
                            // A failure on one purchase is logged and the loop moves on. That
                            // purchase is neither collected nor consumed.
                            LoggerImpl.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: $e")
                        }
                    }

                    // ---------------------------------------------------------------------------------------------------------------



                    // 최종 시나리오
                    // 1. Restore 의 List 가 없으면 바로 Restore 의 빈 결과를 보낸다.
                    // 2. Restore 의 List 가 있으면 consume 을 진행시킨다.
                    // 3. consume 이 완료된 상품들만 callback 한다.


                    if (restoreTaskResultPurchaseList.isEmpty()) {

                        // no purchase --------------------------------------------------------------------------------------------------------------------

                        LoggerImpl.i("[HiveIAP] PlayStore $skuType restore not owned.")
                        // When nothing was collected, including when every reply failed, the
                        // restore ends with RESTORE_NOT_OWNED and the aggregated network result is
                        // not reported.
                        isRestoring = false
                        IAPV2Impl.onRestoreFinish(
                            ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPNothingToRestore,
                                "[HiveIAP] PlayStore $skuType restore not owned"
                            ), null, listener
                        )

                    } else {

                        // has purchase --------------------------------------------------------------------------------------------------------------------


                        // 최종 결과
                        LoggerImpl.i("[HiveIAP] PlayStore $skuType restore owned. : " + restoreTaskResultPurchaseList.size)

                        // Consuming runs in a separate coroutine that the outer one does not wait
                        // for. isRestoring stays set until this inner coroutine reports.
                        CoroutineScope(defaultDispatcher).launch {

                            // 소모품 타입의 Purchase 는 즉시 Consume 을 진행시킨다.
                            val nativeReturnListPlayStoreProduct = ArrayList<PlayStoreProduct>()
                            val nativeReturnListIAPProduct = ArrayList<IAPProduct>()
                            val nativeReturnTransactionIdList = ArrayList<String>()
                            val nativeReturnTransactionRequestResultList = ArrayList<String>()


                            for (purchaseDatum in restoreTaskResultPurchaseList) {
                                // Consumes by the marketPid of the game product from the network
                                // reply, not by the purchase's own product id.
                                val consumeAnswer =
                                    playStoreHelper.awaitConsumePurchase(purchaseDatum.first.marketPid)
                                if (consumeAnswer.first.responseCode == BillingClient.BillingResponseCode.OK) {
                                    LoggerImpl.i("[HiveIAP] PlayStore restore awaitConsumePurchase successful")
                                    val playStoreProductTemp =
                                        playStoreProducts[purchaseDatum.first.marketPid]
                                    // A consumed item whose market pid is not in the cache is left
                                    // out of the report.
                                    if (playStoreProductTemp != null) {
                                        // The receipt comes from the consume answer's purchase.
                                        // The cache entry is shared, so if two purchases of one
                                        // product are restored, the same object is added twice and
                                        // both entries hold the last receipt.
                                        playStoreProductTemp.receipt =
                                            consumeAnswer.second?.originalJson
                                        nativeReturnListPlayStoreProduct.add(playStoreProductTemp)
                                        nativeReturnListIAPProduct.add(purchaseDatum.first)
                                        nativeReturnTransactionIdList.add(purchaseDatum.second)
                                        // An empty string keeps this fourth list the same length
                                        // as the others, with one entry per reported product.
                                        nativeReturnTransactionRequestResultList.add("")
                                    }
                                } else {
                                    // A failed consume leaves that item out of the report. It
                                    // stays owned, so the next restore finds it again.
                                    LoggerImpl.w("[HiveIAP] PlayStore restore transaction consume error")
                                }
                            }

                            // 소모성이므로 다 consume 된다고 가정한다.
                            LoggerImpl.i("[HiveIAP] PlayStore restore consume end: " + restoreTaskResultPurchaseList.size)
                            isRestoring = false
                            // Reports the aggregated result from the first phase with four
                            // parallel lists, where index i in each list describes the same item.
                            IAPV2Impl.onRestoreFinish(
                                finishRestoreTransactionResult,
                                nativeReturnListPlayStoreProduct,
                                nativeReturnListIAPProduct,
                                nativeReturnTransactionIdList,
                                nativeReturnTransactionRequestResultList,
                                listener
                            )
                        }
                    }

                } else {
                    // 구글 플레이 스토어로부터 최근 구매 정보를 받아오지 못함.
                    val message = "[HiveIAP] PlayStore $skuType restore queryPurchases failed: ${resultBillingResult.responseCode} (${resultBillingResult.debugMessage})"
                    // A failed query, or one that returned no list, ends with IAPFailRestore and
                    // carries the code and debug message.
                    LoggerImpl.w(message)
                    isRestoring = false
                    IAPV2Impl.onRestoreFinish(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPFailRestore,
                            message
                        ), null, listener
                    )
                }
            } catch (throwable: Throwable) {
                // 구글 플레이 스토어로부터 최근 구매 정보를 받아오는 중에 에러 발생.
                val message =
                    "[HiveIAP] PlayStore $skuType restore queryPurchases exception: $throwable"
                LoggerImpl.w(message)
                // Throwable is caught, so errors beyond Exception in this coroutine body also end
                // the restore and clear the flag. This does not cover the inner consume coroutine,
                // which runs outside this try.
                isRestoring = false
                IAPV2Impl.onRestoreFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPFailRestore,
                        message
                    ), null, listener
                )
            }
        }
    }


    override fun getBalanceInfo(listener: IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] PlayStore balance")
        val message = "[HiveIAP] PlayStore balance not supported api"
        LoggerImpl.w(message)

        // This market has no balance, so the listener is answered at once with NOT_SUPPORTED and a
        // balance of 0.
        listener.onIAPBalance(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPMarketNotSupportedAPI,
                message
            ), 0
        )
    }

    override fun showMarketSelection(listener: IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] PlayStore showPayment")
        val message = "[HiveIAP] PlayStore showPayment not supported api"
        LoggerImpl.w(message)
        // Market selection is not offered here. The listener gets NOT_SUPPORTED and a null market
        // list, unlike initialize, which always sends GOOGLE_PLAYSTORE.
        listener.onIAPMarketInfo(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPMarketNotSupportedAPI,
                message
            ), null
        )
    }

    override fun showCharge(listener: IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] PlayStore showCharge")
        val message = "[HiveIAP] PlayStore showCharge not supported api"
        LoggerImpl.w(message)

        // Answers the same way as getBalanceInfo: NOT_SUPPORTED with a balance of 0.
        listener.onIAPBalance(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPMarketNotSupportedAPI,
                message
            ), 0
        )
    }
}
