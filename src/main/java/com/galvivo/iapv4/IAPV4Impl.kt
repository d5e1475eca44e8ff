/*
 * marketConnect asks the server which market the app uses and takes the matching market object,
 * which here is only Huawei AppGallery. It gives that market the server's pid lists, connects it,
 * and runs the in-app and then the subscription product queries before answering. The chosen
 * market is kept in connected, and later calls go through market, which refuses until that market
 * reports initialized. Every answer to the game is posted to the main looper through answer, which
 * the markets use as well.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.huawei.Huawei
import com.galvivo.logger.LoggerImpl
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * IAP v4 behind [IAPV4]: asks the SDK's server for the app's market, connects it with its products,
 * routes the game's calls to it and answers the game on the main thread.
 */
object IAPV4Impl {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set before the market has connected, which is why market() also checks initialized.
     */
    private var connected: BaseMarketAPI? = null

    internal fun answer(call: () -> Unit) {
        main.post(call)
    }

    /** The market implementation of this type, where this app has one. */
    private fun marketOf(type: IAPV4.IAPV4Type?): BaseMarketAPI? = when (type) {
        IAPV4.IAPV4Type.HUAWEI_APPGALLERY -> Huawei
        else -> null
    }

    fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        IAPV2Network.post(UrlManager.IAPV4.market, JSONObject()) { result, task ->
            val data = task.response.result
            // An id with no type leads marketOf to null, and so to the NOT_SUPPORTED answer below.
            val type = IAPV4.IAPV4Type.of(data.optInt("market_id"))
            val market = marketOf(type)
            // A failed request passes its own result on; a successful answer naming a market with
            // no implementation becomes NOT_SUPPORTED.
            if (!result.isSuccess || market == null) {
                LoggerImpl.w("[HiveIAP] marketConnect: $result, market ${data.optInt("market_id")}")
                val failure = if (result.isSuccess) ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4FailMarketConnect, "market $type is not supported") else result
                answer { listener.onIAPV4MarketInfo(failure, null) }
                return@post
            }
            // A missing array gives an empty pid list.
            fun pids(name: String) = data.optJSONArray(name)?.let { list -> (0 until list.length()).map { list.getString(it) } } ?: emptyList()
            // type is non-null here, because only a non-null type maps to a market.
            market.market = BaseMarketAPI.IAPV4Market(type!!, pids("pid_list"), pids("subscription_pid_list"))
            connected = market
            // connecting lists the market's products too, so that purchases and restores find them
            market.marketConnect { connect, types ->
                if (!connect.isSuccess) {
                    answer { listener.onIAPV4MarketInfo(connect, types) }
                } else {
                    // The query results are ignored here; they only fill the product map, and the
                    // listener gets the connection's result once both queries have answered.
                    market.getProductInfo { _, _, _ ->
                        market.getSubscriptionProductInfo { _, _, _ -> answer { listener.onIAPV4MarketInfo(connect, types) } }
                    }
                }
            }
        }
    }

    /** Runs [call] on the connected market, or answers [notConnected] before a connection. */
    fun market(notConnected: (ResultAPI) -> Unit, call: (BaseMarketAPI) -> Unit) {
        // Read once, so the check and the call use the same market.
        val market = connected
        if (market == null || !market.initialized) {
            answer { notConnected(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] marketConnect first")) }
        } else {
            // Runs on the caller's thread, not posted.
            call(market)
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // With no market connected, the result is dropped.
        connected?.onActivityResult(activity, requestCode, resultCode, data)
    }

    fun onPurchaseFinish(result: ResultAPI, receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.d("[HiveIAP] onPurchaseFinish: $result, $receipt")
        answer { listener.onIAPV4Purchase(result, receipt) }
    }

    fun onRestoreFinish(result: ResultAPI, receipts: ArrayList<IAPV4.IAPV4Receipt>?, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.d("[HiveIAP] onRestoreFinish: $result, ${receipts?.size}")
        answer { listener.onIAPV4Restore(result, receipts) }
    }

    /**
     * The receipt is only logged; the listener gets the result and the pid.
     */
    fun onTransactionFinish(result: ResultAPI, marketPid: String, receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.d("[HiveIAP] onTransactionFinish: $result, $marketPid, $receipt")
        answer { listener.onIAPV4TransactionFinish(result, marketPid) }
    }
}
