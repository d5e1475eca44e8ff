package com.galvivo.analytics

import com.galvivo.Analytics
import com.galvivo.authv4.AuthV4Network
import com.galvivo.logger.LoggerImpl
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** Sends the SDK's analytics events to the SDK's analytics server. */
object AnalyticsImpl {
    @JvmStatic
    fun sendRevenueEvent(revenue: Analytics.AnalyticsRevenue) {
        val log = JSONObject().put("category", "revenue").put("pid", revenue.pid).put("title", revenue.title)
            .put("description", revenue.description).put("amount_micros", revenue.amountMicros).put("currency", revenue.currency)
            .put("price", revenue.price).put("formatted", revenue.formattedString).put("item_count", revenue.itemCount)
            .put("ref_id", revenue.refId)
        AuthV4Network.post(UrlManager.Analytics.log, log) { result, _ -> LoggerImpl.d("[Analytics] revenue ${revenue.pid}: $result") }
    }
}
