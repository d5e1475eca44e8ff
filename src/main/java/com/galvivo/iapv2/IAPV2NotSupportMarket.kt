/*
 * Acts as the fallback backend when no supported market applies. Each operation logs a warning and
 * calls its listener at once on the caller's thread. It reports NOT_SUPPORTED with code
 * IAPNotSupportedMarket, null for every object argument and 0 for every number. Nothing here makes
 * a network request or writes to the inherited shop cache.
 */
package com.galvivo.iapv2

import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Being a singleton object, this shares one copy of the inherited isInitialized, market and
 * shopHashMap state wherever it is used.
 */
internal object IAPV2NotSupportMarket : IAPV2BaseMarketAPI() {
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")
        // Unlike internalShopInfo, this does not post to the main thread, so the listener runs
        // before initialize returns.
        listener.onIAPMarketInfo(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
            )
        , null)
    }

    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket shopInfo")
        listener.onIAPShopInfo(ResultAPI(
            ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        ), null, 0)
    }

    /**
     * The pid is ignored, and both payload arguments are null.
     */
    override fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        listener.onIAPPurchase(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null)
    }

    override fun restore(listener: IAPV2Impl.InternalRestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        // All four payload arguments after the result are null.
        listener.onIAPRestore(ResultAPI(
            ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        ), null, null, null, null)
    }

    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket balance")
        // The 0 here is not a real balance, so callers must check the result code before using it.
        listener.onIAPBalance(ResultAPI(
            ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        ), 0)
    }

    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPMarketInfo(ResultAPI(
            ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        ), null)
    }

    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPBalance(ResultAPI(
            ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket,
            "[HiveIAP] HIVEIAP_NOT_SUPPORTED"
        ), 0)
    }
}
