/*
 * Shows the guide for an account that has hit its device limit. On confirmation, it hands the
 * device list, the limit and the phone details to C1_DeviceManagementInfo, passing along the
 * original listener so that flow reports the final result.
 */
package com.galvivo.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.galvivo.devicemanagement.ui.B2_DevicesExceededGuideUi
import com.galvivo.devicemanagement.ui.model.DeviceInfo
import com.galvivo.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.standalone.HiveLifecycle

/**
 * 기능 : 등록 가능한 기기 수를 초과했음을 안내하고, 확인 시 기기 관리 정보 화면으로 이어지는 흐름이다.
 */
class B2_DevicesExceeded internal constructor(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private val deviceInfoList: List<DeviceInfo>,
    private val maxDeviceCount: Int,
    private var listener: ((Boolean) -> Unit)?,
) {

    /**
     * Reports at most once and then drops the listener. Only the cancel and close paths use it.
     */
    fun callback(b: Boolean) {
        listener?.let { it(b) }
        listener = null
    }

    fun start() {
        val b2 = B2_DevicesExceededGuideUi(activity)
        b2.show(object : OnBaseButtonListener{
            override fun onActive(summit: Bundle) {
                // The raw listener is passed on instead of going through callback, so on this path
                // C1 owns the result and this object reports nothing.
                C1_DeviceManagementInfo(activity, account, phoneCode, phoneNumber, deviceInfoList, maxDeviceCount, listener).start()
                b2.finish()
            }

            override fun onCancel() {
                callback(false)
                b2.finish()
            }

            override fun onClose() {
                callback(false)
                b2.finish()
            }
        })
    }
}
