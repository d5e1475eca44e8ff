/*
 * Shows one screen with a numeric field; on confirm it sends the typed code, the purpose and the
 * signature to smsVerify, and closes the screen once the server answers, whatever the answer.
 * Cancel, Close and the back key end the flow with false. Because the listener is cleared after
 * its first call, it is told at most once.
 */
package com.galvivo.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import com.galvivo.devicemanagement.DeviceManagementNetwork
import com.galvivo.devicemanagement.ui.DeviceManagementUi
import com.galvivo.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.standalone.HiveLifecycle

/**
 * 기능 : SMS로 받은 인증 코드를 입력받아 서버에 확인하는 흐름이다. The listener gets true and the code
 * once the server confirms it for the SMS's signature, false and null otherwise.
 */
class A4_VerifyIdentity internal constructor(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val phoneCode: String,
    private val phoneNumber: String,
    private val purpose: String,
    private val signature: String,
    private val isPhoneNumberHidden: Boolean,
    private var listener: ((Boolean, String?) -> Unit)?,
) {
    /**
     * Clearing the listener after the first call means any later call, such as a server answer
     * arriving after Close, does nothing.
     */
    fun callback(b: Boolean, code: String?) {
        listener?.let { it(b, code) }
        listener = null
    }

    fun start() {
        // With a hidden number the text reads "your phone"; otherwise phone code "82" and number
        // "1012345678" give "+82 1012345678".
        val to = if (isPhoneNumberHidden) "your phone" else "+$phoneCode $phoneNumber"
        val a4 = object : DeviceManagementUi(activity, "Enter the code sent to $to.") {
            private var input: EditText? = null

            override fun views(screen: Activity, listener: OnBaseButtonListener): List<View> =
                listOf(EditText(screen).apply {
                    tag = "code"
                    inputType = InputType.TYPE_CLASS_NUMBER
                    // The field is kept so that summit can read its text at the moment OK is
                    // pressed.
                    input = this
                })

            // An empty field, or no field yet, gives "", so a code string is always sent.
            override fun summit() = Bundle().apply { putString("code", input?.text?.toString() ?: "") }
        }
        a4.show(object : OnBaseButtonListener {
            override fun onActive(summit: Bundle) {
                val code = summit.getString("code") ?: ""
                // The screen stays open while the request runs; confirming again sends another
                // request, but only the first answer reaches the listener.
                DeviceManagementNetwork.smsVerify(account, purpose, signature, code) { verify ->
                    callback(verify.isSuccess, if (verify.isSuccess) code else null)
                    a4.finish()
                }
            }

            override fun onCancel() {
                callback(false, null)
                a4.finish()
            }

            override fun onClose() {
                callback(false, null)
                a4.finish()
            }
        })
    }
}
