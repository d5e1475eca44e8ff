/*
 * Builds each device-management screen inside a launched HiveUiActivity. onCreate lays out the
 * message, the subclass's views, then OK, an optional Cancel and Close, each forwarding to the
 * listener given to show. finish may run before the activity exists; the finished flag then makes
 * onCreate close the activity at once instead of drawing it. The guide classes below differ only
 * in their message and whether they offer Cancel; the error guide adds a customer-support button
 * when its listener can take it.
 */
package com.galvivo.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.devicemanagement.ui.model.OnErrorGuideListener
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * A device-management screen in a [HiveUiActivity]: its message, the views of its own, and the
 * buttons "active" (confirm), "cancel" and "close" (tagged so); the back key closes it. [finish]
 * ends the screen, also before it has appeared.
 */
open class DeviceManagementUi(private val activity: Activity, private val message: CharSequence, private val hasCancel: Boolean = true) {
    /**
     * Set in onCreate, so it is null until the activity exists, and finish can then only mark the
     * flag.
     */
    private var screen: Activity? = null
    private var finished = false

    /** The screen's own views, and what its confirm button hands on. */
    protected open fun views(screen: Activity, listener: OnBaseButtonListener): List<View> = emptyList()

    /**
     * Subclasses fill the bundle; by default OK hands on an empty one.
     */
    protected open fun summit() = Bundle()

    /**
     * The tag names the button; C1_DeviceManagementInfo uses each device's seq as the tag.
     */
    protected fun button(screen: Activity, tag: String, text: String, onClick: () -> Unit) = Button(screen).apply {
        this.tag = tag
        this.text = text
        setOnClickListener { onClick() }
    }

    fun show(listener: OnBaseButtonListener) {
        HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                screen = activity
                // Covers a screen that was finished, for example by a fast server answer, before
                // its activity was created.
                if (finished) {
                    activity.finish()
                    return
                }
                val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                layout.addView(TextView(activity).apply { text = message })
                views(activity, listener).forEach(layout::addView)
                // summit runs at click time, so it reads the views' current state.
                layout.addView(button(activity, "active", "OK") { listener.onActive(summit()) })
                if (hasCancel) layout.addView(button(activity, "cancel", "Cancel") { listener.onCancel() })
                layout.addView(button(activity, "close", "Close") { listener.onClose() })
                activity.setContentView(layout)
            }

            // The back key acts as Close.
            override fun onBackPressed(): Boolean {
                listener.onClose()
                return true
            }
        })
    }

    fun finish() {
        finished = true
        screen?.finish()
    }
}

class B1_NotRegisteredGuideUi(activity: Activity) :
    DeviceManagementUi(activity, "This device is not registered to your account. Verify your phone number to register it.")

/**
 * Shows the registration text and the model on two lines, with no Cancel button.
 */
class A5_2_RegistrationGuideUi(activity: Activity, registered: CharSequence, model: CharSequence) :
    DeviceManagementUi(activity, android.text.SpannableStringBuilder(registered).append("\n").append(model), false)

class B2_DevicesExceededGuideUi(activity: Activity) :
    DeviceManagementUi(activity, "Your account has as many devices as it may have. Remove one to use this device.")

class B3_VerificationCodeLimitErrorGuideUi(activity: Activity) :
    DeviceManagementUi(activity, "Too many verification codes were sent today. Try again tomorrow.", false)

class C0_GuestErrorGuideUi(activity: Activity) :
    DeviceManagementUi(activity, "A guest account has no device management. Sign in with an account first.", false)

/** An error, with its code, and a link to customer support unless the app hides it. */
class A6_ErrorGuideUi(activity: Activity, errorCode: String, private val hideCustomerSupport: Boolean) :
    DeviceManagementUi(activity, "Something went wrong ($errorCode).") {
    /**
     * Offers the support button only when the app does not hide it and the listener implements
     * OnErrorGuideListener; otherwise the screen has no views of its own.
     */
    override fun views(screen: Activity, listener: OnBaseButtonListener): List<View> =
        if (hideCustomerSupport || listener !is OnErrorGuideListener) emptyList()
        else listOf(button(screen, "support", "Customer support") { listener.onContactCustomerSupport() })
}
