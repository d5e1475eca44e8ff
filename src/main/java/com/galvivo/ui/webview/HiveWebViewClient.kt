/*
 * Routes navigation to schemeEvent, whose answer decides whether the WebView loads the URL, and
 * passes load errors of the main frame to receivedErrorEvent.
 */
package com.galvivo.ui.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.prilerex.hivecore.Scheme

/**
 * The SDK's web view client: its screens watch the pages' URLs through it. A page answers the app by
 * opening a URL of another scheme than http(s), handed to [schemeEvent]; a page that fails to load
 * is handed to [receivedErrorEvent].
 */
open class HiveWebViewClient : WebViewClient() {
    /** True when the screen took the URL. */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean = false

    open fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {}

    /**
     * true stops the WebView from loading the URL and false lets it try; a URL without a scheme
     * also goes to schemeEvent.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = when (request.url.scheme) {
        "http", "https" -> false
        else -> schemeEvent(view, Scheme(request.url.toString()))
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of subresources such as images are ignored, so only the page's own load is
        // reported.
        if (request.isForMainFrame) {
            receivedErrorEvent(view, error.errorCode, error.description?.toString(), request.url.toString())
        }
    }
}
