package com.galvivo

/** The SDK's analytics: the events the game and the SDK report. */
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
}
