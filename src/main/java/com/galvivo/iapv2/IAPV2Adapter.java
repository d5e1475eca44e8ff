/*
 * Holds the single IAP v2 module adapter in a static field and declares what that adapter must do:
 * forward the activity lifecycle and activity results, and run the store calls, each answering
 * through its IAP listener. Until setModuleAdapter runs, getInstance returns null, so every caller
 * has to check for it.
 */
package com.galvivo.iapv2;

import android.app.Activity;
import android.content.Intent;

import com.galvivo.IAP;

/**
 * The IAP v2 module as the SDK and the game reach it: the module registers its adapter at startup
 * (IAPV2Initializer), and {@link #getInstance()} answers it, or null while no module is registered.
 */
public abstract class IAPV2Adapter {
    private static IAPV2Adapter instance;

    public static IAPV2Adapter getInstance() {
        return instance;
    }

    /**
     * A later call replaces the earlier adapter, and passing null clears it.
     */
    public static void setModuleAdapter(IAPV2Adapter adapter) {
        instance = adapter;
    }

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void onDestroy(Activity activity);

    public abstract void initialize(IAP.IAPMarketInfoListener listener);

    public abstract void getShopInfo(String locationCode, IAP.IAPShopInfoListener listener);

    public abstract void purchase(String gamePid, String additionalInfo, IAP.IAPPurchaseReceiptListener listener);

    public abstract void restoreReceipt(IAP.IAPRestoreReceiptListener listener);

    public abstract void showMarketSelection(IAP.IAPMarketInfoListener listener);

    public abstract void showCharge(IAP.IAPBalanceInfoListener listener);

    public abstract int getSelectedMarket();

    public abstract void getBalanceInfo(IAP.IAPBalanceInfoListener listener);
}
