/*
 * Declares the device management module, whose checkDevice and show calls take the same activity,
 * account, subscription-guide flag and listener and report their outcome only through a ResultAPI
 * callback.
 */
package com.galvivo.module.interfaces

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

interface HiveDeviceManagement : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.HIVE_DEVICE_MANAGEMENT

    fun checkDevice(
        activity: Activity,
        account: HiveLifecycle.HiveAccount,
        disableSubscriptionGuide: Boolean,
        listener: (ResultAPI) -> Unit
    )

    fun show(
        activity: Activity,
        account: HiveLifecycle.HiveAccount,
        disableSubscriptionGuide: Boolean,
        listener: (ResultAPI) -> Unit
    )
}
