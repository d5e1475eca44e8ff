/*
 * Declares the real-name verification module: verify takes an activity and account and reports its
 * outcome through a ResultAPI listener rather than a return value.
 */
package com.galvivo.module.interfaces

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

interface HiveRealNameVerification : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.HIVE_REAL_NAME_VERIFICATION

    fun verify(
        activity: Activity,
        account: HiveLifecycle.HiveAccount,
        listener: (ResultAPI) -> Unit
    )
}
