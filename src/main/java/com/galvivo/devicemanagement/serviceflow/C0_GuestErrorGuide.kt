/*
 * Shows the guest error guide. Whichever of its three buttons is pressed, it calls the no-argument
 * listener once and closes the screen.
 */
package com.galvivo.devicemanagement.serviceflow

import android.app.Activity
import android.os.Bundle
import com.galvivo.devicemanagement.ui.C0_GuestErrorGuideUi
import com.galvivo.devicemanagement.ui.model.OnBaseButtonListener

/**
 * 기능 : 게스트 상태에 대한 에러 안내 화면을 띄우고, 닫히면 리스너를 호출하는 흐름이다.
 */
class C0_GuestErrorGuide internal constructor(
    private val activity: Activity,
    private var listener: (() -> Unit)?,
) {

    /**
     * Clearing the listener after the first call turns a second button event into a no-op.
     */
    fun callback() {
        listener?.let { it() }
        listener = null
    }

    fun start() {
        val c0 = C0_GuestErrorGuideUi(activity)
        c0.show(object : OnBaseButtonListener{
            override fun onActive(summit: Bundle) {
                callback()
                c0.finish()
            }

            override fun onCancel() {
                callback()
                c0.finish()
            }

            override fun onClose() {
                callback()
                c0.finish()
            }
        })
    }
}
