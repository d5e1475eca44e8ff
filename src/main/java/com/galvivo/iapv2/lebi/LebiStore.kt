/*
 * Connects the in-app purchase layer to the Lebi store. It loads the store's item list, reads the
 * user's balance, and opens a charge page when the balance is too low. It buys through the helper
 * and sends each purchase to the server for verification. A purchase goes from purchase through
 * getBalanceInfo, then an optional charge dialog and showCharge, then the helper's purchase
 * callback. That callback stores a pending transaction and calls finishPurchaseTransaction.
 * restore replays stored Lebi transactions on a worker thread through finishRestoreTransaction.
 * The shared isPurchasing flag keeps a purchase and a restore from overlapping. initialize must
 * have succeeded before anything reads the product list.
 */
package com.galvivo.iapv2.lebi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Impl
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiOnWXPay
import com.galvivo.iapv4.lebi.LebiStoreChargeDialog
import com.galvivo.iapv4.lebi.LebiStoreHelper
import com.galvivo.iapv4.lebi.LebiStoreProduct
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog
import com.galvivo.iapv4.lebi.LebiStorePurchaseInfo
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject
import java.net.URLEncoder

object LebiStore : IAPV2BaseMarketAPI() {
    /**
     * Recreated on every initialize call. Initialization, balance, purchase and the charge URL all
     * go through it, so any call made before initialize throws, because the property is lateinit.
     */
    private lateinit var mHelper: LebiStoreHelper
    /**
     * Assigned only when helper initialization succeeds. Both finish methods match marketPid
     * against these entries and write the verified receipt string into the matching entry.
     */
    private lateinit var lebiStoreProducts: ArrayList<LebiStoreProduct>
    /**
     * Shared guard for purchase and restore. It is set before the asynchronous work starts and
     * cleared where a result is reported, when the charge dialog is cancelled, and in onDestroy.
     */
    private var isPurchasing = false

    init {
        LoggerImpl.d("[HiveIAP] create LebiStore")
    }

    /**
     * The valid market id list always holds only HIVE_LEBI. When market data is missing, the
     * listener is called at once on the caller's thread; otherwise it is called later on the main
     * thread.
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore marketConnect")

        val mainHandler = Handler(Looper.getMainLooper())

        // The helper is created before the market check, so mHelper is set even when the check
        // below fails.
        mHelper = LebiStoreHelper()
        val validMarketIdList = ArrayList<IAP.IAPType>().apply { this.add(IAP.IAPType.HIVE_LEBI) }

        // Without market data, the helper is never asked to initialize and the store stays
        // uninitialized.
        if (!isMarketValueInitialized()) {
            val msg = "[HiveIAP] LebiStore market data is nothing."

            LoggerImpl.e(msg)
            setInitialized(false)
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPFailMarketInitialize, msg), validMarketIdList)
            return
        }

        // These configured pids are only logged; the product list used later comes from the
        // helper.
        val localProductIds = getMarket().marketPidList

        for (pid in localProductIds) {
            LoggerImpl.i("[HiveIAP] LebiStore pid : $pid")
        }

        mHelper.initialize { result, lebiStoreItemList ->
            LoggerImpl.i("[HiveIAP] LebiStore onLebiStoreInitializeListener: $result, itemList: $lebiStoreItemList")

            // Both a success result and a non-null item list are needed. A success result with a
            // null list still marks the store uninitialized, yet the listener receives that
            // success result unchanged.
            if (result.isSuccess && lebiStoreItemList != null) {
                LoggerImpl.i("[HiveIAP] LebiStore initialize success")
                lebiStoreProducts = lebiStoreItemList.lebiStoreProductList
                setInitialized(true)
            } else {
                LoggerImpl.w("[HiveIAP] LebiStore initialize failed")
                setInitialized(false)
            }

            // Whatever thread the helper callback ran on, the listener is called on the main
            // thread with the helper's own result.
            mainHandler.post { listener.onIAPMarketInfo(result, validMarketIdList) }
        }
    }

    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore shopInfo")

        // Reads lebiStoreProducts directly, so calling this before a successful initialize throws
        // because the property is lateinit.
        internalShopInfo("LebiStore", lebiStoreProducts, locationCode, listener)
    }

    /**
     * The lock is on the LebiStore object, so the isPurchasing check and the set below happen
     * atomically. The asynchronous callbacks that clear the flag later run outside this lock.
     */
    @Synchronized
    override fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore purchase")

        val mainHandler = Handler(Looper.getMainLooper())

        // A second purchase while one is running is rejected with IN_PROGRESS and leaves the flag
        // as it was.
        if (isPurchasing) {
            val msg = "[HiveIAP] LebiStore purchase error: now Purchasing!"

            LoggerImpl.e(msg)
            IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, msg), null, listener)
        } else {
            // A null or blank uid opens an error dialog instead of buying. The flag is never set
            // on this path, so nothing needs to clear it.
            if (HiveLifecycle.getAccount().uid.isNullOrBlank()) {
                val msg = "[HiveIAP] LebiStore purchase error: Need to sync to HIVE!"

                LoggerImpl.e(msg)

                HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : OnActivityLifecycle() {
                    lateinit var dialog: LebiStorePurchaseErrorDialog

                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)

                        // Closing the dialog reports IAPNeedLogin with an empty message and
                        // finishes the host activity.
                        dialog = LebiStorePurchaseErrorDialog(activity) {
                            IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPNeedLogin, ""), null, listener)
                            activity.finish()
                        }

                        dialog.show()
                    }

                    override fun onDestroy(activity: Activity) {
                        // The dialog is dismissed only when the host is destroyed without finish()
                        // and not for a recreation.
                        if (!isCalledFinish() && !isRecreated()) {
                            dialog.dismiss()
                        }

                        super.onDestroy(activity)
                    }
                })
            } else {
                // Set before the asynchronous balance request, so a call arriving before the
                // balance answer is rejected.
                isPurchasing = true

                getBalanceInfo(object : IAP.IAPBalanceInfoListener {
                    override fun onIAPBalance(result: ResultAPI, balance: Int) {
                        // A pid unknown to getProductInfo gives a null marketPid and a price of
                        // 0.0, which leads to the IAPNeedShopInitialize branch below.
                        val internalProductInfo = getProductInfo(pid)
                        val marketPid = internalProductInfo?.marketPid
                        val productPrice = internalProductInfo?.price ?: 0.0

                        LoggerImpl.i("[HiveIAP] LebiStore purchase marketPid: $marketPid")

                        // Both the market pid and the product info are required. Otherwise the
                        // purchase ends with INVALID_PARAM and the flag is cleared.
                        if (!marketPid.isNullOrBlank() && internalProductInfo != null) {
                            LoggerImpl.i("[HiveIAP] LebiStore purchase - productPrice : $productPrice, balance : $balance")

                            // Price 500.0 with balance 300 opens the charge dialog. Price 300.0
                            // with balance 300 buys directly, because equal is not greater. A
                            // failed balance request arrives as 0, so any positive price goes to
                            // charging.
                            if (productPrice > balance) {
                                // 충전
                                HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : OnActivityLifecycle() {
                                    lateinit var dialog: LebiStoreChargeDialog

                                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                        super.onCreate(activity, savedInstanceState)

                                        // The dialog is given the balance read before charging.
                                        dialog = LebiStoreChargeDialog(activity, balance, object : LebiStoreChargeDialog.LebiChargeListener {
                                            override fun onCharge() {
                                                // After the charge page closes, the refreshed
                                                // balance is not compared with the price again. The
                                                // helper purchase is attempted, and its result
                                                // decides the outcome.
                                                showCharge(object : IAP.IAPBalanceInfoListener {
                                                    override fun onIAPBalance(result: ResultAPI, balance: Int) {
                                                        // The lambda parameters shadow the outer result, pid
                                                        // and marketPid. The transaction below uses the
                                                        // values the helper returns.
                                                        mHelper.purchase(pid, marketPid, listener.additionalInfo) { result, pid, marketPid, additionalInfo, purchaseInfo ->
                                                            mainHandler.post {
                                                                if (result.isSuccess && purchaseInfo != null) {
                                                                    // The transaction is stored before server
                                                                    // verification, so restore can replay it later.
                                                                    // finishPurchaseTransaction removes it only when the
                                                                    // server says it was consumed.
                                                                    val transaction = IAPV2Impl.TransactionInfo.Transaction()

                                                                    transaction.marketId = IAP.IAPType.HIVE_LEBI.value
                                                                    transaction.marketPid = marketPid
                                                                    transaction.gamePid = pid
                                                                    transaction.serverId = ConfigurationImpl.getServerId()
                                                                    transaction.additionalInfo = additionalInfo
                                                                    transaction.receipt = purchaseInfo.originalJson
                                                                    IAPV2Impl.TransactionInfo.add(transaction)
                                                                }

                                                                // This is called for success and failure alike;
                                                                // failures are reported to the server as a log and
                                                                // passed back to the listener.
                                                                finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener)
                                                            }
                                                        }
                                                    }
                                                })

                                                // The host activity finishes right after starting
                                                // the charge flow, because showCharge launches its
                                                // own activity for the web page.
                                                activity.finish()
                                            }

                                            override fun onCancel() {
                                                val msg = "[HiveIAP] LebiStore purchase error: lebi charge popup user canceled."

                                                LoggerImpl.w(msg)
                                                IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, msg), null, listener)
                                                // Cancelling the charge ends the purchase here, so
                                                // the flag must be cleared.
                                                isPurchasing = false

                                                activity.finish()
                                            }
                                        })

                                        dialog.show()
                                    }

                                    override fun onDestroy(activity: Activity) {
                                        // Unlike the login error dialog, this one is dismissed on
                                        // any destroy that did not come from finish(), including a
                                        // recreation.
                                        if (!isCalledFinish()) {
                                            dialog.dismiss()
                                        }

                                        super.onDestroy(activity)
                                    }
                                })
                            } else {
                                // 구매
                                mHelper.purchase(pid, marketPid, listener.additionalInfo) { result, pid, marketPid, additionalInfo, purchaseInfo ->
                                    mainHandler.post {
                                        // The direct purchase path stores the transaction exactly
                                        // as the charge path does, so restore treats both the same
                                        // way.
                                        if (result.isSuccess && purchaseInfo != null) {
                                            val transaction = IAPV2Impl.TransactionInfo.Transaction()

                                            transaction.marketId = IAP.IAPType.HIVE_LEBI.value
                                            transaction.marketPid = marketPid
                                            transaction.gamePid = pid
                                            transaction.serverId = ConfigurationImpl.getServerId()
                                            transaction.additionalInfo = additionalInfo
                                            transaction.receipt = purchaseInfo.originalJson
                                            IAPV2Impl.TransactionInfo.add(transaction)
                                        }

                                        finishPurchaseTransaction(result, pid, marketPid, purchaseInfo, listener)
                                    }
                                }
                            }
                        } else {
                            // Also reached when the product exists but has a blank market pid.
                            LoggerImpl.w("[HiveIAP] LebiStore purchase error: need product info for market pid: $marketPid")
                            IAPV2Impl.onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPNeedShopInitialize, "[HiveIAP] LebiStore purchase error: need product info for market pid"), null, listener)
                            isPurchasing = false
                        }
                    }
                })
            }
        }
    }

    /**
     * Not synchronized. Finding any stored Lebi transaction sets the flag and starts verification
     * on a worker thread. With none, RESTORE_NOT_OWNED is reported at once on the caller's thread.
     */
    override fun restore(listener: IAPV2Impl.InternalRestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore restore")

        if (isPurchasing) {
            val msg = "[HiveIAP] LebiStore restore error: now Purchasing!"

            LoggerImpl.e(msg)
            IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressPurchasing, msg), null, listener)
        } else {
            val transactions = IAPV2Impl.TransactionInfo.get()

            for (transaction in transactions) {
                // The flag doubles as the "found one" marker. Several Lebi transactions just set
                // it again, and transactions from other markets are ignored.
                if (transaction.marketId == IAP.IAPType.HIVE_LEBI.value) {
                    isPurchasing = true
                }
            }

            if (isPurchasing) {
                finishRestoreTransaction(listener)
            } else {
                val result = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED")

                LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing")
                IAPV2Impl.onRestoreFinish(result, null, listener)
            }
        }
    }

    /**
     * The result is passed through unchanged, so a caller can tell a real zero balance from a
     * failed request that also reports 0.
     */
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore balance")

        val mainHandler = Handler(Looper.getMainLooper())

        // The listener always runs on the main thread.
        mHelper.balance { result, balanceInfo ->
            mainHandler.post {
                val balance = if (result.isSuccess && balanceInfo != null) {
                    balanceInfo.total
                } else {
                    0
                }

                listener.onIAPBalance(result, balance)
            }
        }
    }

    /**
     * Always answers NOT_SUPPORTED with a null market list and never touches the helper.
     */
    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore showMarketSelection")

        val msg = "[HiveIAP] LebiStore showMarketSelection not supported api"
        LoggerImpl.w(msg)

        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPMarketNotSupportedAPI, msg), null)
    }

    /**
     * Builds a form-encoded body from account and session data and shows a web view at the
     * helper's charge URL. When the page closes, the balance is read again and handed to the
     * listener.
     */
    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] LebiStore showCharge")

        val account = HiveLifecycle.getAccount()

        val postQuery = HashMap<String, String>()
        // Null account fields become empty strings, so every key is present in the body.
        postQuery["uid"] = account.uid ?: ""
        postQuery["sessionKey_hive"] = account.uidSession ?: ""
        postQuery["vid"]= account.vid ?: ""
        postQuery["vid_type"] = account.vidType ?: ""
        postQuery["sessionKey_lc"] = account.accessToken ?: ""
        postQuery["appid"] = ConfigurationImpl.getAppId()
        postQuery["did"] = Property.INSTANCE.getValue("auth.did")?:""

        val wechatId = LebiOnWXPay.wechatAppId
        postQuery["wid"] = wechatId

        // "Y" requires a non-blank app id, a non-blank payment key and the WeChat app installed on
        // the device; failing any one of them sends "N".
        if (!wechatId.isNullOrBlank() && !LebiOnWXPay.wechatPaymentKey.isNullOrBlank() && LebiOnWXPay.isWechatAppInstalled(HiveActivity.getRecentActivity())) {
            postQuery["isWcht"] = "Y"
        } else {
            postQuery["isWcht"] = "N"
        }

        postQuery["accType"] = "i"

        // The session key depends on vidType. "v1" and "v4" read different properties, and any
        // other or blank type sends an empty value.
        var authKey = ""
        if (!account.vidType.isNullOrBlank()) {
            if (account.vidType == "v1") {
                authKey = Property.INSTANCE.getValue("auth.account_session_key", "")
            } else if (account.vidType == "v4") {
                authKey = Property.INSTANCE.getValue("authv4.hive_session", "")
            }
        }

        postQuery["sessionkey"] = authKey
        postQuery["enable_cookie"] = "no"

        // Pairs follow HashMap iteration order, not insertion order. For example, uid 12 and appid
        // "a b" could give "appid=a+b&uid=12", since URLEncoder turns a space into "+".
        val postData = StringBuilder()

        for ((i, entry) in postQuery.entries.withIndex()) {
            postData.append(entry.key)
            postData.append('=')
            postData.append(URLEncoder.encode(entry.value, "UTF-8"))

            // The separator is added only between pairs, so there is no trailing "&".
            if (i + 1 < postQuery.size) {
                postData.append('&')
            }
        }

        val startIntent = Intent()
        startIntent.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(HiveActivity.getRecentActivity(), startIntent, object : OnActivityLifecycle() {
            lateinit var dialog: IAPWebViewDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                // Closing the web view re-reads the balance through getBalanceInfo, so the
                // listener gets its answer on the main thread, then the host activity finishes.
                dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_LEBISTORE, mHelper.getChargeUrl(), postData.toString()) {
                    getBalanceInfo(listener)
                    activity.finish()
                }

                dialog.show()
            }

            override fun onDestroy(activity: Activity) {
                if (!isCalledFinish()) {
                    dialog.dismiss()
                }

                super.onDestroy(activity)
            }
        })
    }

    /**
     * Marks the store uninitialized and clears the purchase guard before the base class handles
     * the rest.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] LebiStore destroy")

        setInitialized(false)

        isPurchasing = false

        super.onDestroy(activity)
    }

    /**
     * On helper success, it builds a receipt and sends it to the server; the listener is called
     * from the network callback. On failure, it sends a fire-and-forget failure log and reports
     * the helper's result at once. finishResult is set only on the paths that report
     * synchronously.
     */
    private fun finishPurchaseTransaction(result: ResultAPI, pid: String, marketPid: String, purchaseInfo: LebiStorePurchaseInfo?, purchaseListener: IAPV2Impl.InternalPurchaseListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish purchase transaction: $result")

        var finishResult: ResultAPI? = null

        if (result.isSuccess && purchaseInfo != null) {
            try {
                val receipt = JSONObject()
                receipt.put(HiveKeys.KEY_uid, purchaseInfo.uid)
                receipt.put(HiveKeys.KEY_vid, purchaseInfo.vid)

                // vid_type is added only when the purchase vid, compared as a string, equals the
                // current account's vid.
                if (purchaseInfo.vid.toString() == HiveLifecycle.getAccount().vid) {
                    receipt.put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                }

                receipt.put(HiveKeys.KEY_tradeno, purchaseInfo.tradeNo)
                receipt.put(HiveKeys.KEY_billitemid, purchaseInfo.billItemId)

                val purchaseJson = JSONObject()
                purchaseJson.put(HiveKeys.KEY_receipt, receipt)
                purchaseJson.put(HiveKeys.KEY_pid, pid)
                // The server gets billItemId as the market pid. The local product lookup and the
                // transaction removal below use the marketPid argument instead.
                purchaseJson.put(HiveKeys.KEY_market_pid, purchaseInfo.billItemId)
                // Status 1 marks a successful store purchase and request type 1 a live purchase;
                // restore sends request type 2 with the stored server id.
                purchaseJson.put(HiveKeys.KEY_market_purchase_status, 1)
                purchaseJson.put(HiveKeys.KEY_request_type, 1)
                purchaseJson.put(HiveKeys.KEY_additionalinfo, purchaseListener.additionalInfo)

                IAPV2Network.purchase(purchaseJson) { resultApi, _, product, signature, consumeMessage ->
                    LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE: $resultApi")

                    // Only a consumed purchase removes the stored transaction; otherwise it stays
                    // for restore to replay.
                    if (consumeMessage) {
                        IAPV2Impl.TransactionInfo.remove(IAP.IAPType.HIVE_LEBI.value, marketPid, pid)
                    }

                    var marketProduct: MarketProduct? = null

                    // marketProduct stays null when the server fails or no loaded product has this
                    // market pid.
                    if (resultApi.isSuccess) {
                        for (lebiStoreProduct in lebiStoreProducts) {
                            if (marketPid == lebiStoreProduct.marketPid) {
                                marketProduct = lebiStoreProduct
                                lebiStoreProduct.receipt = receipt.toString()
                                break
                            }
                        }
                    }

                    // Cleared before the listener runs, so the listener can start another purchase
                    // without being rejected.
                    isPurchasing = false

                    IAPV2Impl.onPurchaseFinish(resultApi, marketProduct, product, signature, purchaseListener)
                }
            } catch (e: Exception) {
                val msg = "[HiveIAP] LebiStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e"

                LoggerImpl.e(msg)
                // The transaction was already stored by the caller, so NEED_RESTORE points the
                // caller to restore, which can resend it.
                finishResult = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] LebiStore purchase Error : $e")
            }
        } else {
            try {
                val purchaseJson = JSONObject()
                // The failure report carries a null receipt, status 0 and the store's message; its
                // response is only logged.
                purchaseJson.put(HiveKeys.KEY_receipt, JSONObject.NULL)
                purchaseJson.put(HiveKeys.KEY_pid, pid)
                purchaseJson.put(HiveKeys.KEY_market_pid, marketPid)
                purchaseJson.put(HiveKeys.KEY_market_purchase_status, 0)
                purchaseJson.put(HiveKeys.KEY_market_fail_msg, result.message)
                purchaseJson.put(HiveKeys.KEY_request_type, 1)
                purchaseJson.put(HiveKeys.KEY_additionalinfo, purchaseListener.additionalInfo)

                IAPV2Network.purchase(purchaseJson) { resultApi, _, _, _, _ ->
                    LoggerImpl.i("[HiveIAP] LebiStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): $resultApi")
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStore REQUEST_PURCHASE(Fail log) error: $e")
            }

            // The listener receives the helper's original failure, not the result of the log
            // request.
            finishResult = result
        }

        if (finishResult != null) {
            isPurchasing = false

            IAPV2Impl.onPurchaseFinish(finishResult, null, purchaseListener)
        }
    }

    /**
     * Runs on a new thread and calls the restore listener from that thread. Every stored Lebi
     * transaction is sent with purchaseSync. Verified ones are collected, and the failure kept is
     * the one with the largest errorCode.
     */
    private fun finishRestoreTransaction(restoreListener: IAPV2Impl.InternalRestoreListener) {
        LoggerImpl.d("[HiveIAP] LebiStore finish restore transaction")

        Thread {
            var finishResult: ResultAPI? = null
            // A copy: a verified transaction is removed from the stored list while this loop runs.
            val transactions = ArrayList(IAPV2Impl.TransactionInfo.get())
            // Each entry holds the server's product, the signature and the stored transaction, for
            // one verified purchase.
            val purchaseSuccessInfo = ArrayList<Triple<IAP.IAPProduct, String, IAPV2Impl.TransactionInfo.Transaction>>()

            for (transaction in transactions) {
                if (transaction.marketId == IAP.IAPType.HIVE_LEBI.value) {
                    var transactionResult: ResultAPI

                    var purchaseInfo: LebiStorePurchaseInfo?

                    try {
                        // A receipt that cannot be parsed records a network error and skips this
                        // transaction, which stays stored.
                        purchaseInfo = LebiStorePurchaseInfo(transaction.receipt)
                    } catch (e: Exception) {
                        LoggerImpl.w("[HiveIAP] LebiStore invalid response data: $e")
                        transactionResult = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiRestoreNetworkError, "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data: $e")
                        finishResult = transactionResult
                        purchaseInfo = null
                    }

                    // Null here only after the catch above, which already set finishResult.
                    if (purchaseInfo == null) {
                        LoggerImpl.w("[HiveIAP] LebiStore invalid response data")
                        transactionResult = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPLebiRestoreNetworkError, "[HiveIAP] LebiStore create LebiStorePurchaseInfo, invalid response data")
                        finishResult = transactionResult
                        continue
                    }

                    try {
                        val receipt = JSONObject()
                        receipt.put(HiveKeys.KEY_uid, purchaseInfo.uid)
                        receipt.put(HiveKeys.KEY_vid, purchaseInfo.vid)

                        if (purchaseInfo.vid.toString() == HiveLifecycle.getAccount().vid) {
                            receipt.put(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                        }

                        receipt.put(HiveKeys.KEY_tradeno, purchaseInfo.tradeNo)
                        receipt.put(HiveKeys.KEY_billitemid, purchaseInfo.billItemId)

                        val purchaseJson = JSONObject()
                        purchaseJson.put(HiveKeys.KEY_receipt, receipt)
                        purchaseJson.put(HiveKeys.KEY_pid, transaction.gamePid)
                        purchaseJson.put(HiveKeys.KEY_market_pid, purchaseInfo.billItemId)
                        purchaseJson.put(HiveKeys.KEY_market_purchase_status, 1)
                        // Request type 2 marks a restore. The server id and additional info come
                        // from the transaction as stored at purchase time, not from the current
                        // configuration.
                        purchaseJson.put(HiveKeys.KEY_request_type, 2)
                        purchaseJson.put(HiveKeys.KEY_server_id, transaction.serverId)
                        purchaseJson.put(HiveKeys.KEY_additionalinfo, transaction.additionalInfo)

                        // finishResult and purchaseSuccessInfo are read after the loop, so this
                        // code counts on the callback having run by the time purchaseSync returns.
                        IAPV2Network.purchaseSync(purchaseJson) { resultApi, _, product, signature, consumeMessage ->
                            LoggerImpl.i("[HiveIAP] LebiStore restore REQUEST_PURCHASE was: $resultApi")

                            // Removal needs a consumed purchase, a product and a non-blank
                            // signature. The transaction's signature field is then overwritten
                            // with the receipt JSON, which is later copied into the product's
                            // receipt.
                            if (consumeMessage && product != null && !signature.isNullOrBlank()) {
                                IAPV2Impl.TransactionInfo.remove(transaction)
                                transaction.signature = receipt.toString()
                                purchaseSuccessInfo.add(Triple(product, signature, transaction))
                            }

                            // The larger errorCode wins. Codes 2 then 5 keep 5, and a later 1
                            // still leaves 5.
                            if (finishResult == null) {
                                finishResult = resultApi
                            } else {
                                if (finishResult!!.errorCode < resultApi.errorCode) {
                                    finishResult = resultApi
                                }
                            }

                            LoggerImpl.i("[HiveIAP] LebiStore restore finishRestoreTransactionResult : $finishResult")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()

                        val msg = "[HiveIAP] LebiStore restore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e"
                        LoggerImpl.e(msg)
                        // An exception replaces finishResult outright, whatever was recorded
                        // before.
                        finishResult = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, msg)
                    }
                }
            }

            // Any verified transaction makes the restore a SUCCESS, and errors from other
            // transactions are dropped.
            if (purchaseSuccessInfo.isNotEmpty()) {
                val successProducts = ArrayList<LebiStoreProduct>()
                val successProductsInfo = ArrayList<IAP.IAPProduct>()
                val successSignatures = ArrayList<String>()
                val successAdditionalInfo = ArrayList<String>()

                for (info in purchaseSuccessInfo) {
                    // A verified transaction whose market pid matches no loaded product is left
                    // out. The count in the success message can then be lower than the logged
                    // size.
                    for (product in lebiStoreProducts) {
                        if (info.third.marketPid == product.marketPid) {
                            product.receipt = info.third.signature
                            successProducts.add(product)
                            successProductsInfo.add(info.first)
                            successSignatures.add(info.second)
                            // A null additional info becomes an empty string, so the four lists
                            // stay the same length.
                            successAdditionalInfo.add(info.third.additionalInfo ?: "")
                            break
                        }
                    }
                }

                isPurchasing = false

                LoggerImpl.i("[HiveIAP] LebiStore restore success: ${purchaseSuccessInfo.size}")
                IAPV2Impl.onRestoreFinish(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] LebiStore restore success: ${successProducts.size}"), successProducts, successProductsInfo, successSignatures, successAdditionalInfo, restoreListener)
            } else {
                // With no success and no recorded result, the restore reports nothing to restore.
                if (finishResult == null) {
                    LoggerImpl.i("[HiveIAP] LebiStore restore transaction is nothing.")
                    finishResult = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPNothingToRestore, "[HiveIAP] LebiStore restore HIVEIAP_RESTORE_NOT_OWNED")
                } else {
                    LoggerImpl.w("[HiveIAP] LebiStore restore error: $finishResult")
                }

                isPurchasing = false

                // finishResult cannot be null here, because the branch above fills it when empty.
                IAPV2Impl.onRestoreFinish(finishResult!!, null, restoreListener)
            }
        }.start()
    }
}
