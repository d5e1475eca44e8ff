/*
 * Lets the game share a photo from the device to Facebook and open a community page. Sharing takes
 * two steps. sharePhoto keeps the listener in sharing and starts the system image picker. The host
 * activity's result must then reach onActivityResult, which takes that listener once and opens
 * Facebook's share dialog. showCommunity builds the page address and reports success when the
 * page's callback runs.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import com.galvivo.module.facebook.HiveModuleFacebook
import com.galvivo.module.interfaces.Facebook
import com.galvivo.ui.WebPage
import com.prilerex.hiveprotocol.UrlManager

/** The SDK's social calls: sharing to Facebook and the game's community page. */
object SocialV4 {
    enum class ProviderType { HIVE, FACEBOOK, GOOGLE, QQ, HUAWEI, OPPO, VIVO, XIAOMI, GOOGLE_PLAY_GAMES }

    enum class ViewType { FullScreen, Frame }

    fun interface SocialV4SharePhotoListener { fun onShare(result: ResultAPI) }

    fun interface SocialV4ShowCommunityListener { fun onShowCommunity(result: ResultAPI) }

    /**
     * Request code that onActivityResult matches, so the picker's answer is told apart from other
     * activities' results.
     */
    private const val PICK_PHOTO = 0x5350
    private val facebook: Facebook = HiveModuleFacebook()
    /**
     * The pending share listener. Only one can wait: a second sharePhoto before the picker answers
     * replaces the first listener, and the first never hears back.
     */
    private var sharing: SocialV4SharePhotoListener? = null

    /** The player picks a photo of the device, which is then shared to Facebook. */
    fun sharePhoto(providerType: ProviderType, listener: SocialV4SharePhotoListener) {
        if (providerType != ProviderType.FACEBOOK) {
            listener.onShare(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "photos are shared to Facebook only"))
            return
        }
        sharing = listener
        HiveActivity.recentActivity.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), PICK_PHOTO)
    }

    /** The picked photo, which HiveActivity hands on. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Ignores results with other request codes and results when no share is pending. The
        // listener is cleared before answering, so a repeated result cannot answer twice.
        val listener = sharing?.takeIf { requestCode == PICK_PHOTO } ?: return
        sharing = null
        val photo = data?.data
        if (resultCode != Activity.RESULT_OK || photo == null) {
            listener.onShare(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, "no photo picked"))
            return
        }
        // Success is reported as soon as the dialog is opened, not when anything is posted. The
        // hashtag is the package name, for example "#com.example.game".
        facebook.shareDialog(activity, photo, "#${activity.packageName}")
        listener.onShare(ResultAPI())
    }

    /** The game's community page: the game's own address where it set one, else the SDK's. */
    fun showCommunity(providerType: ProviderType, viewType: ViewType, listener: SocialV4ShowCommunityListener) {
        // An empty configured url falls back to the SDK's default. Provider and view are appended
        // after "?" as enum names, for example "?provider=FACEBOOK&view=FullScreen".
        val url = Configuration.getHiveCommunityUrl().ifEmpty { UrlManager.Social.community }
        WebPage.show(HiveActivity.recentActivity, "$url?provider=$providerType&view=$viewType") { listener.onShowCommunity(ResultAPI()) }
    }
}
