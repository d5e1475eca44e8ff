/*
 * Runs a sign-in page in a web view and turns its outcome into exactly one listener call. show
 * installs a client that watches navigations. A redirect to the url's redirect_uri answers its
 * "code" parameter, a main-frame load error answers the error, and dismiss, or back on the first
 * page, answers null. Subclasses build the views in createWebView and must assign webView there,
 * because show loads the url into it right after.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.webview.HiveWebView
import com.galvivo.ui.webview.HiveWebViewClient

/**
 * A sign-in page in a web view: it watches for the page's redirect to the url's redirect_uri and
 * hands the authorization code it carries to the listener; closing it answers no code.
 */
abstract class AuthV4WebView(
    val activity: Activity,
    val url: String,
    val title: String,
    val headerText: String,
    val footerText: String,
    val closeButtonType: CloseButtonType,
    private val listener: AuthV4WebViewListener
) {
    enum class CloseButtonType { TYPE_NONE, TYPE_SIGN_IN_APPLE }

    interface AuthV4WebViewListener {
        fun onWebViewFinish(authCode: String?)
        fun onReceivedError(errorCode: Int, description: String?, failingURL: String?)
    }

    /**
     * Assigned by the subclass's createWebView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: HiveWebView
    var progressBar: ProgressBar? = null
    var viewResizer: ViewResizer? = null
    /**
     * Latch that lets the listener hear only the first outcome; later redirects, errors or
     * dismissals are dropped.
     */
    private var answered = false
    /**
     * Read once from the url's own query. Without a redirect_uri it is empty, so no navigation is
     * caught, and only an error or dismiss can answer.
     */
    private val redirectUri = Uri.parse(url).getQueryParameter("redirect_uri") ?: ""

    abstract fun createWebView(webViewClient: HiveWebViewClient)

    fun show() {
        createWebView(object : HiveWebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val page = request.url.toString()
                // A prefix match, so a page whose address begins with redirect_uri, query
                // included, counts. Its "code" parameter, possibly null, is answered. Other pages
                // load normally because the method returns false.
                if (redirectUri.isEmpty() || !page.startsWith(redirectUri)) return false
                answer { listener.onWebViewFinish(request.url.getQueryParameter("code")) }
                // Returning true keeps the web view from loading the redirect target itself.
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of sub-resources such as images are ignored; only a failing page ends
                // the flow.
                if (request.isForMainFrame) {
                    answer { listener.onReceivedError(error.errorCode, error.description?.toString(), request.url.toString()) }
                }
            }
        })
        webView.loadUrl(url)
    }

    private fun answer(call: () -> Unit) {
        if (!answered) {
            answered = true
            call()
        }
    }

    fun setButtonType(type: CloseButtonType, button: HiveAnimationButton) {
        // Only TYPE_NONE hides the button; every other type shows it.
        button.visibility = if (type == CloseButtonType.TYPE_NONE) View.GONE else View.VISIBLE
    }

    fun setWebViewSettings(webViewClient: HiveWebViewClient, userAgent: String?, javascriptInterface: Any?) {
        webView.settings.javaScriptEnabled = true
        userAgent?.let { webView.settings.userAgentString = it }
        webView.webViewClient = webViewClient
    }

    /** Closes the page without a code. */
    fun dismiss() = answer { listener.onWebViewFinish(null) }

    fun onBackPressed(): Boolean {
        // Back walks the page history first and closes without a code only from the first page. It
        // always reports the key as handled.
        if (webView.canGoBack()) webView.goBack() else dismiss()
        return true
    }
}
