/*
 * Opens the SDK's promotion pages and fetches promotion data from the server for the current
 * player. Page calls build an address from a UrlManager base, the player id and the game's
 * additional info, show it through WebPage, and report OPENED and then CLOSED. Data calls post the
 * player id and turn JSON arrays into typed lists. An engagement link passes through processURI,
 * waits in pendingUri until setEngagementReady(true), then opens a page and reports BEGIN and
 * FINISH to the engagement listener. The exit page is a native screen in HiveUiActivity that gives
 * its final answer once.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.authv4.AuthV4Network
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.WebPage
import com.prilerex.hivecore.startActivityCatching
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's promotions: the game's promotion pages, its banners and badges, sharing the game with an
 * invitation, the exit page and the engagement links (hive://...) that open promotions.
 */
object Promotion {
    enum class PromotionViewResultType { OPENED, CLOSED, NEED_TO_EXIT }

    enum class PromotionViewType { BANNER, NEWS, NOTICE }

    enum class PromotionCampaignType { EVENT, NOTICE, ALL, CROSS }

    enum class PromotionBannerType { GREAT, SMALL, ROLLING }

    enum class PromotionCustomType { VIEW, BOARD, SPOT, DIRECT }

    enum class OfferwallState { ENABLED, DISABLED, UNKNOWN }

    enum class EngagementEventType { PROMOTION, OFFERWALL, COUPON }

    enum class EngagementEventState { BEGIN, FINISH }

    fun interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, promotionViewResultType: PromotionViewResultType)
    }

    /** A badge of the game's menus: where it shows and what it shows. */
    class PromotionBadge(json: JSONObject) {
        val target: String = json.optString("target")
        val contentsKey: String = json.optString("contents_key")
        val badgeType: String = json.optString("badge_type")
    }

    class PromotionBanner(json: JSONObject) {
        val pid: Int = json.optInt("pid")
        val imageUrl: String = json.optString("image_url")
        val linkUrl: String = json.optString("link_url")
        val displayStartDate: String = json.optString("start_date")
        val displayEndDate: String = json.optString("end_date")
        val typeCampaign: String = json.optString("campaign")
        val typeBanner: String = json.optString("banner")
    }

    /** Where the game shows a custom promotion itself: the page's address and what to post to it. */
    class PromotionViewInfo(json: JSONObject) {
        val url: String = json.optString("url")
        val postString: String = json.optString("post_string")
    }

    /** What the player shares to invite friends, and what their invitations brought. */
    class AppInvitationData(private val json: JSONObject) {
        val inviteMessage: String = json.optString("invite_message")
        val inviteHivemsgLink: String = json.optString("invite_link")

        fun toJson(): JSONObject = json
    }

    /** The player who invited this player. */
    class AppInvitationSenderInfo(private val json: JSONObject) {
        val senderVid: String = json.optString("sender_vid")

        fun toJson(): JSONObject = json
    }

    fun interface PromotionBadgeInfoListener { fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?) }

    fun interface PromotionBannerInfoListener { fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?) }

    fun interface PromotionViewInfoListener { fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?) }

    fun interface PromotionShareListener { fun onPromotionShare(result: ResultAPI) }

    fun interface AppInvitationDataListener { fun onAppInvitationData(result: ResultAPI, appInvitationData: AppInvitationData?) }

    fun interface AppInvitationSenderInfoListener { fun onAppInvitationSenderInfo(result: ResultAPI, senderInfo: AppInvitationSenderInfo?) }

    fun interface EngagementListener {
        fun onEngagement(result: ResultAPI, eventType: EngagementEventType, eventState: EngagementEventState, viewResultType: PromotionViewResultType?)
    }

    /**
     * State shared by all calls. The additional info goes into every page address, and only a
     * successful updatePromotionData changes the offerwall state.
     */
    private var additionalInfo = ""
    private var offerwallState = OfferwallState.UNKNOWN
    private var engagementReady = false
    private var engagementListener: EngagementListener? = null
    /**
     * Holds only the last link that arrived while the game was not ready; a later link replaces an
     * earlier one.
     */
    private var pendingUri: Uri? = null

    /**
     * A player without player info is sent as player id 0. Callers add their own fields to this
     * object before posting it.
     */
    private fun player() = JSONObject().put("player_id", AuthV4.getPlayerInfo()?.playerId ?: 0)

    /** A promotion page: OPENED when it shows, CLOSED when the player leaves it. */
    private fun page(url: String, query: String, listener: PromotionViewListener) {
        // The additional info is URL-encoded here, while the caller passes the query already
        // formed. For example, showPromotion(NOTICE, false, ...) appends type=NOTICE&forced=false
        // after the player id and the info.
        val address = "$url?player_id=${AuthV4.getPlayerInfo()?.playerId ?: 0}&additional_info=${Uri.encode(additionalInfo)}&$query"
        // CLOSED comes from WebPage's close callback. OPENED is sent right after show is called,
        // not when the page has loaded.
        WebPage.show(HiveActivity.recentActivity, address) { listener.onPromotionView(ResultAPI(), PromotionViewResultType.CLOSED) }
        listener.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
    }

    fun showPromotion(promotionViewType: PromotionViewType, isForced: Boolean, listener: PromotionViewListener) =
        page(UrlManager.Promotion.view, "type=$promotionViewType&forced=$isForced", listener)

    /**
     * Gift pids are joined with commas, so [a, b] becomes gifts=a,b and a null list gives an empty
     * gifts value. The menu is URL-encoded.
     */
    fun showNews(menu: String, giftPidList: ArrayList<String>?, listener: PromotionViewListener) =
        page(UrlManager.Promotion.news, "menu=${Uri.encode(menu)}&gifts=${giftPidList?.joinToString(",") ?: ""}", listener)

    fun showOfferwall(listener: PromotionViewListener) = page(UrlManager.Promotion.offerwall, "", listener)

    fun showCustomContents(customType: PromotionCustomType, contentsKey: String, listener: PromotionViewListener) =
        page(UrlManager.Promotion.custom, "type=$customType&key=${Uri.encode(contentsKey)}", listener)

    /** Sent along with the promotion pages, for the game's own use there. */
    fun setAdditionalInfo(additionalInfo: String) {
        this.additionalInfo = additionalInfo
    }

    /** Fetches the promotion data again: whether the offerwall is on. */
    fun updatePromotionData() = AuthV4Network.post(UrlManager.Promotion.data, player()) { result, data ->
        if (result.isSuccess) offerwallState = if (data.optBoolean("offerwall")) OfferwallState.ENABLED else OfferwallState.DISABLED
    }

    /**
     * Stays UNKNOWN until updatePromotionData succeeds once. A failed update keeps the previous
     * state.
     */
    fun getOfferwallState() = offerwallState

    /** The store's page of the app, where the player reviews it. */
    fun showNativeReview() {
        val activity = HiveActivity.recentActivity
        activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
    }

    /**
     * Posts to the same data endpoint as updatePromotionData but reads the badges array. On
     * failure the listener gets null; on success, a missing array gives an empty list.
     */
    fun getBadgeInfo(listener: PromotionBadgeInfoListener) = AuthV4Network.post(UrlManager.Promotion.data, player()) { result, data ->
        listener.onReceiveInfo(result, if (result.isSuccess) list(data.optJSONArray("badges"), ::PromotionBadge) else null)
    }

    fun getBannerInfo(campaignType: PromotionCampaignType, bannerType: PromotionBannerType, listener: PromotionBannerInfoListener) =
        getBannerInfoString(campaignType.name, bannerType.name, listener)

    /** The banners of the campaign and banner types, given by their names. */
    fun getBannerInfoString(campaignType: String, bannerType: String, listener: PromotionBannerInfoListener) =
        AuthV4Network.post(UrlManager.Promotion.banners, player().put("campaign", campaignType).put("banner", bannerType)) { result, data ->
            listener.onReceiveInfo(result, if (result.isSuccess) list(data.optJSONArray("banners"), ::PromotionBanner) else null)
        }

    fun getViewInfo(customType: PromotionCustomType, contentsKey: String, listener: PromotionViewInfoListener) =
        AuthV4Network.post(UrlManager.Promotion.viewInfo, player().put("type", customType.name).put("key", contentsKey)) { result, data ->
            listener.onReceiveInfo(result, if (result.isSuccess) list(data.optJSONArray("views"), ::PromotionViewInfo) else null)
        }

    /**
     * A null array has length 0, so map never runs and array!! is never reached. Each element must
     * be a JSON object, or getJSONObject throws.
     */
    private fun <T> list(array: JSONArray?, of: (JSONObject) -> T) = ArrayList((0 until (array?.length() ?: 0)).map { of(array!!.getJSONObject(it)) })

    /** Shares the invitation through Android's share sheet. */
    fun showUAShare(inviteLink: String, inviteMessage: String, listener: PromotionShareListener) {
        // The shared text is the message, a space and the link: message Join and link L give Join
        // L.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$inviteMessage $inviteLink")
        val shown = HiveActivity.recentActivity.startActivityCatching(Intent.createChooser(share, null))
        // The result only tells whether a chooser could be started, not whether the player
        // actually shared anything.
        listener.onPromotionShare(if (shown) ResultAPI() else ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.CommonUnknown, "nothing shares text"))
    }

    fun getAppInvitationData(listener: AppInvitationDataListener) = AuthV4Network.post(UrlManager.Promotion.invitation, player()) { result, data ->
        listener.onAppInvitationData(result, if (result.isSuccess) AppInvitationData(data) else null)
    }

    fun getAppInvitationSenderInfo(listener: AppInvitationSenderInfoListener) =
        AuthV4Network.post(UrlManager.Promotion.invitationSender, player()) { result, data ->
            listener.onAppInvitationSenderInfo(result, if (result.isSuccess) AppInvitationSenderInfo(data) else null)
        }

    fun setEngagementListener(listener: EngagementListener) {
        engagementListener = listener
    }

    /** Once the game is ready, an engagement link that came before runs. */
    fun setEngagementReady(isReady: Boolean): ResultAPI {
        // Setting false again makes later links wait in pendingUri. Setting true runs a waiting
        // link right away and clears it before engaging, so it runs only once.
        engagementReady = isReady
        if (isReady) pendingUri?.let {
            pendingUri = null
            engage(it)
        }
        // Always reports success.
        return ResultAPI()
    }

    /**
     * Takes an engagement link hive://promotion, hive://offerwall or hive://coupon?code=...: the page
     * opens, now or once the game is ready. False for any other link.
     */
    fun processURI(uri: String): Boolean {
        val link = Uri.parse(uri)
        if (link.scheme != "hive" || EngagementEventType.values().none { it.name.equals(link.host, true) }) return false
        if (engagementReady) engage(link) else pendingUri = link
        return true
    }

    private fun engage(link: Uri) {
        // processURI already matched the host against the type names ignoring case, so uppercasing
        // it gives an enum name: Coupon becomes COUPON.
        val type = EngagementEventType.valueOf(link.host!!.uppercase())
        engagementListener?.onEngagement(ResultAPI(), type, EngagementEventState.BEGIN, null)
        // Only CLOSED ends an engagement and OPENED is ignored, so FINISH is reported once per
        // page, carrying the CLOSED result.
        val listener = PromotionViewListener { result, viewResult ->
            if (viewResult == PromotionViewResultType.CLOSED) engagementListener?.onEngagement(result, type, EngagementEventState.FINISH, viewResult)
        }
        when (type) {
            EngagementEventType.OFFERWALL -> showOfferwall(listener)
            // A coupon opens the custom page with type COUPON and the link's code parameter as
            // key. The key is empty when the link has no code.
            EngagementEventType.COUPON -> page(UrlManager.Promotion.custom, "type=COUPON&key=${Uri.encode(link.getQueryParameter("code") ?: "")}", listener)
            // A promotion link always opens the news view as forced.
            EngagementEventType.PROMOTION -> showPromotion(PromotionViewType.NEWS, true, listener)
        }
    }

    /** The exit page: NEED_TO_EXIT when the player confirms leaving the game, CLOSED when the page closes otherwise. */
    fun showExit(listener: PromotionViewListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            // Set by the first answer, so the button press and the onDestroy that finish triggers
            // report only once. Pressing Exit gives NEED_TO_EXIT, and the later destroy is
            // dropped.
            var answered = false

            fun answer(type: PromotionViewResultType) {
                if (!answered) {
                    answered = true
                    listener.onPromotionView(ResultAPI(), type)
                }
            }

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                page.addView(TextView(activity).apply { text = "Exit the game?" })
                listOf("exit" to "Exit", "cancel" to "Cancel").forEach { (tag, label) ->
                    page.addView(Button(activity).apply {
                        this.tag = tag
                        text = label
                        setOnClickListener {
                            answer(if (tag == "exit") PromotionViewResultType.NEED_TO_EXIT else PromotionViewResultType.CLOSED)
                            activity.finish()
                        }
                    })
                }
                // OPENED does not go through answer, so it never blocks the final NEED_TO_EXIT or
                // CLOSED.
                listener.onPromotionView(ResultAPI(), PromotionViewResultType.OPENED)
                activity.setContentView(page)
            }

            // Leaving the screen any way other than the buttons, such as with the back button,
            // still reports CLOSED here.
            override fun onDestroy(activity: Activity) = answer(PromotionViewResultType.CLOSED)
        })
    }
}
