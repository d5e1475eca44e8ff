/*
 * Routes in-app purchase calls from the game to one of several store backends kept in a
 * SparseArray keyed by numeric market id, with the active one held in selectedMarket. initialize
 * asks the server for the market list, picks a selection (the only market, or the id saved in a
 * property), registers and starts each backend, and reports once every backend has answered. Shop
 * info, purchase, restore, balance and charge first run checkParams and then forward to
 * markets[selectedMarket]; when nothing is selected, shop info opens a web selection page whose
 * result URL sets and saves the choice. Purchase and restore results pass through onPurchaseFinish
 * and onRestoreFinish, which send revenue analytics on success and post the listener call to the
 * main thread. TransactionInfo keeps stored transactions in a property so a purchase can be turned
 * into a restore.
 */
package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.Analytics
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.IAP.IAPType
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.AuthV4
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.google.PlayStore
import com.galvivo.iapv2.lebi.LebiStore
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import java.io.Serializable
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton that extends the same base API as the store backends, so callers use one interface
 * whether or not a market has been chosen yet.
 */
object IAPV2Impl : IAPV2BaseMarketAPI() {
    /**
     * Set true in onPause and false in onResume, so it is true only while the host activity is
     * paused.
     */
    private var isPause = false
    /**
     * Holds the IAPType.value of the active backend; 0 means no market is selected, and every
     * forwarding method checks for 0 before it indexes markets.
     */
    var selectedMarket: Int = 0
        internal set
    /**
     * Allows only one market selection page at a time; it is set before the page launches and
     * cleared in the page's result callback.
     */
    internal var isShowPayment = false
    /**
     * Filled during initialize with LebiStore, PlayStore or IAPV2NotSupportMarket, keyed by
     * IAPType.value. It is not cleared in onDestroy.
     */
    internal var markets: SparseArray<IAPV2BaseMarketAPI> = SparseArray()
    /**
     * The selection page URL from the market response; it stays null until an initialize call
     * succeeds.
     */
    private var marketSelectUrl: String? = null

    /**
     * Needs auth to be initialized or AuthV4 to be set up first. The listener is called once,
     * after the server reply and after every listed backend has reported, or at once on an auth or
     * network failure.
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] initialize")
        // The final results are posted through this main-looper handler, so the caller's listener
        // runs on the UI thread whatever thread the network or backend callbacks use.
        val handler = Handler(Looper.getMainLooper())

        if (AuthImpl.isInitialize || AuthV4.isSetup) {
            // The callback delivers the request result, the parsed market list and the selection
            // page URL.
            IAPV2Network.market { resultApi, result, marketList, url ->
                LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: $resultApi")

                // A successful response alone is not enough; a null market list also takes the
                // failure branch, which passes resultApi through unchanged.
                if (result.response.isSuccess && marketList != null) {
                    // With a single market there is nothing to choose, so it becomes the selection
                    // without reading the saved property.
                    if (marketList.size == 1) {
                        LoggerImpl.i("[HiveIAP] Market list length: " + marketList.size)
                        marketList[0].iapType?.let { selectedMarket = it.value }
                    } else {
                        // With several markets, the choice saved earlier by showMarketSelection
                        // under iap.selected_market is used, if it is still offered.
                        val iapProperty = Property.INSTANCE.getValue("iap.selected_market")

                        var selectedMarketId = 0

                        // A missing or blank property leaves the id at 0, which matches no market
                        // type because marketIdToIAPType gives types only for 1 to 3.
                        if (iapProperty != null && iapProperty.isNotBlank()) {
                            try {
                                selectedMarketId = Integer.parseInt(iapProperty)
                            } catch (nfe: NumberFormatException) {
                                // an unparsable property means no market is selected
                                selectedMarketId = 0
                            }

                        }

                        // selectedMarket ends equal to the saved id only if some listed market has
                        // that id. With property 2 and markets 3 then 2, the first pass sets 0 and
                        // the second matches and breaks, leaving 2. With property 1 and markets 2
                        // and 3, it ends at 0.
                        for (market in marketList) {
                            if (market.iapType.value == selectedMarketId) {
                                selectedMarket = selectedMarketId
                                LoggerImpl.d("[HiveIAP] match with selected market property.")
                                break
                            }
                            selectedMarket = 0
                        }

                        // A 0 here means the first getShopInfo call will open the selection page.
                        if (selectedMarket == 0) {
                            LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                        }
                    }

                    LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")

                    // Kept for showMarketSelection, which fails with IAPEmptyMarketURL if this is
                    // null or blank.
                    marketSelectUrl = url

                    LoggerImpl.i("[HiveIAP] marketSelectUrl: $marketSelectUrl")

                    // Collects the startup results of all backends. @Synchronized keeps the
                    // counter and the id list consistent when backends call back from different
                    // threads.
                    val marketListener = object : IAP.IAPMarketInfoListener {
                        var marketCount = 0
                        var marketIds = arrayListOf<IAP.IAPType>()

                        @Synchronized
                        override fun onIAPMarketInfo(result: ResultAPI, marketId: ArrayList<IAPType>?) {
                            LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $marketId")

                            // Failures are counted too, so the final report still fires when some
                            // backends fail to start.
                            marketCount++

                            if (result.isSuccess && marketId != null) {
                                // Only the first id from each successful backend is kept.
                                marketIds.add(marketId[0])
                            }

                            // Runs only when the number of callbacks equals the number of listed
                            // markets; the outcome is then posted to the main thread.
                            if (marketCount == marketList.size) {
                                handler.post {
                                    val marketIdList = arrayListOf<IAP.IAPType>()

                                    // The number of successful backends decides the result: none
                                    // fails, one forces the selection, and several keep whatever
                                    // was chosen from the property.
                                    when (marketIds.size) {
                                        0 -> {
                                            isInitialized = false
                                            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                                            listener.onIAPMarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError, "[HiveIAP] ResponseMarket market initialize error"), null)
                                        }
                                        //case: selectedMarket 초기화 ( 갯수 1개 )
                                        1 -> {
                                            // With exactly one successful backend, it becomes the
                                            // selection even if the property named another one.
                                            // For example, if Lebi and PlayStore are listed and
                                            // only PlayStore starts, selectedMarket becomes
                                            // PlayStore's value.
                                            selectedMarket = marketIds[0].value
                                            marketIdList.add(marketIds[0])
                                            isInitialized = true
                                            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: $selectedMarket")
                                            listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), marketIdList)
                                        }

                                        else -> {
                                            marketIds.forEach { iapType ->
                                                marketIdList.add(iapType)
                                            }
                                            isInitialized = true
                                            LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                                            listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), marketIdList)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Each backend is put into markets before its initialize call, so it can
                    // already be looked up if its callback comes back right away.
                    for (market in marketList) {
                        LoggerImpl.i("[HiveIAP] Market: $market")

                        when (market.iapType) {
                            // Lebi and Play Store get their market descriptor before they start;
                            // the shared marketListener receives their result.
                            IAPType.HIVE_LEBI -> {
                                LebiStore.setMarket(market)
                                markets.put(IAPType.HIVE_LEBI.value, LebiStore)
                                LebiStore.initialize(marketListener)
                            }

                            IAPType.GOOGLE_PLAYSTORE -> {
                                PlayStore.setMarket(market)
                                markets.put(IAPType.GOOGLE_PLAYSTORE.value, PlayStore)
                                PlayStore.initialize(marketListener)
                            }

                            else -> {
                                val marketId = arrayListOf<IAPType>()
                                market.iapType?.let{it ->
                                    markets.put(it.value, IAPV2NotSupportMarket)
                                    marketId.add(it)
                                }
                                marketListener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] initialize not supported market"), marketId)
                            }
                        }


                    }
                } else {
                    // The server rejected the request or sent no list, so the module stays
                    // uninitialized and the listener gets the network result.
                    isInitialized = false
                    handler.post {
                        LoggerImpl.w("[HiveIAP] onMarketListener: ResponseMarket instance error $resultApi")
                        listener.onIAPMarketInfo(resultApi, null)
                    }
                }
            }
        } else {
            // Without auth setup no request is made; the listener gets IAPNotInitialize on the
            // main thread.
            isInitialized = false
            handler.post {
                LoggerImpl.e("[HiveIAP] initialize : need auth initialize")
                listener.onIAPMarketInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] initialize : need auth initialize"), null)
            }
        }
    }

    /**
     * Validates, upper-cases the location code and forwards it to the selected backend, opening
     * the selection page first when no market is chosen.
     */
    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.d("[HiveIAP] shopInfo locationCode: $locationCode")
        val handler = Handler(Looper.getMainLooper())

        val resultApi = checkParams("shopInfo", listener)

        if (resultApi.isFailure) {
            // Failures are posted with a count of 0 and no product list, so the listener always
            // runs on the main thread.
            handler.post { listener.onIAPShopInfo(resultApi, null, 0) }
            return
        }

        if (locationCode.isBlank()) {
            LoggerImpl.e("[HiveIAP] shopInfo locationCode is empty")
            handler.post { listener.onIAPShopInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParamLocationCode, "[HiveIAP] shopInfo need locationCode"), null, 0) }
            return
        }

        // Locale.US keeps the case mapping the same on every device; under a Turkish default
        // locale, for example, "i" would upper-case to a dotted capital I.
        val code = locationCode.toUpperCase(Locale.US)

        // No market is selected yet: the selection page picks one and sets selectedMarket, then
        // the request is sent again to that backend.
        if (selectedMarket == 0) {
            LoggerImpl.d("[HiveIAP] no selected market")
            showMarketSelection(object : IAP.IAPMarketInfoListener {
                override fun onIAPMarketInfo(result: ResultAPI, marketId: ArrayList<IAPType>?) {
                    if (result.isSuccess) {
                        // selectedMarket is read when the post runs, so it already holds the
                        // market chosen on the page.
                        handler.post { markets[selectedMarket].getShopInfo(code, listener) }
                    } else {
                        LoggerImpl.e("[HiveIAP] shopInfo showPayment failed")
                        handler.post { listener.onIAPShopInfo(result, null, 0) }
                    }
                }

            })

        } else {
            markets[selectedMarket].getShopInfo(code, listener)
        }
    }

    /**
     * Wraps the receipt listener with additionalInfo so that the same string comes back inside the
     * IAPReceipt.
     */
    fun purchase(pid: String, additionalInfo: String?, listener: IAP.IAPPurchaseReceiptListener) {
        purchase(pid, InternalPurchaseListener(additionalInfo, listener))
    }

    /**
     * Checks run in order: common parameters, a non-blank pid, a selected market, product info
     * loaded by shop info, and the server purchase check. Only then are stored transactions
     * consulted and the backend asked to buy.
     */
    override fun purchase(pid: String, listener: InternalPurchaseListener) {
        LoggerImpl.d("[HiveIAP] purchase pid: $pid, additionalInfo: ${listener.additionalInfo}")

        val resultApi = checkParams("purchase", listener)

        if (resultApi.isFailure) {
            onPurchaseFinish(resultApi, null, listener)
            return
        }

        if (pid.isBlank()) {
            LoggerImpl.e("[HiveIAP] purchase pid is empty")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParamEmptyMarketPID, "[HiveIAP] purchase need pid"), null, listener)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onPurchaseFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener)
            return
        }

        // The backend knows the pid only after getShopInfo has loaded it, so calling purchase
        // before shop info fails with IAPEmptyProduct.
        val productInfo = markets[selectedMarket].getProductInfo(pid)

        if (productInfo == null) {
            LoggerImpl.e("[HiveIAP] purchase check error: need shop info for pid: $pid")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPEmptyProduct, "[HiveIAP] purchase check error: need shop info for pid: $pid"), null, listener)
            return
        }

        // The pid, price and currency are sent to the server for validation before any store UI
        // opens.
        val param = JSONObject()
        try {
            param.put("pid", pid)
            param.put("price", productInfo.price)
            param.put("currency", productInfo.currency)
        } catch (e: JSONException) {
            LoggerImpl.e("[HiveIAP] purchase pid error")
            onPurchaseFinish(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPPurchaseParamJsonException, "[HiveIAP] purchase pid error: $pid"), null, listener)
            return
        }

        IAPV2Network.purchaseCheck(param) { resultApi, result ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: $resultApi")
            if (result.response.isSuccess) {
                // A stored transaction for the same market and game pid, compared with
                // Transaction.equals, means an earlier purchase was not completed, so NEED_RESTORE
                // is returned instead of buying again.
                if (TransactionInfo.isContains(selectedMarket, null, pid)) {
                    LoggerImpl.i("[HiveIAP] purchase transaction market id: " + IAPV2Market.marketIdToIAPType(selectedMarket))
                    onPurchaseFinish(ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, "[HiveIAP] purchase need restore, market id: " + IAPV2Market.marketIdToIAPType(selectedMarket)), null, listener)
                } else {
                    markets[selectedMarket].purchase(pid, listener)
                }
            } else {
                LoggerImpl.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: $resultApi")
                onPurchaseFinish(resultApi, null, listener)
            }
        }
    }

    /**
     * Wraps the caller's listener so the backend's product and transaction lists come back as
     * IAPReceipt objects.
     */
    fun restoreReceipt(listener: IAP.IAPRestoreReceiptListener) {
        restore(InternalRestoreListener(listener))
    }

    /**
     * Unlike purchase, restore needs no shop info or server check; once the common checks pass and
     * a market is selected, the backend does the work.
     */
    override fun restore(listener: InternalRestoreListener) {
        LoggerImpl.d("[HiveIAP] restore")

        val resultApi = checkParams("restore", listener)

        if (resultApi.isFailure) {
            onRestoreFinish(resultApi, null, listener)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] purchase no selected market")
            onRestoreFinish(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener)
            return
        }

        markets[selectedMarket].restore(listener)
    }

    /**
     * Checks only isInitialized and not the listener or login. The early exits call the listener
     * synchronously, while results from the page are posted to the main thread.
     */
    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.d("[HiveIAP] showMarketSelection")
        val url = marketSelectUrl
        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] showMarketSelection need initialize"), null)
            return
        }

        // A market is already selected, so return it without showing the selection page
        if (selectedMarket != 0) {
            LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")

            val marketId = arrayListOf<IAPType>()
            // If the stored id maps to no IAPType, the let block is skipped and the page is shown
            // as if nothing were selected.
            val type = IAPV2Market.marketIdToIAPType(selectedMarket)
            type?.let {
                marketId.add(it)
                listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), marketId)
                return
            }
        }

        if (url == null || url.isBlank()) {
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPEmptyMarketURL, "Market selection URL is empty or null"), null)
            return
        }

        // A second call while the page is open gets IN_PROGRESS and does not open another page.
        if (isShowPayment) {
            listener.onIAPMarketInfo(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressMarketSelection, "ShowPayment is already in progress"), null)
            return
        }

        isShowPayment = true

        // Blank languages are sent as empty strings, so both keys are always in the page
        // parameters.
        val gameLanguage = ConfigurationImpl.hiveLanguage
        val marketLanguage = Android.language

        val params = JSONObject()

        try {
            put(params, HiveKeys.KEY_game_language, if(gameLanguage.isNullOrBlank()) "" else gameLanguage )
            put(params, HiveKeys.KEY_language, if(marketLanguage.isNullOrBlank()) "" else marketLanguage)
        } catch (je: JSONException) {
            LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $je")
        }

        // Serialized once here; the dialog receives the string, not the JSONObject.
        val paramsString = params.toString()

        val handler = Handler(Looper.getMainLooper())

        val dialogIntent = Intent()
        dialogIntent.putExtra("hive_ui_clear_background", true)
        // The web page runs as a dialog inside a HiveUiActivity; the dialog is built in onCreate,
        // so it is tied to that activity's lifecycle.
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), dialogIntent, object : OnActivityLifecycle() {
            lateinit var dialog : IAPWebViewDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // Runs when the page finishes. isShowPayment is cleared first, so every outcome,
                // including the Lebi return, allows the page to open again.
                dialog = IAPWebViewDialog(activity, IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, url, paramsString){ resultUrl ->
                    isShowPayment = false
                    if (resultUrl != null) {
                        try {
                            val uri = Uri.parse(resultUrl)
                            if ("c2s" == uri.scheme && "marketSelectResult" == uri.host) {
                                val scheme = uri.getQueryParameter("result")

                                var resultApi: ResultAPI
                                var marketId: IAPType? = null
                                LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $scheme")

                                // The result parameter is matched against apple, google and lebi;
                                // any other value, including a missing one, becomes an
                                // IAPFailPayment result with no market id.
                                when {
                                    "apple" == scheme -> {
                                        resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple")
                                        marketId = IAPType.APPLE_APPSTORE
                                    }
                                    "google" == scheme -> {
                                        resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google")
                                        marketId = IAPType.GOOGLE_PLAYSTORE
                                    }
                                    "lebi" == scheme -> {
                                        // Lebi needs a logged-in user. Without a uid, an error
                                        // dialog is shown and the listener gets IAPNeedLogin only
                                        // when that dialog closes. Returning here skips saving a
                                        // selection and posting the result below; the selection
                                        // page's own screen closes here too.
                                        if(HiveLifecycle.getAccount().getUid().isNullOrBlank()) {
                                            val lebiResultApi = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPNeedLogin, "")
                                            val lebiIntent = Intent()
                                            // The error activity is locked to the sensor portrait
                                            // or sensor landscape orientation of the most recent
                                            // activity, so the dialog keeps the current
                                            // orientation.
                                            lebiIntent.putExtra("hive_ui_activity_orientation", if(Util.isPortrait(HiveActivity.getRecentActivity())) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                                            HiveUiActivity.launch(HiveActivity.getRecentActivity(), lebiIntent, object : OnActivityLifecycle(){
                                                lateinit var dialog: LebiStorePurchaseErrorDialog

                                                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                                    super.onCreate(activity, savedInstanceState)
                                                    dialog = LebiStorePurchaseErrorDialog(activity){
                                                        listener.onIAPMarketInfo(lebiResultApi, null)
                                                        activity.finish()
                                                    }
                                                    dialog.show()
                                                }

                                                override fun onDestroy(activity: Activity) {
                                                    dialog.dismiss()
                                                    super.onDestroy(activity)
                                                }
                                            })
                                            activity.finish()
                                            return@IAPWebViewDialog
                                        }
                                        // A logged-in user may select Lebi like the other markets.
                                        resultApi = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi")
                                        marketId = IAPType.HIVE_LEBI
                                    }
                                    else -> {
                                        resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: $scheme")
                                    }
                                }

                                val idList = arrayListOf<IAPType>()

                                // Only a successful choice changes selectedMarket, and it is saved
                                // to iap.selected_market so that a later initialize with several
                                // markets picks it up.
                                if (resultApi.isSuccess && marketId != null) {
                                    idList.add(marketId)
                                    selectedMarket = idList[0].value

                                    Property.INSTANCE.setValue("iap.selected_market", selectedMarket.toString())
                                    Property.INSTANCE.writeProperties()
                                }

                                // idList is filled before the post, so the posted listener gets
                                // the list that matches the saved selection.
                                handler.post {
                                    if (resultApi.isSuccess && marketId != null) {
                                        listener.onIAPMarketInfo(resultApi, idList)
                                    } else {
                                        listener.onIAPMarketInfo(resultApi, null)
                                    }
                                }
                            } else {
                                handler.post { listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: $resultUrl"), null) }
                            }
                        } catch (e: Exception) {
                            LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: $e")
                            handler.post { listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: $e"), null) }
                        }

                    } else {
                        handler.post { listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme is null"), null) }
                    }
                    // The hosting activity is closed on every path that reaches the end of the
                    // callback.
                    activity.finish()
                }
                dialog.show()
            }

            override fun onDestroy(activity: Activity) {
                if(!isCalledFinish)
                    dialog.dismiss()
                super.onDestroy(activity)
            }
        })
    }

    /**
     * Reports failures by calling the listener directly, not by posting, with a balance of 0.
     */
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] getBalanceInfo")

        val resultApi = checkParams("balance", listener)

        if (resultApi.isFailure) {
            listener.onIAPBalance(resultApi, 0)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] balance no selected market")
            listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] getBalanceInfo need initialize, shop or showPayment API"), 0)
            return
        }

        markets[selectedMarket].getBalanceInfo(listener)
    }

    /**
     * Uses the same checks and synchronous failure reporting as getBalanceInfo, then forwards to
     * the backend's charge screen.
     */
    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.d("[HiveIAP] showCharge")

        val resultApi = checkParams("showCharge", listener)

        if (resultApi.isFailure) {
            listener.onIAPBalance(resultApi, 0)
            return
        }

        if (selectedMarket == 0) {
            LoggerImpl.w("[HiveIAP] showCharge no selected market")
            listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0)
            return
        }

        markets[selectedMarket].showCharge(listener)
    }

    /**
     * Builds one revenue event per product, mapping its market pid to a game pid through the
     * selected backend. A product with no game pid ends the loop, so later products in the same
     * call are not sent.
     */
    private fun sendIapAnalyticsLog(vararg products: MarketProduct) {
        for (product in products) {
            val marketPid = product.marketPid

            if (selectedMarket == 0) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
                return
            }

            val productInfo = markets[selectedMarket].getProductInfoByMarketPid(marketPid)

            if (productInfo == null || productInfo.gamePid == null) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - Not found game pid for market pid:$marketPid")
                return
            }

            val revenue = Analytics.AnalyticsRevenue()
            // The price is converted to micro-units and truncated by toLong; for example, 2.5
            // becomes 2500000.
            revenue.amountMicros = (product.marketPrice * 1000000).toLong()
            revenue.currency = product.marketCurrency
            revenue.description = product.marketDescription

            try {
                // Formats with the default locale; 1234.5 gives "1,234.5" under a US locale, and
                // the formatted string becomes "USD 1,234.5" when the currency is USD.
                revenue.price = NumberFormat.getInstance().format(product.marketPrice)
                revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price)
            } catch (e: Exception) {
                LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - price format exception: $e")
            }

            revenue.itemCount = 1
            revenue.pid = productInfo.gamePid
            revenue.title = product.marketTitle

            val receipt = product.receipt
            // The reference id comes from the first key present in the receipt JSON, in the order
            // orderId, purchaseToken, txid. A receipt that is not JSON leaves refId unset.
            if (receipt != null) {
                try {
                    val receiptJson = JSONObject(receipt)
                    if (receiptJson.has("orderId")) {
                        revenue.refId = receiptJson.optString("orderId")
                    } else if (receiptJson.has("purchaseToken")) {
                        revenue.refId = receiptJson.optString("purchaseToken")
                    } else if (receiptJson.has("txid")) {
                        revenue.refId = receiptJson.optString("txid")
                    }
                } catch (e: Exception) {
                    LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - receipt format exception: $e")
                }

            }

            AnalyticsImpl.sendRevenueEvent(revenue)
        }
    }

    fun onPurchaseFinish(result: ResultAPI, marketProduct: MarketProduct?, listener: InternalPurchaseListener) {
        onPurchaseFinish(result, marketProduct, null, null, listener)
    }

    /**
     * Every purchase outcome, whether success or an early failure, ends here, so analytics and the
     * main-thread delivery stay in one place.
     */
    fun onPurchaseFinish(result: ResultAPI, marketProduct: MarketProduct?, iapProduct: IAP.IAPProduct?, iapTransactionId: String?, listener: InternalPurchaseListener) {
        LoggerImpl.dL("[HiveIAP] onPurchaseFinish \n" +
                "ResultAPI: " + result + " \n" +
                "MarketProduct: " + marketProduct + " \n" +
                "ResponsePurchase: " + (iapProduct ?: result) + '\n')

        LoggerImpl.dR("[HiveIAP] onPurchaseFinish \n" +
                "ResultAPI: " + result + " \n" +
                "MarketProduct: " + marketProduct + " \n" +
                "ResponsePurchase: " + result + "\n")

        // Revenue is logged only for a successful result that carries a market product; failures
        // send no analytics.
        if (result.isSuccess && marketProduct != null) {
            sendIapAnalyticsLog(marketProduct)
        }

        // The listener always runs on the main thread, so backends and network callbacks may call
        // this from any thread.
        Handler(Looper.getMainLooper()).post { listener.onIAPPurchase(result, iapProduct, iapTransactionId) }
    }

    fun onRestoreFinish(result: ResultAPI, marketProductList: ArrayList<out MarketProduct>?, listener: InternalRestoreListener) {
        onRestoreFinish(result, marketProductList, null, null, null, listener)
    }

    /**
     * The restore counterpart of onPurchaseFinish: on success it logs every restored product, then
     * posts all lists to the listener.
     */
    fun onRestoreFinish(result: ResultAPI, marketProductList: ArrayList<out MarketProduct>?, iapProductList: ArrayList<IAP.IAPProduct>?, iapTransactionIdList: ArrayList<String>?, additionalInfoList: ArrayList<String>?, listener: InternalRestoreListener) {
        LoggerImpl.d("[HiveIAP] onRestoreFinish: $result")

        if (result.isSuccess && marketProductList != null) {
            sendIapAnalyticsLog(* marketProductList.toTypedArray())
        }

        Handler(Looper.getMainLooper()).post { listener.onIAPRestore(result, marketProductList, iapProductList, iapTransactionIdList, additionalInfoList) }
    }

    /**
     * Backends get the resume event only after initialize has succeeded.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        isPause = false

        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] resume")

            // A SparseArray is walked by index with valueAt, which visits every registered backend
            // whatever its key.
            for (i in 0 until markets.size()) {
                markets.valueAt(i)?.onResume(activity)
            }
        }
    }

    override fun onPause(activity: Activity) {
        isPause = true
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] pause")

            for (i in 0 until markets.size()) {
                markets.valueAt(i)?.onPause(activity)
            }
        }
        super.onPause(activity)
    }

    /**
     * Forwards to all backends even when not initialized, then clears the selection and
     * isInitialized, so initialize has to run again before any other call.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] destroy")

        for (i in 0 until markets.size()) {
            markets.valueAt(i)?.onDestroy(activity)
        }
        selectedMarket = 0
        isInitialized = false
        super.onDestroy(activity)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (isInitialized) {
            LoggerImpl.d("[HiveIAP] onActivityResult")

            for (i in 0 until markets.size()) {
                markets.valueAt(i)?.onActivityResult(activity, requestCode, resultCode, data)
            }
        }
        super.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * Checks the listener, then isInitialized, then a non-blank access token, and finally whether
     * the selected backend has started. A selectedMarket of 0 skips the backend check, because
     * each caller handles 0 on its own.
     */
    private fun checkParams(apiName: String, listener: Any?): ResultAPI {
        LoggerImpl.i("[HiveIAP] checkParams: $apiName")

        if (listener == null) {
            LoggerImpl.e("[HiveIAP] " + apiName + " listener is null")
            // A null listener gets the IAPNotInitialize code with the INVALID_PARAM type.
            return ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] " + apiName + " listener is null")
        }

        if (!isInitialized) {
            LoggerImpl.e("[HiveIAP] " + apiName + " need initialize")
            return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] $apiName need initialize")
        }

        if(HiveLifecycle.getAccount().getAccessToken().isNullOrBlank()) {
            LoggerImpl.e("[HiveIAP] $apiName need login")
            return ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPNeedLogin, "[HiveIAP] $apiName need login")
        }

        if (selectedMarket != 0) {
            val marketAPI = markets[selectedMarket]
            if (marketAPI == null || !marketAPI.isInitialized) {
                LoggerImpl.e("[HiveIAP] $apiName need market initialize")
                return ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] $apiName need initialize")
            }
        }

        return ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
    }

    /**
     * Turns the backend's product and transaction id into an IAPReceipt that also carries the
     * additionalInfo given at purchase time. Nothing is delivered when the receipt listener is
     * null.
     */
    class InternalPurchaseListener(val additionalInfo: String?, private val iapPurchaseReceiptListener: IAP.IAPPurchaseReceiptListener?) {
        fun onIAPPurchase(resultApi: ResultAPI, responsePurchase: IAP.IAPProduct?, iapTransactionId: String?) {
            val iapReceipt = IAP.IAPReceipt(responsePurchase, iapTransactionId, additionalInfo)
            if (iapPurchaseReceiptListener != null)
                iapPurchaseReceiptListener.onIAPPurchaseReceipt(resultApi, iapReceipt)
        }
    }

    /**
     * Pairs the three lists by index into receipts. If any of them is null, an empty list is
     * delivered.
     */
    class InternalRestoreListener(private val iapRestoreReceiptListener: IAP.IAPRestoreReceiptListener?) {

        fun onIAPRestore(resultApi: ResultAPI, marketProductList: ArrayList<out MarketProduct>?, iapProductList: ArrayList<IAP.IAPProduct>?, iapTransactionIdList: ArrayList<String>?, additionalInfoList: ArrayList<String>?) {
            val iapReceiptList = ArrayList<IAP.IAPReceipt>()

            if (iapProductList != null && iapTransactionIdList != null && additionalInfoList != null) {
                // Walks iapProductList's indices, so the transaction id and additionalInfo lists
                // need at least as many entries.
                for (i in iapProductList.indices) {
                    iapReceiptList.add(IAP.IAPReceipt(iapProductList[i], iapTransactionIdList[i], additionalInfoList[i]))
                }
            }

            iapRestoreReceiptListener?.onIAPRestoreReceipt(resultApi, iapReceiptList)
        }
    }

    /**
     * A persisted list of transactions, serialized with Android.serialize into the property
     * iap.purchase_transaction_info. Every accessor reloads from the property when the in-memory
     * list is empty, additions are always written back, and removals are written only when an
     * entry matched.
     */
    object TransactionInfo : DataModel() {
        /**
         * load assigns transactions itself and also returns the list, so this initializer and the
         * field end up with the same list.
         */
        var transactions: ArrayList<Transaction> = load()

        fun get(): ArrayList<Transaction> {
            if (transactions.isEmpty())
                load()
            return transactions
        }

        fun add(transaction: Transaction) {
            if (transactions.isEmpty())
                load()
            transactions.add(transaction)
            save()
        }

        /**
         * Builds a probe Transaction and relies on Transaction.equals, so a match needs the same
         * market id plus an equal market pid or an equal game pid.
         */
        fun isContains(marketId: Int, marketPid: String?, gamePid: String?): Boolean {
            val transaction = Transaction()
            transaction.marketId = marketId
            transaction.marketPid = marketPid
            transaction.gamePid = gamePid

            if (transactions.isEmpty())
                load()

            return transactions.contains(transaction)
        }

        fun remove(transaction: Transaction?) {
            if (transactions.isEmpty())
                load()
            if (transactions.remove(transaction))
                save()
        }

        fun remove(marketId: Int, marketPid: String?, gamePid: String?) {
            val transaction = Transaction()
            transaction.marketId = marketId
            transaction.marketPid = marketPid
            transaction.gamePid = gamePid

            if (transactions.isEmpty())
                load()
            if (transactions.remove(transaction))
                save()
        }

        /**
         * A null or blank serialization is not written, which leaves the stored property
         * unchanged.
         */
        private fun save(): String? {
            val transactionInfoString = Android.serialize(transactions)

            if (transactionInfoString != null && transactionInfoString.isNotBlank()) {
                Property.INSTANCE.setValue("iap.purchase_transaction_info", transactionInfoString)
                Property.INSTANCE.writeProperties()
            }
            return transactionInfoString
        }

        /**
         * A missing, blank or unreadable property gives a new empty list; on success the
         * deserialized object is cast to the transaction list.
         */
        private fun load(): ArrayList<Transaction> {
            val transactionInfoString = Property.INSTANCE.getValue("iap.purchase_transaction_info")
            if (transactionInfoString == null || transactionInfoString.isBlank()) {
                transactions = arrayListOf()
                return transactions
            }
            try {
                val transactionList = Android.deserialize(transactionInfoString)
                transactions = transactionList as ArrayList<Transaction>
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
                transactions = arrayListOf()
                return transactions
            }

            return transactions
        }

        /**
         * Serializable so the whole list can be stored as one string; the fixed serialVersionUID
         * keeps stored data readable as long as the class fields stay compatible.
         */
        class Transaction: DataModel(), Serializable {
            var marketId: Int = 0
            var marketPid: String? = null
            var gamePid: String? = null
            var serverId: String? = null

            var additionalInfo: String? = null

            var receipt: String? = null
            var signature: String? = null

            override fun equals(other: Any?): Boolean {
                if (other !is Transaction) {
                    return false
                }
                // Two transactions are equal when the market id matches and either pid matches.
                // For example, {2, "a", "g1"} equals {2, null, "g1"} through the game pid, but not
                // {3, "a", "g1"}.
                return this.marketId == other.marketId && (this.marketPid == other.marketPid || this.gamePid == other.gamePid)
            }

            companion object {
                private const val serialVersionUID = 324897349L
            }
        }
    }

    /**
     * Describes one market from the server's market list: its type, app id, product ids and the
     * raw JSON it was parsed from.
     */
    class IAPV2Market {
        lateinit var iapType: IAPType
        lateinit var marketAppId: String
        lateinit var marketPidList: ArrayList<String>
        lateinit var originalJson: String

        constructor(iapType: IAPType, marketAppId: String, marketPidList: ArrayList<String>, originalJson: String) {
            this.iapType = iapType
            this.marketAppId = marketAppId
            this.marketPidList = marketPidList
            this.originalJson = originalJson
        }

        @Throws(JSONException::class)
        constructor(jsonMarketInfo: String?) {
            if (jsonMarketInfo.isNullOrBlank()) {
                throw JSONException("jsonMarketInfo is null")
            }

            originalJson = jsonMarketInfo

            val jsonData = JSONObject(jsonMarketInfo)

            val marketId = jsonData.getInt("market_id")
            val type = marketIdToIAPType(marketId) ?: throw JSONException("jsonMarketInfo - market_id is not IAPType")
            this.iapType = type
            this.marketAppId = jsonData.optString("market_app_id")
            this.marketPidList = createMarketPidList(jsonData.optJSONArray("market_pid_list"))
        }

        @Throws(JSONException::class)
        fun createMarketPidList(pidList: JSONArray?): ArrayList<String> {
            if (pidList == null) throw JSONException("Invalid market pid list")
            val resultList = ArrayList<String>(pidList.length())

            for (i in 0 until pidList.length()) {
                val pid = pidList.getString(i)
                resultList.add(pid)
            }

            return resultList
        }

        /**
         * JSON exceptions are swallowed, so the result may hold only the fields put before the
         * failure.
         */
        fun toJson(): JSONObject {
            val json = JSONObject()
            try {
                json.put("marketId", iapType)
                json.put("marketAppId", marketAppId)
                json.put("marketPidList", marketPidList)
                json.put("originalJson", originalJson)
            } catch (e: JSONException) {
                // Nothing to do
            }

            return json
        }

        override fun toString(): String {
            return StringBuffer("IAPMarket ").append(toJson().toString()).append("\n").toString()
        }

        companion object {
            /**
             * Maps only ids 1, 2 and 3. Every other id, including 0, gives null, which the JSON
             * constructor turns into an exception and showMarketSelection treats as no selection.
             */
            fun marketIdToIAPType(marketId: Int): IAPType? {
                return when (marketId) {
                    1 -> IAPType.APPLE_APPSTORE
                    2 -> IAPType.GOOGLE_PLAYSTORE
                    3 -> IAPType.HIVE_LEBI
                    else -> null
                }
            }
        }
    }
}
