/*
 * Sends game and SDK events to the analytics log. Each call builds a JSON object from its
 * arguments and passes it to AnalyticsImpl.log under a category name: "game", "funnel", "event" or
 * "ad_revenue". The only state is the map of tracker switches, which setEnableTrackerWithName
 * writes and sendEvent reads to attach the names of the enabled trackers to each event.
 */
package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import org.json.JSONObject

/** The SDK's analytics: the events the game and the SDK report to the analytics server. */
object Analytics {
    /** A purchase's revenue, reported when a purchase or restore gives the player an item. */
    class AnalyticsRevenue {
        var amountMicros = 0L
        var currency = ""
        var description = ""
        var price: String? = null
        var formattedString: String? = null
        var itemCount = 0
        var pid: String? = null
        var title = ""
        var refId: String? = null
    }

    /** What an ad earned, as the ad platform reported it. */
    class AnalyticsAdRevenue {
        var revenue = 0.0
        var adPlatform = ""
        var adUnitId = ""
        var adType = ""
        var adPlacement = ""
        var currency = ""
    }

    /**
     * Insertion-ordered, so sendEvent lists enabled trackers in the order their names were first
     * set. Every read and write locks on this map itself.
     */
    private val trackers = LinkedHashMap<String, Boolean>()

    /** The game's own log, as key-value pairs. */
    fun sendAnalyticsLog(logData: Map<*, *>?) = AnalyticsImpl.log("game", JSONObject().put("data", JSONObject(logData ?: emptyMap<String, Any>())))

    /** A step of the player's first entry into the game (the funnel), with the game's tag. */
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String) =
        AnalyticsImpl.log("funnel", JSONObject().put("funnel_track", funnelTrack).put("option_tag", optionTag))

    /** Turns one of the game's attribution trackers on or off; events go to those that are on. */
    fun setEnableTrackerWithName(name: String, isEnable: Boolean) = synchronized(trackers) { trackers[name] = isEnable }

    /**
     * An event is logged even when no tracker is on; its trackers array is then empty.
     */
    fun sendEvent(eventName: String) {
        // Copies the enabled names inside the lock, so the log call runs without holding it; e.g.
        // {a=true, b=false, c=true} gives [a, c]. A tracker switched off stays in the map but is
        // filtered out here.
        val on = synchronized(trackers) { trackers.filterValues { it }.keys.toList() }
        AnalyticsImpl.log("event", JSONObject().put("event", eventName).put("trackers", org.json.JSONArray(on)))
    }

    fun sendTutorialComplete() = sendEvent("tutorial_complete")

    /**
     * The fields are copied as they stand, with no check; a default object sends revenue 0.0 and
     * empty strings.
     */
    fun sendAdRevenueEvent(adRevenue: AnalyticsAdRevenue) = AnalyticsImpl.log("ad_revenue", JSONObject().put("revenue", adRevenue.revenue)
        .put("ad_platform", adRevenue.adPlatform).put("ad_unit_id", adRevenue.adUnitId).put("ad_type", adRevenue.adType)
        .put("ad_placement", adRevenue.adPlacement).put("currency", adRevenue.currency))
}
