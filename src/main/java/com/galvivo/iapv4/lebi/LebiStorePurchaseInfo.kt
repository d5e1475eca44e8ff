/*
 * Parses eagerly in the constructor: null input throws IllegalArgumentException, and bad JSON or a
 * missing field throws JSONException.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONObject

/**
 * A Lebi purchase as Lebi answers it: {uid, vid, tradeno, billitemid}. Text that is not such a
 * purchase throws.
 */
class LebiStorePurchaseInfo(json: String?) {
    val originalJson: String = json ?: throw IllegalArgumentException("no Lebi purchase")
    private val data = JSONObject(originalJson)
    val uid: String = data.getString("uid")
    /**
     * getLong also accepts a numeric string such as "42".
     */
    val vid: Long = data.getLong("vid")
    val tradeNo: String = data.getString("tradeno")
    val billItemId: String = data.getString("billitemid")
}
