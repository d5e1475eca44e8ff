/*
 * Lists the account's devices as remove buttons. On close it tells the listener whether this
 * device can be used: it can when it has a seq of its own or the account has room. A removal hands
 * the listener on to the next screen. After a failure, an error screen ends the flow with false;
 * with room and no seq for this device, the registration flow takes over; otherwise a new list is
 * built from the server's answer.
 */
package com.galvivo.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.galvivo.devicemanagement.DeviceManagement
import com.galvivo.devicemanagement.DeviceManagementNetwork
import com.galvivo.devicemanagement.ui.DeviceManagementUi
import com.galvivo.devicemanagement.ui.model.DeviceInfo
import com.galvivo.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.standalone.HiveLifecycle

/**
 * 기능 : 계정에 등록된 기기 목록을 보여 주고, 기기를 삭제하는 흐름이다. Each device has a remove button
 * (tagged with its seq). Once a removal leaves room while this device is not registered, the
 * registration flow (B1) follows. Closing reports whether this device may be used.
 */
class C1_DeviceManagementInfo internal constructor(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private val deviceInfoList: List<DeviceInfo>,
    private val maxDeviceCount: Int,
    private var listener: ((Boolean) -> Unit)?,
) {
    /**
     * The listener is cleared after its first call, so it is told at most once.
     */
    fun callback(b: Boolean) {
        listener?.let { it(b) }
        listener = null
    }

    fun start() {
        val c1 = object : DeviceManagementUi(activity, "Devices of your account: ${deviceInfoList.size} of $maxDeviceCount", false) {
            override fun views(screen: Activity, listener: OnBaseButtonListener): List<View> = deviceInfoList.map { device ->
                val mine = if (device.seq == DeviceManagement.mySeq) " (this device)" else ""
                // The click passes this screen so that remove can close it once the server
                // answers.
                button(screen, device.seq, "Remove ${device.model}$mine") { remove(device, this) }
            }
        }
        // Computed once, when the screen is shown. For example, 3 devices of a maximum of 3 with
        // no seq of its own gives false, and 2 of 3 gives true.
        val usable = DeviceManagement.mySeq != null || deviceInfoList.size < maxDeviceCount
        c1.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle) {
                callback(usable)
                c1.finish()
            }

            override fun onCancel() = onClose()

            override fun onClose() {
                callback(usable)
                c1.finish()
            }
        })
    }

    private fun remove(device: DeviceInfo, c1: DeviceManagementUi) {
        DeviceManagementNetwork.deviceRemove(account, device.seq) { removed ->
            c1.finish()
            // Removing this device itself clears mySeq, so the checks below treat this device as
            // unregistered.
            if (removed.isSuccess && device.seq == DeviceManagement.mySeq) DeviceManagement.mySeq = null
            // The listener moves to whichever flow follows, so this instance never answers again.
            val pass = listener
            listener = null
            when {
                // The error screen shows the result code, and whichever way it ends, the flow ends
                // with false.
                !removed.isSuccess -> B1_NotRegisteredDevice(activity, account, phoneCode, phoneNumber, null).error("${removed.resultCode}") { pass?.invoke(false) }
                // Uses the list from the removal's answer: with 2 devices left of a maximum of 3
                // and no seq of its own, registration follows.
                DeviceManagement.mySeq == null && removed.devices.size < removed.maxDeviceCount ->
                    B1_NotRegisteredDevice(activity, account, phoneCode, phoneNumber, pass).start()
                else -> C1_DeviceManagementInfo(activity, account, phoneCode, phoneNumber, removed.devices, removed.maxDeviceCount, pass).start()
            }
        }
    }
}
