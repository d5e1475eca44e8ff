/*
 * Runs a WebView of the URL inside HiveUiActivity; back and destroy both call close, whose closed
 * flag limits onClose to one call.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.webkit.WebView

/** One of the SDK's web pages in a [HiveUiActivity]; [onClose] runs once, when the player leaves it. */
object WebPage {
    @JvmStatic
    fun show(context: Context, url: String, onClose: () -> Unit) {
        HiveUiActivity.launch(context, object : OnActivityLifecycle() {
            var closed = false

            fun close() {
                if (!closed) {
                    closed = true
                    onClose()
                }
            }

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val page = WebView(activity)
                page.settings.javaScriptEnabled = true
                activity.setContentView(page)
                page.loadUrl(url)
            }

            override fun onBackPressed(): Boolean {
                close()
                // false lets the activity's default back handling finish it after onClose has run.
                return false
            }

            // After a back press this does nothing; a configuration change also destroys the
            // activity, and so it closes the page too.
            override fun onDestroy(activity: Activity) = close()
        })
    }
}
