/*
 * Wraps the Huawei IAP client for five tasks: checking whether the store can sell in the user's
 * region, loading product details, opening the purchase screen, listing owned purchases and
 * consuming them. Every call gets a client from HiveActivity.getRecentActivity() and answers
 * through a listener from the client's success or failure callbacks. Product and owned-purchase
 * queries run as chains: each request starts inside the previous callback and adds to a list the
 * instance keeps. The readiness-resolution and purchase screens return through onActivityResult,
 * so the host activity must forward its results there; the stored listener for the matching
 * request code is then called.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.galvivo.HiveActivity
import com.galvivo.logger.LoggerImpl
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.OrderStatusCode
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseIntentResult
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.util.IapClientHelper
import java.security.SecureRandom

class HuaweiStoreHelper {

    /**
     * Drawn once, on first use, from 0 until 65500 and then kept, so onActivityResult can match
     * the result of the resolution screen started with it.
     */
    private val envReadyRequestCode by lazy {
        val code = SecureRandom().nextInt(65500)
        if (code < 0) -code else code
    }
    /**
     * Set only when the resolution screen is launched; onActivityResult calls it later with the
     * outcome, and it is not cleared afterwards.
     */
    private var envReadyListener: ((Boolean) -> Unit)? = null
    /**
     * Filled only by a successful readiness check and stays null until then; the private setters
     * keep every write inside this class.
     */
    internal var accountFlag: Int? = null
        private set
    internal var carrierId: Int? = null
        private set
    internal var carrierCountry: Int? = null
        private set

    /**
     * 해당 국가의 상품 구매 가능여부 확인
     */
    fun isHuaweiEnvReady(listener: (Boolean) -> Unit) {
        LoggerImpl.d("[Huawei] isHuaweiEnvReady")
        // isEnvReady tells whether the signed-in account's region supports in-app purchases;
        // success stores the account fields before reporting true.
        val isEnvReadyTask = Iap.getIapClient(HiveActivity.getRecentActivity()).isEnvReady()
        isEnvReadyTask.addOnSuccessListener { result: IsEnvReadyResult ->
            LoggerImpl.d(
                "[Huawei] isHuaweiEnvReady - success\n    accountFlag - ${result.accountFlag}}" +
                    "\n    carrierId - ${result.carrierId}" +
                    "\n    country - ${result.country}"
            )
            accountFlag = result.accountFlag
            // Carrier and country arrive as strings and are parsed to Int; a missing value stays
            // null.
            carrierId = result.carrierId?.let { Integer.parseInt(it) }
            carrierCountry = result.country?.let { Integer.parseInt(it) }
            listener(true)
        }.addOnFailureListener { e ->
            if (e is IapApiException) {
                // Only this status code, when it carries a resolution, opens the system screen; in
                // that case the answer comes later through onActivityResult instead of from this
                // callback.
                if (e.statusCode == 60050 &&
                    e.status.hasResolution()
                ) {
                    try {
                        LoggerImpl.d(
                            "[Huawei] isHuaweiEnvReady - failure(resolution):\n ${e.status.toString()}"
                        )
                        envReadyListener = listener
                        e.status.startResolutionForResult(
                            HiveActivity.getRecentActivity(),
                            envReadyRequestCode
                        )
                        // Returning here skips the listener(false) below; if sending the intent
                        // throws, the code falls through to the warning and reports false.
                        return@addOnFailureListener
                    } catch (e: IntentSender.SendIntentException) {
                        LoggerImpl.w(
                            "[Huawei] isHuaweiEnvReady - failure(exception):\n $e"
                        )
                    }
                }
                LoggerImpl.w(
                    "[Huawei] isHuaweiEnvReady - failed(IapApiException):\n ${e.status.toString()}"
                )
            } else {
                LoggerImpl.w(
                    "[Huawei] isHuaweiEnvReady - failed(unknown):\n $e"
                )
            }
            // Reached for every failure that did not open a resolution screen, including one whose
            // launch threw.
            listener(false)
        }
    }

    private val purchaseRequestCode by lazy {
        val code = SecureRandom().nextInt(65500)
        if (code < 0) -code else code
    }
    private var purchaseListener: ((Boolean, String, PurchaseResultInfo?) -> Unit)? = null

    /**
     * 상품정보 요청(소모성, 구독 상품을 차례로 요청한다)
     */
    fun obtainProductInfo(
        consumableProductIdList: List<String>,
        subscriptionProductIdList: List<String>,
        listener: (
            consumableRequestResult: Boolean,
            consumableProductList: List<ProductInfo>,
            subscriptionProductList: List<ProductInfo>
        ) -> Unit
    ) {
        // These request objects only carry the ids and price type into internalObtainProductInfo,
        // which builds its own requests per batch.
        val consumableProduct = ProductInfoReq().also {
            it.priceType = IapClient.PriceType.IN_APP_CONSUMABLE
            it.productIds = consumableProductIdList
        }

        val subscriptionProduct = ProductInfoReq().also {
            it.priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
            it.productIds = subscriptionProductIdList
        }

        // The subscription query starts only after the consumable one has finished. Swapping in a
        // new accumulator between them keeps the list handed to consumableProductList separate
        // from the subscription results. Only the consumable flag reaches the listener.
        internalObtainProductInfo(
            consumableProduct.productIds,
            consumableProduct.priceType
        ) { consumableRequestResult, consumableProductList ->
            innerGetProductResponse = arrayListOf<ProductInfo>()
            internalObtainProductInfo(
                subscriptionProduct.productIds,
                subscriptionProduct.priceType
            ) { subscriptionRequestResult, subscriptionProductList ->
                listener.invoke(
                    consumableRequestResult,
                    consumableProductList,
                    subscriptionProductList
                )
            }
        }
    }

    /**
     * Shared accumulator: each batch of one chain appends here, and the final callback hands this
     * same list object, not a copy, to the listener.
     */
    internal var innerGetProductResponse = listOf<ProductInfo>().toMutableList()
    /**
     * Counts batches for the log only; the last batch resets it to 0.
     */
    private var reqCount    = 0
    /**
     * Largest number of ids sent in one request.
     */
    private var reqProductCount = 200

    /**
     * productIds 파라미터에 해당하는 정보로 상품정보 요청//reqProductCount개 초과일 경우 reqProductCount개씩 나눠서 다시 요청한다
     */
    private fun internalObtainProductInfo(
        reqProductIds: List<String>,
        reqPriceType: Int,
        listener: (Boolean, List<ProductInfo>) -> Unit
    ) {
        LoggerImpl.d("[Huawei] ObtainProductInfo, reqProductIds size : ${reqProductIds.size}, reqProductIds info: $reqProductIds")

        // Example with 450 ids: the first request sends indexes 0–199 and recurses with the other
        // 250; that call sends 200 and recurses with 50, which goes out as the final request. That
        // makes three requests and three appends.
        if (reqProductIds.size > reqProductCount) {
            LoggerImpl.i(
                "[Huawei] more than 100(reqProductCount) PID lists. (request count : ${reqCount++})," +
                    " type : $reqPriceType"
            )
            innerGetProductData(
                reqProductIds.filterIndexed { index, _ -> index < reqProductCount },
                reqPriceType
            ) { response ->
                innerGetProductResponse.addAll(response)
                // Recursing inside the callback sends batches one at a time and in order, so
                // results are appended in request order.
                internalObtainProductInfo(
                    reqProductIds.filterIndexed { index, _ -> index >= reqProductCount },
                    reqPriceType,
                    listener
                )
            }
        } else {
            LoggerImpl.i(
                "[Huawei] less than 100(reqProductCount) PID lists. (request count : $reqCount)," +
                    " type : $reqPriceType"
            )
            innerGetProductData(
                reqProductIds,
                reqPriceType
            ) {
                // Reset before reporting so the next chain's log count starts again at 0.
                reqCount = 0
                innerGetProductResponse.addAll(it)
                // The flag passed here is always true, even if a batch failed, because failed
                // batches add nothing.
                listener(true, innerGetProductResponse)
            }
        }
    }

    private fun innerGetProductData(
        productIds: List<String>,
        productPriceType: Int,
        listener: (List<ProductInfo>) -> Unit
    ) {
        LoggerImpl.d("[Huawei] innerGetProductData")
        // ProductInfoReq 개체 작성 후 첨부 파라미터 작성 필요
        val productInfoReq = ProductInfoReq().also {
            it.priceType = productPriceType
            it.productIds = productIds
        }

        val task = Iap.getIapClient(HiveActivity.getRecentActivity())
            .obtainProductInfo(productInfoReq)

        // A failure yields an empty list, so the chain goes on and the caller cannot tell a failed
        // batch from one that had no matching products.
        task.addOnSuccessListener { result ->
            listener(result.productInfoList.toMutableList())
        }.addOnFailureListener {
            listener(arrayListOf())
        }
    }

    /**
     * 구매화면 요청
     */
    fun createPurchaseIntent(
        product: ProductInfo,
        iapPayload: String?,
        listener: (Boolean, String, PurchaseResultInfo?) -> Unit
    ) {
        LoggerImpl.d("[Huawei] createPurchaseIntent")
        val request = PurchaseIntentReq().also {
            it.productId = product.productId
            it.priceType = product.priceType
            // The developer payload is set only when given and is left unset otherwise.
            if (iapPayload != null) {
                it.developerPayload = iapPayload
            }
        }

        val task = Iap.getIapClient(HiveActivity.getRecentActivity()).createPurchaseIntent(request)
        task.addOnSuccessListener { result: PurchaseIntentResult ->
            if (result.status.hasResolution()) {
                // receive payment result in onActivityResult.
                purchaseListener = listener
                result.status.startResolutionForResult(
                    HiveActivity.getRecentActivity(),
                    purchaseRequestCode
                )
            } else {
                // A successful task without a resolution cannot show a payment screen, so it is
                // reported at once as a failure.
                val message = "createPurchaseIntent success but invalid status. " +
                    result.status.toString()
                LoggerImpl.w(message)
                listener(false, message, null)
            }
        }.addOnFailureListener {
            val message = if (it is IapApiException) {
                "obtainOwnedPurchases - failed(IapApiException):\n ${it.status.toString()}"
            } else {
                "obtainOwnedPurchases - failed(unknown):\n $it"
            }
            LoggerImpl.w(message)
            listener(false, message, null)
        }
    }

    /**
     * Each entry holds the item, purchase data and signature taken from the same index of the
     * three result lists.
     */
    private val ownedPurchases = mutableListOf<Triple<String, String, String>>()

    /**
     * 구입아이템 조회(첫 호출)
     */
    fun obtainOwnedPurchases(
        priceType: Int,
        listener: (Boolean, String, List<Triple<String, String, String>>) -> Unit
    ) {
        // Cleared only here, at the start of a query, so the pages of one query are not mixed with
        // an earlier one.
        ownedPurchases.clear()
        // call the method to obtain the owned purchases.
        OwnedPurchasesReq().also {
            it.priceType = priceType
            internalObtainOwnedPurchases(it, listener)
        }
    }

    /**
     * 구입아이템 조회(continuationToken이 있을 경우 반복)
     */
    private fun internalObtainOwnedPurchases(
        req: OwnedPurchasesReq,
        listener: (Boolean, String, List<Triple<String, String, String>>) -> Unit
    ) {
        LoggerImpl.d("[Huawei] obtainOwnedPurchases")
        Iap.getIapClient(HiveActivity.getRecentActivity())
            .obtainOwnedPurchases(req)
            .addOnSuccessListener { result ->
                result?.inAppPurchaseDataList?.indices?.forEach { i ->
                    ownedPurchases.add(
                        Triple(
                            result.itemList[i],
                            result.inAppPurchaseDataList[i],
                            result.inAppSignature[i]
                        )
                    )
                }
                if (result.continuationToken.isNullOrBlank()) {
                    listener(true, "success", ownedPurchases)
                } else {
                    // The same request is sent again with the page token, repeating until the
                    // token is blank; each page is appended.
                    req.continuationToken = result.continuationToken
                    internalObtainOwnedPurchases(req, listener)
                }
            }.addOnFailureListener {
                val message = if (it is IapApiException) {
                    "obtainOwnedPurchases - failed(IapApiException):\n ${it.status.toString()}"
                } else {
                    "obtainOwnedPurchases - failed(unknown):\n $it"
                }
                LoggerImpl.w(message)
                // On a failure part-way through, the listener still gets the pages collected
                // before it.
                listener(false, message, ownedPurchases)
            }
    }

    /**
     * 소모성 구입아이템 항목 소비 요청(이것 호출후 더이상 해당 구매에 대하여 조회가 되지 않는다)
     */
    fun consumeOwnedPurchase(
        purchaseToken: String,
        listener: (Boolean, String) -> Unit
    ) {
        LoggerImpl.d("[Huawei] consumeOwnedPurchase")
        val consumeOwnedPurchaseReq = ConsumeOwnedPurchaseReq().also {
            // call the method to consume the consumable.
            it.purchaseToken = purchaseToken
        }

        val task = Iap.getIapClient(HiveActivity.getRecentActivity())
            .consumeOwnedPurchase(consumeOwnedPurchaseReq)
        task.addOnSuccessListener { result: ConsumeOwnedPurchaseResult ->
            if (result.returnCode == OrderStatusCode.ORDER_STATE_SUCCESS) {
                listener(true, "success")
            } else {
                listener(
                    false,
                    "consumeOwnedPurchase - failed.\n ${result.errMsg}\n ${result.status.toString()}"
                )
            }
        }.addOnFailureListener {
            val message = if (it is IapApiException) {
                "consumeOwnedPurchase - failed(IapApiException):\n ${it.status.toString()}"
            } else {
                "consumeOwnedPurchase - failed(unknown):\n $it"
            }
            LoggerImpl.w(message)
            listener(false, message)
        }
    }

    /**
     * activity result
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are routed by request code; any other request code is ignored.
        if (requestCode == envReadyRequestCode) {
            val returnCode = IapClientHelper.parseRespCodeFromIntent(data)
            val errorMsg = IapClientHelper.parseRespMessageFromIntent(data)
            LoggerImpl.i(
                StringBuilder()
                    .append("isHuaweiEnvReady - resolution result: ")
                    .append(returnCode).append('(')
                    .append(returnCode == OrderStatusCode.ORDER_STATE_SUCCESS).append("): ")
                    .append(errorMsg)
                    .toString()
            )
            // Readiness counts as granted only when the parsed response code is the success code.
            envReadyListener?.invoke(returnCode == OrderStatusCode.ORDER_STATE_SUCCESS)
        } else if (requestCode == purchaseRequestCode) {
            // Without data the result cannot be parsed, so the resultCode is passed on in the
            // message.
            if (data == null) {
                purchaseListener?.invoke(
                    false,
                    "purchase result data invalid.($resultCode)",
                    null
                )
            } else {
                val purchaseResultInfo = Iap.getIapClient(HiveActivity.getRecentActivity())
                    .parsePurchaseResultInfoFromIntent(data)
                // A blank message is replaced so the listener always gets text. The true flag only
                // means that the intent was parsed; whether the payment went through must be read
                // from purchaseResultInfo.
                if (purchaseResultInfo!!.errMsg.isNullOrBlank()) {
                    purchaseResultInfo.errMsg = "unknown(null) error"
                }
                purchaseListener?.invoke(true, purchaseResultInfo.errMsg, purchaseResultInfo)
            }
        }
    }
}
