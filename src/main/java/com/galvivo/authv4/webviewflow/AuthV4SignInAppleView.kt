/*
 * Shows the Sign in with Apple web page in its own activity layout. The base AuthV4WebView gets
 * the URL, the listener, three empty strings and the Apple close-button type. createWebView finds
 * the web view, spinner and close button by resource name and wires the close button to dismiss.
 * It then applies the shared web view settings and sizes spacer views around display cutouts.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.webview.HiveWebViewClient

/**
 *애플 로그인 과정을위한 웹뷰
 */
internal
class AuthV4SignInAppleView(activity: Activity,
                            url: String,
                            onPostWebViewListener: AuthV4WebView.AuthV4WebViewListener) : AuthV4WebView(activity,
    url,
    "",
    "",
    "",
    AuthV4WebView.CloseButtonType.TYPE_SIGN_IN_APPLE,
    onPostWebViewListener ) {

    private val APPLE_LOGIN_URL_DEFINED_NONCE = "xprodse8n21"
    private val APPLE_LOGIN_URL_DEFINED_REDIRECT_URI = "https://www.sample-login.example"
    private val APPLE_LOGIN_URL_DEFINED_RESPONSE_MODE = "query"
    private val APPLE_LOGIN_URL_DEFINED_RESPONSE_TYPE = "code"

    override fun createWebView(webViewClient: HiveWebViewClient) {
        // setContentView replaces the activity content, so every findViewById below searches this
        // layout. The ids are resolved by name at runtime, so a renamed layout entry gives a null
        // view, and the HiveAnimationButton cast then throws.
        activity.setContentView(Resource.getLayoutId(activity, "hive_authv4_signinapple_dialog"))
        viewResizer = ViewResizer(activity)
        webView = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview"));
        // The Apple page is loaded without Hive theme support. This flag is set on the request
        // options before setWebViewSettings runs.
        webView.requestOptions.isSupportHiveTheme =false
        progressBar = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
        // The spinner starts hidden.
        progressBar?.visibility = View.GONE
        val closeButton = activity.findViewById(Resource.getViewId(activity, "hive_authv4_close_button")) as HiveAnimationButton

        //======================================================================
        //
        //      close button type
        //
        //: Window title bar의 close 버튼의 타입을 설정한다.                   
        //
        //======================================================================
        setButtonType( closeButtonType, closeButton )
        // The close button goes through dismiss, so closing follows the same path as any other
        // dismissal of this web view.
        closeButton.setOnClickedListener( object : HiveAnimationButton.OnClickedListener{
            override fun onClick() { dismiss() }
        })

        setWebViewSettings(webViewClient, null, null)

        // This runs last because the cutout spacer views only exist once the layout above has been
        // set.
        onApplyWindowInsets()
    }

    private fun getAppleLoginUrl(): String? {
        return if (TextUtils.isEmpty( ConfigurationImpl.getSignInAppleServiceId() ) ) {
            null;
        }else{
            StringBuilder("https://appleid.apple.com/auth/authorize?")
                    .append("client_id")
                        .append("=")
                        .append(ConfigurationImpl.getSignInAppleServiceId())
                    .append("&")
                    .append("nonce")
                        .append("=")
                        .append(APPLE_LOGIN_URL_DEFINED_NONCE)
                    .append("&")
                    .append("redirect_uri")
                        .append("=")
                        .append(APPLE_LOGIN_URL_DEFINED_REDIRECT_URI)
                    .append("&")
                    .append("response_mode")
                        .append("=")
                        .append(APPLE_LOGIN_URL_DEFINED_RESPONSE_MODE)
                    .append("&")
                    .append("response_type")
                        .append("=")
                        .append(APPLE_LOGIN_URL_DEFINED_RESPONSE_TYPE)
                    .toString()
        }
    }

    private fun onApplyWindowInsets() {
        // WindowInsets.displayCutout exists only from API 28. Below that no listener is installed,
        // and the three spacers keep the sizes from the layout file.
        if (Build.VERSION.SDK_INT >= 28) {
                var topCutoutLayout = activity.findViewById(Resource.getViewId(activity, "topCutoutLayout")) as LinearLayout
                var leftCutoutLayout = activity.findViewById(Resource.getViewId(activity, "leftCutoutLayout")) as LinearLayout
                var rightCutoutLayout = activity.findViewById(Resource.getViewId(activity, "rightCutoutLayout")) as LinearLayout

                // Each spacer takes the safe inset for its own edge. For example, a top notch with
                // safeInsetTop of 80 px sets this view's height to 80, while the left and right
                // spacers set their width instead. Insets without a cutout leave the size
                // unchanged.
                topCutoutLayout.setOnApplyWindowInsetsListener() { v: View, insets: WindowInsets ->
                    insets.displayCutout?.let {
                        with(v.layoutParams) {
                            height = it.safeInsetTop
                            // Assigning layoutParams back makes the view request a new layout.
                            // Changing the params object alone would not resize the view on
                            // screen.
                            v.layoutParams = this
                        }
                    }
                    // The insets are returned unconsumed, so the other views still receive them.
                    insets
                }
                leftCutoutLayout.setOnApplyWindowInsetsListener() { v: View, insets: WindowInsets ->
                    insets.displayCutout?.let {
                        with(v.layoutParams) {
                            width = it.safeInsetLeft
                            v.layoutParams = this
                        }
                    }
                    insets
                }
                rightCutoutLayout.setOnApplyWindowInsetsListener() { v: View, insets: WindowInsets ->
                    insets.displayCutout?.let {
                        with(v.layoutParams) {
                            width = it.safeInsetRight
                            v.layoutParams = this
                        }
                    }
                    insets
                }

        }
    }
}
