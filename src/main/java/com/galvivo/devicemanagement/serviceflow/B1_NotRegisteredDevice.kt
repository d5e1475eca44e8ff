/*
 * Runs the flow for a device the account has not registered yet: a guide screen, then an SMS
 * identity check, then a device-add request. Confirming the guide sends an SMS request for
 * "device/add". On success, A4_VerifyIdentity collects the code, and that code is sent to
 * DeviceManagementNetwork.deviceAdd together with DeviceManagement.key and a model name. A
 * successful add stores the returned seq and shows a registration summary; failures show either a
 * result-code-specific guide or the generic error guide. Every exit goes through callback, which
 * reports true only after the device has been added and reports at most once.
 */
package com.galvivo.devicemanagement.serviceflow

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import com.galvivo.base.Android
import com.galvivo.devicemanagement.DeviceManagement
import com.galvivo.devicemanagement.DeviceManagementNetwork
import com.galvivo.devicemanagement.R
import com.galvivo.devicemanagement.ui.A5_2_RegistrationGuideUi
import com.galvivo.devicemanagement.ui.A6_ErrorGuideUi
import com.galvivo.devicemanagement.ui.B1_NotRegisteredGuideUi
import com.galvivo.devicemanagement.ui.B3_VerificationCodeLimitErrorGuideUi
import com.galvivo.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.devicemanagement.ui.model.OnErrorGuideListener
import com.galvivo.standalone.HiveLifecycle
import java.util.Date

/**
 * 기능 : 등록되지 않은 기기임을 안내하고, SMS 본인 인증을 거쳐 현재 기기를 등록하는 흐름이다.
 */
class B1_NotRegisteredDevice internal constructor(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private var listener: ((Boolean) -> Unit)?,
) {
    /**
     * Guide screen shown by start. It stays open until the SMS response arrives and is closed on
     * both the success and failure branches.
     */
    val b1 = B1_NotRegisteredGuideUi(activity)

    /**
     * One-shot: forwards the result to the listener and then clears it, so a later call from any
     * other screen in this flow is ignored.
     */
    fun callback(b: Boolean) {
        listener?.let { it(b) }
        listener = null
    }

    /**
     * Cancel and close both end the flow with false. Only the active button moves on, and the
     * guide stays visible while the SMS request is in flight.
     */
    fun start() {
        b1.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle) {
                smsSend()
            }

            override fun onCancel() {
                callback(false)
                b1.finish()
            }

            override fun onClose() {
                callback(false)
                b1.finish()
            }
        })
    }

    private fun smsSend() {
        // The same "device/add" purpose is passed to A4_VerifyIdentity below, along with the
        // signature this response returns.
        DeviceManagementNetwork.smsSend(account, null, null, "device/add") { smsSend ->
            if (smsSend.isSuccess) {
                A4_VerifyIdentity(
                    activity,
                    account,
                    phoneCode,
                    phoneNumber,
                    "device/add",
                    smsSend.signature,
                    false,
                ) { b, code ->
                    if (b && code != null) {
                        // When no model is known, falls back to "Android " plus the OS version.
                        // The same string is sent to the server and shown in the summary.
                        val model = Android.deviceModel ?: "Android ${Android.OSVersion}"
                        DeviceManagementNetwork.deviceAdd(
                            account,
                            code,
                            DeviceManagement.key,
                            model,
                        ) { deviceAdd ->
                            if (deviceAdd.isSuccess) {
                                // A blank seq is stored as null rather than as an empty string.
                                DeviceManagement.mySeq = deviceAdd.seq.ifBlank { null }

                                val dateString = DeviceManagement.getHiveLocaleDateFormat(activity).format(Date())
                                val s1: CharSequence = SpannableStringBuilder().apply {
                                    val msg = activity.getString(R.string.hive_device_management_153_1, dateString)
                                    append(msg)
                                    // Bolds everything except the last dateString.length
                                    // characters. For example, a 30-character message with a
                                    // 10-character date bolds indices 0 to 20 and leaves the date
                                    // plain.
                                    setSpan(StyleSpan(Typeface.BOLD), 0, msg.length - dateString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                                val s2: CharSequence = SpannableStringBuilder().apply {
                                    val msg = activity.getString(R.string.hive_device_management_154_1, model)
                                    append(msg)
                                    // Same split for the model line: a 25-character message with a
                                    // 9-character model bolds indices 0 to 16.
                                    setSpan(StyleSpan(Typeface.BOLD), 0, msg.length - model.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                }
                                // The device is already registered at this point, so every button
                                // of the summary reports true.
                                A5_2_RegistrationGuideUi(activity, s1, s2).apply {
                                    show(object : OnBaseButtonListener {
                                        override fun onActive(summit: Bundle) {
                                            callback(true)
                                            finish()
                                        }

                                        override fun onCancel() {
                                            callback(true)
                                            finish()
                                        }

                                        override fun onClose() {
                                            callback(true)
                                            finish()
                                        }
                                    })
                                }
                            } else {
                                // This lambda ignores the error screen's own boolean, so any
                                // button there ends the flow with false.
                                error("${deviceAdd.resultCode}") {
                                    callback(false)
                                }
                            }
                        }
                    } else {
                        // Reached when verification fails or returns without a code.
                        callback(false)
                    }
                }.start()
                // Runs right after the verification flow starts, so the not-registered guide
                // closes while A4 carries on asynchronously.
                b1.finish()
            } else {
                // Result code 3005 is routed to the B3 limit guide, whose buttons all end the flow
                // with false. Any other failure goes to the generic error guide, which shows the
                // numeric code.
                if (smsSend.resultCode == 3005) {
                    B3_VerificationCodeLimitErrorGuideUi(activity).apply {
                        show(object : OnBaseButtonListener {
                            override fun onActive(summit: Bundle) {
                                callback(false)
                                finish()
                            }

                            override fun onCancel() {
                                callback(false)
                                finish()
                            }

                            override fun onClose() {
                                callback(false)
                                finish()
                            }
                        })
                    }
                } else {
                    error("${smsSend.resultCode}") {
                        callback(false)
                    }
                }
                b1.finish()
            }
        }
    }

    /**
     * Shows the generic error guide with the code as text. Whether the customer support option
     * appears is decided by DeviceManagement.hideCustomerSupport().
     */
    fun error(errorCode: String, listener: (Boolean) -> Unit) {
        A6_ErrorGuideUi(activity, errorCode, DeviceManagement.hideCustomerSupport()).also {
            it.show(object : OnErrorGuideListener {
                override fun onContactCustomerSupport() {
                    // Opens the customer-ask URL in a new task through startActivityCatching. The
                    // guide stays open and the listener is not called, so the user still has to
                    // pick another button.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UrlManager.WithHive.customerAsk)).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    activity.startActivityCatching(intent)
                }

                override fun onActive(summit: Bundle) {
                    // Active and cancel pass true while close passes false; the callers inside
                    // this class ignore the value.
                    listener(true)
                    it.finish()
                }

                override fun onCancel() {
                    listener(true)
                    it.finish()
                }

                override fun onClose() {
                    listener(false)
                    it.finish()
                }
            })
        }
    }
}
