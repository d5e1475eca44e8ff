package com.galvivo.auth

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.prilerex.hivecore.Scheme
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.putCI
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.adultconfirm.AdultCheck
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2Adapter
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.webview.HiveWebViewClient

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Fullscreen dialog whose show() is asynchronous: the real Dialog.show() runs only after the
 * server check, and the outcome goes to the listener rather than being returned.
 */
class AdultConfirmDialog : Dialog {
    /**
     * Created only in the "Y" branch of show(); it stays null until then, and both onKeyDown and
     * onPageFinished check for null.
     */
    private var mWebView: WebView? = null
    /**
     * Lazy, so createBaseView lays out the same ImageView that onPageFinished later enables or
     * greys out.
     */
    private val mBackButton: ImageView by lazy { ImageView(context) }
    private val mCloseButton: ImageView by lazy { ImageView(context) }

    /**
     * Reset to UNKNOWN at each show(); UNKNOWN is the marker that tells the last main-thread post
     * to open the dialog instead of reporting.
     */
    private var result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "")
    /**
     * When null, show() sends the current account's vid and access token to the web page;
     * otherwise it sends the player id and player token.
     */
    private var playerInfo: AuthV4.PlayerInfo? = null
    private var listener: Auth.AuthAdultConfirmListener? = null
    /**
     * Written by schemeEvent from the result page's query string, then read and cleared by the
     * dismiss listener; both stay null when the user closes the page before any result arrives.
     */
    private var queryParameterResult: String? = null
    private var queryParameterResultMsg: String? = null

    constructor(context: Context, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.d("[AdultConfirm] create")
        // With a null listener the constructor stops here, so listener stays null and every later
        // onAuthAdultConfirm call is skipped by the safe call.
        if (listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
            return
        }
        playerInfo = null
        this.listener = listener
    }

    /**
     * Same as the first constructor, but it keeps playerInfo so that player's id and token are
     * posted to the page.
     */
    constructor(context: Context, playerInfo: AuthV4.PlayerInfo, listener: Auth.AuthAdultConfirmListener?) : super(context, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen) {
        LoggerImpl.d("[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w(null, "[AdultConfirm] show - listener is null")
            return
        }
        this.playerInfo = playerInfo
        this.listener = listener
    }

    override fun show() {
        // A fresh UNKNOWN result each time, so a value left from an earlier call cannot stop the
        // dialog from opening.
        result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "")
        Protocol<AdultCheck>().apply {
            setParam(HiveKeys.KEY_api, "adult_auth_check")
            // A selected market of 0, or no IAP adapter at all, is sent as JSON null rather than
            // the number 0.
            setParam(HiveKeys.KEY_market_id, (IAPV2Adapter.getInstance()?.selectedMarket ?: 0).let { if (it == 0) JSONObject.NULL else it })
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            setParam(HiveKeys.KEY_appversion, Android.appVersion)
            setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
            setParam(HiveKeys.KEY_country, Android.country)
            setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
            setParam(HiveKeys.KEY_vid_sessionkey, HiveLifecycle.account.accessToken)
            setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
            setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)
        }.request {
            when {
                it.response.isSuccess -> {
                    val responseResult = it.response.adultConfirmResult
                    val responseResultMsg = it.response.adultConfirmResultMsg
                    // Gives an empty string when the key is missing; the value is used only in the
                    // "Y" branch, as the page to POST to.
                    val strURL = it.response.contentJSONObject.optString("auth_url")
                    // A successful response without a result flag is treated as an invalid server
                    // response.
                    if (responseResult.isNullOrBlank()) {
                        LoggerImpl.w("[AdultConfirm] httpClientResponse error")
                        result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthInvalidServerResponse, "httpClientResponse error : responseResult is null")
                    } else {
                        // Case-insensitive: "y" and "Y" both open the page, and "n" and "N" both
                        // skip it.
                        when(responseResult.uppercase(Locale.US)) {
                            "Y" -> {
                                LoggerImpl.w("[AdultConfirm] responseResult success")

                                val bmpBack = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_media_rew)
                                val bmpClose = BitmapFactory.decodeResource(context.resources, android.R.drawable.ic_menu_close_clear_cancel)
                                // Turns the close icon into pure black and white pixels before it
                                // is placed on the black menu bar.
                                val bmpCloseBlack = convertBlackNWhite(bmpClose)

                                // Body of the POST sent to auth_url: it starts from the object
                                // returned by putCI, then appid, vid and vid_sessionkey are added.
                                val postParam = putCI(JSONObject()).apply {

                                    val vid: String
                                    val vidSessionKey: String
                                    // Both branches assign vid and vidSessionKey; missing account
                                    // values become empty strings.
                                    playerInfo.let { info ->
                                        if (null == info) {
                                            HiveLifecycle.account.let {
                                                vid = it.vid ?: ""
                                                vidSessionKey = it.accessToken ?: ""
                                            }
                                        } else {
                                            vid = info.playerId.toString()
                                            vidSessionKey = info.playerToken
                                        }
                                    }
                                    try {
                                        put("appid", ConfigurationImpl.appId)
                                        put("vid", vid)
                                        put("vid_sessionkey", vidSessionKey)
                                    } catch (e: JSONException) {
                                        LoggerImpl.w(null, "[AdultConfirm] show - invalid user.")
                                        result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "[AdultConfirm] invalid user.")
                                        // A JSON failure reports AuthInvalidUser and returns from
                                        // the request callback, so neither the WebView nor the
                                        // final show post is scheduled.
                                        Handler(Looper.getMainLooper()).post {
                                            listener?.onAuthAdultConfirm(result)
                                        }
                                        return@request
                                    }
                                }
                                // Registered before the dialog is shown, so the close button, the
                                // back key with no history and the result link all end here.
                                setOnDismissListener {
                                    Handler(Looper.getMainLooper()).post {
                                        // Exact, case-sensitive match: only result=Y from the page
                                        // counts as success. "y", any other value or no value is
                                        // reported as CANCELED.
                                        if (TextUtils.equals("Y", queryParameterResult)) {
                                            LoggerImpl.d(null, "[AdultConfirm] authorization success")
                                            if (TextUtils.isEmpty(queryParameterResultMsg)) {
                                                queryParameterResultMsg = "authorization success"
                                            }
                                            // Example: result=Y with no result_msg gives SUCCESS
                                            // with the message "authorization success".
                                            result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, queryParameterResultMsg)

                                        } else {
                                            LoggerImpl.d(null, "[AdultConfirm] authorization failed")
                                            if (TextUtils.isEmpty(queryParameterResultMsg)) {
                                                queryParameterResultMsg = "user canceled"
                                            }
                                            result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, queryParameterResultMsg)
                                        }
                                        listener?.onAuthAdultConfirm(result)
                                        // Cleared after reporting so a later show() does not see
                                        // the previous page's answer.
                                        queryParameterResult = null
                                        queryParameterResultMsg = null
                                    }
                                }

                                // Posted before the final show post below, so the main looper sets
                                // the content view first and the dialog opens with the WebView
                                // already attached.
                                Handler(Looper.getMainLooper()).post {
                                    mWebView = createWebView(context, strURL, postParam.toString())
                                    setContentView(createBaseView(context, mWebView, bmpBack, bmpCloseBlack))
                                }
                            }
                            "N" -> {
                                LoggerImpl.d(null, "[AdultConfirm] onRequestNetworkTaskListener skip")
                                // "N" means no confirmation is needed, so it is reported as
                                // success and the dialog never opens.
                                result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "adult confirm skip")
                            }
                            else -> {
                                LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener failed")
                                // Any other flag value is a failure that carries the server's own
                                // message.
                                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, responseResultMsg)
                            }
                        }
                    }
                }
                else -> {
                    LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener network error")
                    // A failed request is reported as a network error without opening the dialog.
                    result = ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm, "[AdultConfirm] onRequestNetworkTaskListener network error")
                }
            }

            Handler(Looper.getMainLooper()).post {
                // Reached by every branch except the early return: a set result goes to the
                // listener, while UNKNOWN (left only by "Y") calls the Dialog's own show().
                if (result.errorCode != ResultAPI.UNKNOWN) {
                    listener?.onAuthAdultConfirm(result)
                } else {
                    super@AdultConfirmDialog.show()
                }
            }
        }
    }

    /**
     * The back key steps back through the WebView history and dismisses only when there is no
     * history left; it is consumed and does nothing while mWebView is still null.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            LoggerImpl.d("[AdultConfirm] onKeyDown: ACTION_DOWN")
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    mWebView?.let {
                        if (it.canGoBack()) {
                            it.goBack()
                        } else {
                            dismiss()
                        }
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Re-registered with the current decor view each time the window regains focus.
            Util.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    /**
     * Stacks a black menu bar above the WebView in a vertical layout; the back and close buttons
     * share the bar's width equally, and the WebView takes the rest of the screen.
     */
    private fun createBaseView(context: Context, webView: WebView?, backImg: Bitmap, closeImg: Bitmap): View {
        val parentLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
        }

        // add menu button layout
        val menuLayout = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setBackgroundColor(Color.BLACK)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        mBackButton.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            setImageBitmap(backImg)
            // Acts on the webView argument, which is the same object as mWebView when called from
            // show().
            setTouchEffect {
                webView?.goBack()
            }
        }
        mCloseButton.apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            setImageBitmap(closeImg)
            // Dismissing runs the dismiss listener, which reports CANCELED unless the page has
            // already sent result=Y.
            setTouchEffect {
                this@AdultConfirmDialog.dismiss()
            }
        }

        menuLayout.addView(mBackButton)
        menuLayout.addView(mCloseButton)

        parentLayout.addView(menuLayout)
        parentLayout.addView(webView)
        return parentLayout
    }

    /**
     * Builds a WebView with JavaScript on and caching off, then starts loading strURL as a POST
     * with postString as the UTF-8 body; it falls back to a plain load only when no body could be
     * built.
     */
    private fun createWebView(context: Context, strURL: String, postString: String): WebView {
        with(WebView(context)) {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // A scale of 0 leaves the initial zoom to the WebView; with overview mode and wide
            // viewport, the page is fitted to the screen width.
            setInitialScale(0)
            setPadding(0, 0, 0, 0)
            settings.apply {
                loadWithOverviewMode = true
                builtInZoomControls = true
                useWideViewPort = true
                javaScriptEnabled = true
                cacheMode = WebSettings.LOAD_NO_CACHE
            }

            webViewClient = WebViewCallBack(context)

            // JavaScript alert() calls appear as a native AlertDialog. Returning true marks the
            // alert as handled, and the page waits until OK calls result.confirm().
            webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                    LoggerImpl.d(null, "[AdultConfirm] onJsAlert: $message")
                    AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ -> result.confirm() }
                        .setCancelable(false)
                        .create()
                        .show()
                    return true
                }
            }

            val webPostParam: ByteArray? = try {
                val charset = Charset.forName("UTF-8")
                postString.toByteArray(charset)
            } catch (e: UnsupportedEncodingException) {
                LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
                null
            }
            // With a body, the page is requested by POST; without one, loadUrl opens the same URL
            // without a body.
            webPostParam?.let {
                postUrl(strURL, it)
            } ?: loadUrl(strURL)

            return this
        }
    }

    /**
     * Sets every pixel to pure white or pure black by its brightness and raises its alpha by 200,
     * capped at 255. An immutable input is copied first, so the original bitmap is left unchanged.
     */
    private fun convertBlackNWhite(bitmap: Bitmap): Bitmap {
        val source = if (bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val width = bitmap.width
        val height = bitmap.height
        for (x in 0 until width) {
            for (y in 0 until height) {
                val color = source.getPixel(x, y)
                val a = Color.alpha(color)
                // Brightness weights for red, green and blue. For example, grey 200,200,200 gives
                // about 59.98 + 117.4 + 22.8 = 200.2, which is above 128, so the pixel becomes
                // white.
                val r = Color.red(color) * 0.2999
                val g = Color.green(color) * 0.587
                val b = Color.blue(color) * 0.114
                if ((r + g + b).toInt() > 128) {
                    // Alpha example: a fully transparent pixel (a = 0) ends at 200, and any a of
                    // 55 or more ends at 255.
                    source.setPixel(x, y, Color.argb(255.coerceAtMost(a + 200), 255, 255, 255))
                } else {
                    source.setPixel(x, y, Color.argb(255.coerceAtMost(a + 200), 0, 0, 0))
                }
            }
        }
        return source
    }

    /**
     * An inner class, so it can write the dialog's query-result fields, call dismiss() and update
     * mBackButton as pages load.
     */
    inner class WebViewCallBack(var context: Context) : HiveWebViewClient() {
        /**
         * One progress dialog per client, created at the first page start. It is shown at each
         * page start and hidden when a page finishes or a load error is reported.
         */
        private val webProgressDialog: ProgressDialog by lazy { ProgressDialog(context) }

        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")
            try {
                val uri = Uri.parse(scheme.url)
                if ("c2s".equals(uri.scheme) && "adultAuthResult".equals(uri.host)) {
                    queryParameterResult = uri.getQueryParameter("result")
                    queryParameterResultMsg = uri.getQueryParameter("result_msg")
                    LoggerImpl.d("[AdultConfirm] queryParameterResult : ${queryParameterResult ?: "null"}")
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : ${queryParameterResultMsg ?: "null"}")
                    dismiss()
                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
                // A parse failure is logged, the stored result is left unchanged, and the URL goes
                // to the default handling.
                return false
            }
            return false
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")
            webProgressDialog.let {
                Handler(Looper.getMainLooper()).post {
                    it.show()
                }
            }
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            // The back arrow is enabled only when the WebView has history; otherwise it is
            // disabled and tinted dark grey.
            if (null != mWebView && mWebView!!.canGoBack()) {
                mBackButton.apply {
                    isEnabled = true
                    drawable.clearColorFilter()
                }
            } else {
                mBackButton.apply {
                    isEnabled = false
                    drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP)
                }
            }
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.w("[AdultConfirm] receivedErrorEvent errorCode: $errorCode, $description, failingUrl: $failingUrl")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
        }

        /**
         * Only a main-frame HTTP error hides the spinner; errors on images, scripts and other
         * sub-resources leave it showing until the page finishes.
         */
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (request.isForMainFrame) {
                LoggerImpl.d("[AdultConfirm] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
                if (webProgressDialog.isShowing) {
                    webProgressDialog.dismiss()
                }
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Hides the spinner, then lets HiveWebViewClient handle the SSL error.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
            super.onReceivedSslError(view, handler, error)
        }
    }

}
