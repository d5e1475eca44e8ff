package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import com.galvivo.IAP

/**
 * IAPV2 Adapter
 */
object IAPV2ModuleAdapter : IAPV2Adapter() {
    /**
     * IAPV2 [IAPV2Impl] onResume
     * @param activity [Activity] activity
     */
    override fun onResume(activity: Activity) {
        // This object keeps no state, and every method forwards its arguments unchanged to
        // IAPV2Impl.
        IAPV2Impl.onResume(activity)
    }

    /**
     * IAPV2 [IAPV2Impl] onPause
     * @param activity [Activity] activity
     */
    override fun onPause(activity: Activity) {
        IAPV2Impl.onPause(activity)
    }

    /**
     * IAPV2 [IAPV2Impl] onActivityResult
     * @param activity [Activity] activity
     * @param requestCode [Int] requestCode
     * @param resultCode [Int] resultCode
     * @param data [Intent] data
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // data may be null and is passed through as is for IAPV2Impl to handle.
        IAPV2Impl.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * IAPV2 [IAPV2Impl] onDestroy
     * @param activity [Activity] activity
     */
    override fun onDestroy(activity: Activity) {
        IAPV2Impl.onDestroy(activity)
    }

    /**
     * IAPV2 [IAPV2Impl] initialize
     * @param listener [IAP.IAPMarketInfoListener] IAPMarketInfoListener
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        IAPV2Impl.initialize(listener)
    }

    /**
     * IAPV2 [IAPV2Impl] getShopInfo
     * @param locationCode [String] locationCode
     * @param listener [IAP.IAPShopInfoListener] IAPShopInfoListener
     */
    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        IAPV2Impl.getShopInfo(locationCode, listener)
    }

    /**
     * IAPV2 [IAPV2Impl] purchase
     * @param gamePid [String] gamePid
     * @param additionalInfo [String] additionalInfo
     * @param listener [IAP.IAPPurchaseReceiptListener] IAPPurchaseReceiptListener
     */
    override fun purchase(
        gamePid: String,
        additionalInfo: String?,
        listener: IAP.IAPPurchaseReceiptListener
    ) {
        // additionalInfo is nullable and forwarded untouched. This public entry takes the receipt
        // listener, while market backends receive IAPV2Impl's internal purchase listener.
        IAPV2Impl.purchase(gamePid, additionalInfo, listener)
    }

    /**
     * IAPV2 [IAPV2Impl] restoreReceipt
     * @param listener [IAP.IAPRestoreReceiptListener] IAPRestoreReceiptListener
     */
    override fun restoreReceipt(listener: IAP.IAPRestoreReceiptListener) {
        // The public name restoreReceipt maps to IAPV2Impl.restoreReceipt, while backends
        // implement restore with an internal listener.
        IAPV2Impl.restoreReceipt(listener)
    }

    /**
     * IAPV2 [IAPV2Impl] showMarketSelection
     * @param listener [IAP.IAPMarketInfoListener] IAPMarketInfoListener
     */
    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        IAPV2Impl.showMarketSelection(listener)
    }

    /**
     * IAPV2 [IAPV2Impl] showCharge
     * @param listener [IAP.IAPBalanceInfoListener] IAPBalanceInfoListener
     */
    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        IAPV2Impl.showCharge(listener)
    }

    /**
     * IAPV2 [IAPV2Impl] getSelectedMarket
     */
    override fun getSelectedMarket(): Int = IAPV2Impl.selectedMarket

    /**
     * IAPV2 [IAPV2Impl] getBalanceInfo
     * @param listener [IAP.IAPBalanceInfoListener] IAPBalanceInfoListener
     */
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        IAPV2Impl.getBalanceInfo(listener)
    }
}
