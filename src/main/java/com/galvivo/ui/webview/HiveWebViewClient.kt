package com.galvivo.ui.webview

import android.webkit.WebViewClient

/** The SDK's web view client: its screens watch the pages' URLs through it. */
open class HiveWebViewClient : WebViewClient()
