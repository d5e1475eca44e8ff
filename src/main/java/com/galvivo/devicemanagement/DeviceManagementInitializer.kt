/*
 * An androidx.startup initializer that runs after HiveCoreInitializer. On app start it registers
 * DeviceManagement with HiveModuleManager, then returns itself as the result.
 */
package com.galvivo.devicemanagement

import android.content.Context
import androidx.startup.Initializer
import com.prilerex.hivecore.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * 컨텐츠 프로바이더 등록을 활용해서 여기다가 등록할 것
 */

class DeviceManagementInitializer : Initializer<DeviceManagementInitializer> {
    override fun create(context: Context): DeviceManagementInitializer {
        HiveModuleManager.discover(DeviceManagement)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java)
    }
}
