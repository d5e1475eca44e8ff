/*
 * Turns the Facebook cloud-gaming InAppPurchaseLibrary callbacks into Kotlin callbacks that carry
 * a success flag plus the parsed products or purchases. Each method calls the library with the
 * stored Context and checks the GraphResponse in one order: null response, then error, then
 * missing JSON body. It calls back once with false at the first failure. onReady and the consume
 * step count an empty JSON object as success and any content as failure. consumePurchase depends
 * on getPurchases, which supplies the purchase token before anything is consumed.
 */
package com.galvivo.iapv4.facebook

import android.content.Context
import com.facebook.FacebookRequestError
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

class FBCloudGameHelper(private val context: Context) {
    /**
     * Reports true only when the library answers with an empty JSON object. For example, a body of
     * {} gives callback(true), and any object with at least one key gives false.
     */
    fun onReady(callback: (Boolean) -> Unit) {
        InAppPurchaseLibrary.onReady(context) { graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse == null")
                callback(false)
                return@onReady
            }

            // The GraphResponse error is logged and reported only as false, because this callback
            // has no error parameter.
            if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() graphResponse.error != null")
                LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
                callback(false)
                return@onReady
            }

            val jsonObject = graphResponse.jsonObject
            if (jsonObject == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is null")
                callback(false)
                return@onReady
            }
            if (jsonObject.length() == 0) {
                callback(true)
            } else {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper onReady() jsonObject is not empty.")
                callback(false)
            }
            return@onReady
        }
    }

    /**
     * Parses the response array into FBCloudGameProduct objects. An empty catalog is reported as
     * failure with a null list, so a success callback always carries at least one product.
     */
    fun getCatalog(callback: (Boolean, ArrayList<FBCloudGameProduct>?) -> Unit) {
        InAppPurchaseLibrary.getCatalog(context) { graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse == null")
                callback(false, null)
                return@getCatalog
            }

            if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.error != null")
                LoggerImpl.w("[HiveIAP] graphResponse: $graphResponse")
                callback(false, null)
                return@getCatalog
            }

            val jSONArray = graphResponse.jsonArray
            if (jSONArray == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() jsonArray is null")
                callback(false, null)
                return@getCatalog
            }

            LoggerImpl.i("[HiveIAP] FBCloudGameHelper getCatalog() graphResponse.jsonArray != null")
            // getJSONObject throws when an element is not an object. The catch turns that into a
            // single false callback, and no partial list is returned.
            try {
                val jsonArray = graphResponse.jsonArray ?: JSONArray()

                val products = arrayListOf<FBCloudGameProduct>()
                for (index in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(index)
                    // The product constructor reads each field with an opt call, so a missing key
                    // becomes an empty string or 0.0 rather than an exception.
                    products.add(FBCloudGameProduct(item))
                }

                if (products.isNotEmpty()) {
                    callback(true, products)
                } else {
                    LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() products is empty.")
                    callback(false, null)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getCatalog() Exception: ${e.message}")
                callback(false, null)
            }

            return@getCatalog
        }
    }

    /**
     * Starts a purchase of productId and passes developerPayload on to the library. The returned
     * JSON object is wrapped in FBCloudGamePurchase. A GraphResponse error is passed to the
     * callback; a null response or missing body gives false with a null error.
     */
    fun purchase(productId: String, developerPayload: String?, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit) {
        InAppPurchaseLibrary.purchase(context, productId, developerPayload) { graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse == null")
                callback(false, null, null)
                return@purchase
            }

            if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper purchase() graphResponse.error != null")
                LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
                callback(false, graphResponse.error, null)
                return@purchase
            }

            val jSONObject = graphResponse.jsonObject
            if (jSONObject == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.purchase() else")
                callback(false, null, null)
                return@purchase
            }
            LoggerImpl.i("[HiveIAP] FBCloudGameHelper purchase() graphResponse.jsonObject != null")
            val item = graphResponse.jsonObject ?: JSONObject()
            val resultItem = FBCloudGamePurchase(item)
            callback(true, null, resultItem)
            return@purchase
        }
    }

    /**
     * Returns every purchase the library lists. Unlike getCatalog, an empty array counts as
     * success and the callback gets an empty list.
     */
    fun getPurchases(callback: (Boolean, FacebookRequestError?, ArrayList<FBCloudGamePurchase>?) -> Unit) {
        InAppPurchaseLibrary.getPurchases(context) { graphResponse ->
            if (graphResponse == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse == null")
                callback(false, null, null)
                return@getPurchases
            }

            if (graphResponse.error != null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.error != null")
                LoggerImpl.wL("[HiveIAP] graphResponse: $graphResponse")
                callback(false, graphResponse.error, null)
                return@getPurchases
            }

            val jSONArray = graphResponse.jsonArray
            if (jSONArray == null) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() else")
                callback(false, null, null)
                return@getPurchases
            }

            LoggerImpl.i("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null")
            // One non-object element fails the whole call. Purchases already parsed are dropped
            // and false is reported.
            try {
                val jsonArray = graphResponse.jsonArray ?: JSONArray()

                val purchasedList = arrayListOf<FBCloudGamePurchase>()
                for (index in 0 until jsonArray.length()) {
                    val item = jsonArray.getJSONObject(index)
                    purchasedList.add(FBCloudGamePurchase(item))
                }
                callback(true, null, purchasedList)
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] FBCloudGameHelper getPurchases() graphResponse.jsonArray != null Exception ${e.message}")
                callback(false, null, null)
            }

            return@getPurchases
        }
    }

    /**
     * Consumes an owned purchase whose productID equals marketPid. It first calls getPurchases to
     * find the purchase token. If that lookup fails or no purchase matches, the callback gets
     * false with a null error, so the caller sees both cases the same way. On a successful consume
     * it hands back the matched purchase.
     */
    fun consumePurchase(marketPid: String, callback: (Boolean, FacebookRequestError?, FBCloudGamePurchase?) -> Unit) {
        this.getPurchases { isSuccess, error, purchases ->
            if (isSuccess) {
                // Only the first match is used, so if several purchases share the product id, the
                // earliest one in the list is consumed.
                val purchase = purchases?.firstOrNull { it.productID == marketPid }
                if (purchase != null) {
                    // The consume request is issued only inside the getPurchases callback, so the
                    // caller's callback runs after two asynchronous library calls.
                    InAppPurchaseLibrary.consumePurchase(this.context, purchase.purchaseToken) { graphResponse ->
                        if (graphResponse == null) {
                            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() graphResponse == null")
                            callback(false, null, null)
                            // This label returns from the consume-response lambda, not from
                            // consumePurchase, which has already returned.
                            return@consumePurchase
                        }

                        if (graphResponse.error != null) {
                            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() graphResponse.error != null")
                            LoggerImpl.w("[HiveIAP] graphResponse: $graphResponse, graphResponse.error: ${graphResponse.error}")
                            callback(false, graphResponse.error, null)
                            return@consumePurchase
                        }

                        val jSONObject = graphResponse.jsonObject
                        if (jSONObject == null) {
                            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() else")
                            callback(false, null, null)
                            return@consumePurchase
                        }

                        // As in onReady, an empty JSON object marks success. The result is the
                        // purchase found earlier, not data read from this response.
                        if (jSONObject.length() == 0) {
                            callback(true, null, purchase)
                        } else {
                            LoggerImpl.w("[HiveIAP] FBCloudGameHelper InAppPurchaseLibrary.consumePurchase() jsonObject is not empty.")
                            callback(false, null, null)
                        }
                    }
                } else {
                    callback(false, null, null)
                    return@getPurchases
                }
            } else {
                callback(false, null, null)
                return@getPurchases
            }
        }
    }
}
