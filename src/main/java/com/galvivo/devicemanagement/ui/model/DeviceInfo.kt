/*
 * Defines the listener contract that device-management screens call back through, and the device
 * entry read from the server's devices array, where a missing field reads as "" or 0.
 */
package com.galvivo.devicemanagement.ui.model

import android.os.Bundle
import org.json.JSONObject

/** The buttons of a device-management screen; [onActive] gets what the screen collected. */
interface OnBaseButtonListener {
    fun onActive(summit: Bundle)
    fun onCancel()
    fun onClose()
}

/**
 * A6_ErrorGuideUi shows its support button only to listeners of this type.
 */
interface OnErrorGuideListener : OnBaseButtonListener {
    fun onContactCustomerSupport()
}

/** A device registered to the account: its sequence number, model and registration time. */
class DeviceInfo(json: JSONObject) {
    val seq: String = json.optString("seq")
    val model: String = json.optString("model")
    val registered: Long = json.optLong("registered")
}
