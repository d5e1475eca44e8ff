/*
 * Wraps three uses of the VivoUnionSDK: a reflection check that the SDK class can be loaded,
 * reporting a single finished order by its transaction number, and assembling a VivoPayInfo from
 * order fields. The methods share no state with each other.
 */
package com.galvivo.iapv4.vivo

import android.text.TextUtils
import com.galvivo.configuration.ConfigurationImpl
import com.vivo.unionsdk.open.OrderResultInfo
import com.vivo.unionsdk.open.VivoPayInfo
import com.vivo.unionsdk.open.VivoUnionSDK

class VivoStoreHelper {
    private var restoreListener: ((List<OrderResultInfo>) -> Unit)? = null

    // VivoUnionSDKが存在しているかチェック
    internal fun checkVivoSDKAvailable(): Boolean {
        // Any Exception from Class.forName, such as ClassNotFoundException, turns the result to
        // false. Errors such as NoClassDefFoundError are not caught here.
        var availableSDK = true
        try {
            Class.forName("com.vivo.unionsdk.open.VivoUnionSDK")
        } catch (e: Exception) {
            availableSDK = false
        }
        return availableSDK
    }

    /**
     * VIVO 支払い完了を報告
     * @param transNo 報告するトランザクション Id
     */
    fun reportOrderComplete(transNo: String?, isChecked: Boolean) {
        // Null or empty transNo returns without calling the SDK, and this check is what keeps the
        // transNo!! below from throwing.
        if (TextUtils.isEmpty(transNo)) {
            return
        }
        // The SDK call takes a list, so the one id is wrapped in a one-element list, and isChecked
        // is passed through unchanged.
        var transNos: MutableList<String> = ArrayList<String>()
        transNos.add(transNo!!)
        VivoUnionSDK.reportOrderComplete(transNos, isChecked)
    }

    internal fun createPayInfo(
        vivoAppId: String,
        cpOrderNumber : String,
        productName: String,
        productDesc: String,
        price: String,
        notifyUrl: String,
        extInfo: String,
        signature: String
    ): VivoPayInfo {
        // Each parameter maps to one builder setter. The external uid is not a parameter: it is
        // read from ConfigurationImpl each time this runs.
        return VivoPayInfo.Builder()
            .setAppId(vivoAppId)
            .setCpOrderNo(cpOrderNumber)
            .setProductName(productName)
            .setProductDesc(productDesc)
            .setOrderAmount(price)
            .setNotifyUrl(notifyUrl)
            .setExtInfo(extInfo)
            .setVivoSignature(signature)
            .setExtUid(ConfigurationImpl.chinaMarketVivoOpenId)
            .build()
    }

}
