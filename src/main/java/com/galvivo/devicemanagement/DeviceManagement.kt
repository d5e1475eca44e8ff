/*
 * Limits an account to the devices registered to it. A random key, made on first use and kept in
 * Property, identifies this device; check sends it to the server and records mySeq. checkDevice
 * maps the server's status to an answer or a guided screen. show refreshes mySeq and then lists
 * the account's devices. Every path ends in one listener call, which is a success only when the
 * device is registered.
 */
package com.galvivo.devicemanagement

import android.app.Activity
import android.content.Context
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.devicemanagement.serviceflow.B1_NotRegisteredDevice
import com.galvivo.devicemanagement.serviceflow.B2_DevicesExceeded
import com.galvivo.devicemanagement.serviceflow.C0_GuestErrorGuide
import com.galvivo.devicemanagement.serviceflow.C1_DeviceManagementInfo
import com.galvivo.module.interfaces.HiveDeviceManagement
import com.galvivo.standalone.HiveLifecycle
import java.text.DateFormat
import java.util.UUID

/**
 * The device-management module: an account may be used on the devices registered to it, up to the
 * server's maximum. [checkDevice] asks the server about this device and leads the player through
 * registration where needed; [show] lists the account's devices.
 */
object DeviceManagement : HiveDeviceManagement {
    /**
     * The Property key under which the device key is kept. Removing it makes this device appear as
     * a new one on the next access.
     */
    private const val KEY_DEVICE = "device_management.key"

    /** This device's key, made once and kept. */
    val key: String
        get() = Property.INSTANCE.getValue(KEY_DEVICE) ?: UUID.randomUUID().toString().also { Property.INSTANCE.setValue(KEY_DEVICE, it) }

    /** This device's sequence number in the account's list, null while it is not registered. */
    var mySeq: String? = null

    /**
     * Uses LONG style in the first locale of the app's configuration, not Locale.getDefault().
     */
    fun getHiveLocaleDateFormat(context: Context): DateFormat =
        DateFormat.getDateInstance(DateFormat.LONG, context.resources.configuration.locales[0])

    /** The app's metadata from the server may hide the customer-support link. */
    fun hideCustomerSupport(): Boolean = ConfigurationImpl.metaData.optBoolean("hide_customer_support")

    /**
     * Maps a flow's boolean outcome: true becomes success and false a cancel, so the caller cannot
     * tell a declined registration from a closed screen.
     */
    private fun answer(registered: Boolean) = if (registered) ResultAPI()
        else ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, "this device is not registered")

    /**
     * A guest account always fails with INVALID_SESSION, once the guide screen calls back.
     */
    private fun guest(activity: Activity, listener: (ResultAPI) -> Unit) = C0_GuestErrorGuide(activity) {
        listener(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "a guest account has no device management"))
    }.start()

    /**
     * Shows the error screen with the server's result code as text, then fails with RESPONSE_FAIL
     * naming that code.
     */
    private fun error(activity: Activity, account: HiveLifecycle.HiveAccount, code: Int, listener: (ResultAPI) -> Unit) =
        B1_NotRegisteredDevice(activity, account, "", "", null).error("$code") {
            listener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError, "device management error $code"))
        }

    /** Asks the server about this device for the account; keeps its seq in the account's list (null while not registered). */
    private fun check(account: HiveLifecycle.HiveAccount, callback: (DeviceManagementNetwork.DeviceResponse) -> Unit) =
        DeviceManagementNetwork.check(account, key) { check ->
            mySeq = if (check.isSuccess && check.status == "registered") check.seq else null
            // mySeq is updated before the callback runs, so callers see this check's seq. A failed
            // check clears it.
            callback(check)
        }

    override fun checkDevice(activity: Activity, account: HiveLifecycle.HiveAccount, disableSubscriptionGuide: Boolean, listener: (ResultAPI) -> Unit) {
        check(account) { check ->
            when {
                // The failed request is handled first, because the status of a failed response is
                // never read.
                !check.isSuccess -> error(activity, account, check.resultCode, listener)
                check.status == "registered" -> listener(answer(true))
                check.status == "guest" -> guest(activity, listener)
                // Too many devices: the screen gets the devices and the maximum, and its boolean
                // outcome becomes success or cancel.
                check.status == "exceeded" -> B2_DevicesExceeded(activity, account, check.phoneCode, check.phoneNumber,
                    check.devices, check.maxDeviceCount) { listener(answer(it)) }.start()
                else -> B1_NotRegisteredDevice(activity, account, check.phoneCode, check.phoneNumber) { listener(answer(it)) }.start()
            }
        }
    }

    override fun show(activity: Activity, account: HiveLifecycle.HiveAccount, disableSubscriptionGuide: Boolean, listener: (ResultAPI) -> Unit) {
        // this device's seq for the listed account first: the list marks it and tells whether the device is usable
        check(account) {
            // check's own failure is not acted on here; only the list request's result decides
            // what happens.
            DeviceManagementNetwork.list(account) { list ->
                when {
                    // A guest status counts only on a successful list; on a failed list, the error
                    // screen appears instead.
                    list.isSuccess && list.status == "guest" -> guest(activity, listener)
                    list.isSuccess -> C1_DeviceManagementInfo(activity, account, list.phoneCode, list.phoneNumber,
                        list.devices, list.maxDeviceCount) { listener(answer(it)) }.start()
                    else -> error(activity, account, list.resultCode, listener)
                }
            }
        }
    }
}
