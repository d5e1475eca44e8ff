/*
 * Loads the page by POST from the constructor. When the page opens a scheme URL, that URL is kept
 * and the dialog closes; the dismiss listener then hands it to onClose, so closing any other way
 * gives null.
 */
package com.galvivo.iapv4

import android.app.Dialog
import android.content.Context
import android.webkit.WebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.webview.HiveWebViewClient
import com.prilerex.hivecore.Scheme

/**
 * A full-screen page of the store: the market selection (the page answers with a c2s:// URL) or
 * Lebi's charge page. The page is opened by posting [postData]; when the dialog closes, [onClose]
 * gets the answer URL, or null when the page gave none.
 */
class IAPWebViewDialog(
    context: Context,
    val actionType: ACTION_TYPE,
    url: String,
    postData: String,
    private val onClose: (String?) -> Unit
) : Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
    enum class ACTION_TYPE { ACTION_PAYMENT, ACTION_LEBISTORE }

    private var resultUrl: String? = null
    val webView = WebView(context)

    init {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
                LoggerImpl.d("[HiveIAP] IAPWebViewDialog $actionType answer: $scheme")
                // Kept before dismiss, so the dismiss listener already sees it.
                resultUrl = scheme.url
                dismiss()
                return true
            }
        }
        setContentView(webView)
        // Runs on every dismissal, including the back key, which gives null when no answer came.
        setOnDismissListener { onClose(resultUrl) }
        // postData is sent as its UTF-8 bytes.
        webView.postUrl(url, postData.toByteArray())
    }
}
