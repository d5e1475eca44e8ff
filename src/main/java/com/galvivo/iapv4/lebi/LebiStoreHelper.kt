/*
 * Posts Lebi requests through IAPV2Network and turns each response into the listener's arguments;
 * the balance and purchase requests carry the uid of HiveLifecycle's current account.
 */
package com.galvivo.iapv4.lebi

import com.galvivo.ResultAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.standalone.HiveLifecycle
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject

/**
 * Lebi's server calls: the store's items, the player's balance and a purchase paid from it. Each
 * answers on the main thread.
 */
class LebiStoreHelper {
    class LebiStoreItemList(val lebiStoreProductList: ArrayList<LebiStoreProduct>) {
        override fun toString() = lebiStoreProductList.toString()
    }

    class LebiBalanceInfo(val total: Int)

    fun initialize(listener: (ResultAPI, LebiStoreItemList?) -> Unit) {
        IAPV2Network.post(UrlManager.IAPV2.lebiItems, JSONObject()) { result, task ->
            val items = task.response.result.optJSONArray("items")
            // The listener gets the network result unchanged; a list is built whenever the
            // response holds an items array, and null otherwise, and an item without marketPid or
            // price throws from LebiStoreProduct.
            listener(result, items?.let { list -> LebiStoreItemList(ArrayList((0 until list.length()).map { LebiStoreProduct(list.getJSONObject(it)) })) })
        }
    }

    fun balance(listener: (ResultAPI, LebiBalanceInfo?) -> Unit) {
        // total reads as 0 when the response lacks it.
        IAPV2Network.post(UrlManager.IAPV2.lebiBalance, account()) { result, task ->
            listener(result, if (result.isSuccess) LebiBalanceInfo(task.response.result.optInt("total")) else null)
        }
    }

    /** Pays the item from the balance; answers with the purchase Lebi made, the game's pid, the item and the game's info. */
    fun purchase(pid: String, marketPid: String, additionalInfo: String?,
                 listener: (ResultAPI, String, String, String?, LebiStorePurchaseInfo?) -> Unit) {
        IAPV2Network.post(UrlManager.IAPV2.lebiPurchase, account().put("billitemid", marketPid)) { result, task ->
            val purchase = task.response.result.optJSONObject("purchase")
            // A successful response without a purchase object becomes IAPFailPayment, so a success
            // always comes with purchase info.
            val answer = if (result.isSuccess && purchase == null) ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "no purchase") else result
            listener(answer, pid, marketPid, additionalInfo, purchase?.let { LebiStorePurchaseInfo(it.toString()) })
        }
    }

    fun getChargeUrl(): String = UrlManager.IAPV2.lebiCharge

    /**
     * Built anew for each request, so purchase's billitemid never carries over into another call.
     */
    private fun account() = JSONObject().put("uid", HiveLifecycle.getAccount().uid)
}
