/*
 * A WebView carrying one RequestOptions per instance; isSupportHiveTheme starts true, and nothing
 * here reads it.
 */
package com.galvivo.ui.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** The SDK's web view, with the options of its requests. */
class HiveWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    class RequestOptions { var isSupportHiveTheme = true }

    val requestOptions = RequestOptions()
}
