/*
 * Posts analytics events to the server, tagging each with its category and the signed-in player's
 * id. sendRevenueEvent flattens a revenue record into one such event under the category "revenue".
 */
package com.galvivo.analytics

import com.galvivo.Analytics
import com.galvivo.AuthV4
import com.galvivo.authv4.AuthV4Network
import com.galvivo.logger.LoggerImpl
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/** Sends the SDK's analytics logs to the SDK's analytics server, with the signed-in player. */
object AnalyticsImpl {
    @JvmStatic
    fun log(category: String, log: JSONObject) {
        // The player id is 0 when nobody is signed in. The caller's JSONObject is modified in
        // place.
        log.put("category", category).put("player_id", AuthV4.getPlayerInfo()?.playerId ?: 0)
        // The outcome is only logged. A failed post is neither retried nor reported to the caller.
        AuthV4Network.post(UrlManager.Analytics.log, log) { result, _ -> LoggerImpl.d("[Analytics] $category: $result") }
    }

    @JvmStatic
    fun sendRevenueEvent(revenue: Analytics.AnalyticsRevenue) = log("revenue", JSONObject().put("pid", revenue.pid).put("title", revenue.title)
        .put("description", revenue.description).put("amount_micros", revenue.amountMicros).put("currency", revenue.currency)
        .put("price", revenue.price).put("formatted", revenue.formattedString).put("item_count", revenue.itemCount)
        .put("ref_id", revenue.refId))
}
