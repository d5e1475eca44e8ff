/*
 * Runs the player's sign-in lifecycle. setup fetches server info, the available providers and the
 * maintenance state on a worker thread, then posts the outcome to the main thread; only after a
 * successful setup do signIn and the Helper calls work. A sign-in first logs in through a provider
 * adapter (guest has none), then posts to the server. The reply either records a conflict, which
 * Helper.showConflict settles later, or passes through signedIn and checkDevice, which keep the
 * player in memory, in Property and in HiveLifecycle. The shared state is isSetup, providers,
 * playerInfo and conflict; forget clears the stored session on sign-out or a failed device check.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderApple
import com.galvivo.authv4.provider.AuthV4ProviderHuawei
import com.galvivo.authv4.provider.AuthV4ProviderLine
import com.galvivo.authv4.provider.AuthV4ProviderSignInApple
import com.galvivo.authv4.provider.AuthV4ProviderTwitter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.module.interfaces.GooglePlayGames
import com.galvivo.module.interfaces.HiveDeviceManagement
import com.galvivo.social.SocialKeys
import com.galvivo.ui.WebPage
import com.prilerex.hivecore.startActivityCatching
import android.app.AlertDialog
import android.net.Uri
import org.json.JSONArray
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.provision.GetInfo
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.prilerex.hiveprotocol.provision.GetWhitelistDomain
import com.prilerex.hiveprotocol.provision.Integration
import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import org.json.JSONObject
import kotlin.concurrent.thread

/**
 * The SDK's sign-in: setup, sign-in by provider, the player's session, sign-out and profile.
 */
object AuthV4 {
    const val TAG = "AuthV4"
    /**
     * Holds the whole server reply of the last sign-in plus the provider name, as a JSON string;
     * Helper.signIn reads provider, player_id and player_token from it to restore the session.
     */
    private const val KEY_SESSION = "authv4_session"
    /** The player's session token, as LebiStore reads it for a v4 account. */
    private const val KEY_HIVE_SESSION = "authv4.hive_session"

    enum class ProviderType { GUEST, HIVE, FACEBOOK, GOOGLE, QQ, WEIBO, VK, WECHAT, APPLE, SIGNIN_APPLE, LINE, TWITTER, HUAWEI, AUTO, CUSTOM }

    /**
     * toJSON leaves out profileImageUrl and writes an empty string where providerName is null.
     */
    class ProviderInfo(val providerType: ProviderType) {
        var providerUserId = ""
        var providerAppId = ""
        var providerName: String? = ""
        var profileImageUrl: String? = null

        fun toJSON(): JSONObject = JSONObject().put("providerType", providerType.name)
            .put("providerUserId", providerUserId).put("providerAppId", providerAppId)
            .put("providerName", providerName ?: "")
    }

    /**
     * toJSON carries only id, token and did, not the provider maps; toString leaves out the token,
     * and signedIn logs that form.
     */
    class PlayerInfo(
        val playerId: Long,
        val playerToken: String,
        val did: String,
        val providerInfoData: HashMap<ProviderType, ProviderInfo> = HashMap(),
        val customProviderInfoData: HashMap<String, ProviderInfo> = HashMap()
    ) {
        fun toJSON(): JSONObject = JSONObject().put("playerId", playerId).put("playerToken", playerToken).put("did", did)

        override fun toString() = "PlayerInfo(playerId=$playerId, did=$did, providers=${providerInfoData.keys})"

        internal companion object {
            /** A player as the server describes it: player_id, player_token, did, providers {type: user id}. */
            fun of(data: JSONObject) = PlayerInfo(data.optLong("player_id"), data.optString("player_token"), data.optString("did")).apply {
                // Provider names the enum does not know are skipped instead of failing; e.g.
                // {"GOOGLE":"123","XYZ":"9"} yields one GOOGLE entry with user id 123. Only
                // providerUserId is filled. A missing player_id becomes 0, and a missing token or
                // did becomes an empty string.
                data.optJSONObject("providers")?.let { providers ->
                    providers.keys().forEach { type ->
                        runCatching { ProviderType.valueOf(type) }.getOrNull()?.let {
                            providerInfoData[it] = ProviderInfo(it).apply { providerUserId = providers.optString(type) }
                        }
                    }
                }
            }
        }
    }

    fun interface AuthV4SetupListener {
        fun onAuthV4Setup(result: ResultAPI, isEnableSignInButton: Boolean, APIServerStatus: String, availableProviders: ArrayList<ProviderType>)
    }

    fun interface AuthV4SignInListener { fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) }

    fun interface AuthV4ShowProfileListener { fun onAuthV4ShowProfile(result: ResultAPI) }

    /** A maintenance or blacklist notice: its texts, its button and where the button leads. */
    class AuthV4MaintenanceInfo(json: JSONObject) {
        val title: String = json.optString("title")
        val message: String = json.optString("message")
        /**
         * Defaults to OK when the notice has no button text; every other field defaults to an
         * empty string.
         */
        val button: String = json.optString("button", "OK")
        val action: String = json.optString("action")
        val url: String = json.optString("url")
        val startDate: String = json.optString("start_date")
        val endDate: String = json.optString("end_date")
    }

    fun interface AuthV4MaintenanceListener { fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?) }

    fun interface AuthV4ShowTermsListener { fun onAuthV4ShowTerms(result: ResultAPI) }

    fun interface AuthV4ShowInquiryListener { fun onAuthV4ShowInquiry(result: ResultAPI) }

    fun interface AuthV4ShowMyInquiryListener { fun onAuthV4ShowMyInquiry(result: ResultAPI) }

    fun interface AuthV4ShowChatbotInquiryListener { fun onAuthV4ShowChatbotInquiry(result: ResultAPI) }

    class ProfileInfo(val playerId: Long, val playerName: String, val playerImageUrl: String)

    fun interface AuthV4GetProfileListener { fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?) }

    fun interface AuthV4ShowDeviceManagementListener { fun onAuthV4ShowDeviceManagement(result: ResultAPI) }

    fun interface AuthV4ProviderFriendsListener {
        fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>?)
    }

    /**
     * setup and checkMaintenance post their answers through this handler, so their listeners run
     * on the main thread even though the requests run on a worker thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * True only after a setup whose Integration request succeeded; signInWith refuses every
     * sign-in until then, and a failed setup sets it back to false.
     */
    var isSetup = false
        private set
    /**
     * Replaced as a whole on the main thread at the end of setup; showSignIn makes one button per
     * entry.
     */
    private var providers = ArrayList<ProviderType>()
    /**
     * The signed-in player, or null. signedIn, connect and disconnect set it; forget and the start
     * of setup clear it. session() and the profile and inquiry pages read it.
     */
    private var playerInfo: PlayerInfo? = null

    /** The player and provider a conflict is about, until showConflict settles it. */
    private var conflict: Pair<JSONObject, JSONObject>? = null

    /**
     * Clears the in-memory player before any request, so a repeated setup starts signed out while
     * the saved session in Property stays. The requests run one after another on a new thread, and
     * only a failed Integration stops the chain. The later replies are read without a success
     * check: metadata adds providers when its data lists them, and maintenance sets the status
     * when its list is non-empty.
     */
    @JvmStatic
    fun setup(listener: AuthV4SetupListener) {
        LoggerImpl.i(TAG, "setup")
        playerInfo = null
        thread {
            GetInfo().send()
            val integration = (Integration().send() as Integration).response
            var result = ResultAPI()
            var status = "OK"
            val available = ArrayList<ProviderType>()
            if (!integration.isSuccess) {
                result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError, integration.resultMsg)
            } else {
                // An empty did from the server leaves the stored DID as it was.
                if (integration.did.isNotEmpty()) {
                    Property.INSTANCE.setValue(HiveKeys.DID, integration.did)
                }
                val metadata = (MetadataInitInteraction().send() as MetadataInitInteraction).response
                GetWhitelistDomain().send()
                val maintenance = (GetMaintenance().send() as GetMaintenance).response
                // Any non-empty maintenance list makes the status MAINTENANCE while result still
                // reports success, so the status string is the only sign of maintenance.
                if ((maintenance.maintenanceInfoJSONArray?.length() ?: 0) > 0) {
                    status = "MAINTENANCE"
                }
                metadata.dataJSONObject?.optJSONArray("providers")?.let {
                    for (i in 0 until it.length()) {
                        // Names that are not ProviderType constants are dropped; e.g. [GUEST, FOO,
                        // LINE] gives [GUEST, LINE].
                        runCatching { ProviderType.valueOf(it.getString(i)) }.getOrNull()?.let(available::add)
                    }
                }
            }
            // State is written on the main thread before the listener runs, so a sign-in started
            // from the callback already sees isSetup and providers. The sign-in button flag is
            // true when at least one provider is available. The listener gets a copy of the list,
            // so changes to it do not reach providers.
            main.post {
                isSetup = result.isSuccess
                providers = available
                listener.onAuthV4Setup(result, available.isNotEmpty(), status, ArrayList(available))
            }
        }
    }

    /**
     * Maps a type to its adapter object. GUEST and every unlisted type get null, which signInWith
     * treats as a guest sign-in for GUEST and as not supported for the others.
     */
    internal fun provider(type: ProviderType): AuthV4ProviderAdapter? = when (type) {
        ProviderType.HUAWEI -> AuthV4ProviderHuawei
        ProviderType.LINE -> AuthV4ProviderLine
        ProviderType.APPLE -> AuthV4ProviderApple
        ProviderType.SIGNIN_APPLE -> AuthV4ProviderSignInApple
        ProviderType.TWITTER -> AuthV4ProviderTwitter
        else -> null
    }

    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener) {
        // Passes 0 as the current player, telling the server there is no player on the device yet.
        signInWith(providerType, 0L) { result, player -> listener.onAuthV4SignIn(result, player) }
    }

    /** Signs in with the provider, then with the server; [currentPlayerId] is the device's player, 0 for none. */
    private fun signInWith(type: ProviderType, currentPlayerId: Long, answer: (ResultAPI, PlayerInfo?) -> Unit) {
        if (!isSetup) {
            answer(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "setup first"), null)
            return
        }
        val provider = provider(type)
        // GUEST is the only type allowed without an adapter: it skips the provider login and goes
        // straight to the server with an empty provider user id and token.
        if (type != ProviderType.GUEST && provider == null) {
            answer(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "$type is not supported"), null)
            return
        }
        // The body is built only when this lambda runs, which is after the provider login, so it
        // reads the adapter's myProviderInfo and userToken as they are at that point.
        val withServer = {
            val body = JSONObject().put("provider", type.name).put("player_id", currentPlayerId)
                .put("provider_user_id", provider?.myProviderInfo?.providerUserId ?: "")
                .put("provider_token", provider?.userToken ?: "")
            AuthV4Network.post(UrlManager.AuthV4.signIn, body) { result, data ->
                when {
                    // The conflict check comes before the success check, so a conflict wins even
                    // when result reports success. The server's conflict description and this
                    // request body are both kept, and showConflict later resends the body with the
                    // chosen player id.
                    data.has("conflict") -> {
                        conflict = data.getJSONObject("conflict") to body
                        answer(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ConflictPlayer, "player conflict"), null)
                    }
                    // signedIn stores the session before checkDevice runs; when the device check
                    // fails, checkDevice undoes it with forget.
                    result.isSuccess -> checkDevice(data, signedIn(type, data), answer)
                    else -> answer(result, null)
                }
            }
        }
        if (provider == null) {
            withServer()
        } else {
            // A failed or cancelled provider login answers with the provider's own result and
            // never reaches the server.
            provider.login { result -> if (result.isSuccess) withServer() else answer(result, null) }
        }
    }

    /**
     * An account that the server marks for device management may be used only on its registered devices:
     * with the device-management module registered, the device is checked before the sign-in succeeds.
     */
    private fun checkDevice(data: JSONObject, player: PlayerInfo, answer: (ResultAPI, PlayerInfo?) -> Unit) {
        val module = HiveModuleManager.get(HiveModuleName.HIVE_DEVICE_MANAGEMENT) as? HiveDeviceManagement
        // Without the server's device_management flag, or without the module registered, the
        // sign-in succeeds at once with a default ResultAPI.
        if (!data.optBoolean("device_management") || module == null) {
            answer(ResultAPI(), player)
            return
        }
        // The module's result is passed on as it is, so a success keeps the module's code instead
        // of a default one.
        module.checkDevice(HiveActivity.recentActivity, HiveLifecycle.getAccount(), false) { checked ->
            if (checked.isSuccess) {
                answer(checked, player)
            } else {
                forget()
                answer(checked, null)
            }
        }
    }

    /** Drops the signed-in player and its saved session. */
    private fun forget() {
        playerInfo = null
        // A pending conflict is left as it is; only signedIn clears it.
        Property.INSTANCE.removeValue(KEY_SESSION)
        Property.INSTANCE.removeValue(KEY_HIVE_SESSION)
        Property.INSTANCE.removeValue(SocialKeys.UID)
        HiveLifecycle.setAccount(null)
    }

    /** Keeps the signed-in player: for this process (HiveLifecycle) and for the next start (Property). */
    private fun signedIn(type: ProviderType, data: JSONObject): PlayerInfo {
        // Called only after a successful server reply.
        val player = PlayerInfo.of(data)
        playerInfo = player
        // Any pending conflict is dropped once a player is signed in, so a later showConflict
        // answers that there is no conflict.
        conflict = null
        // Copies the reply before adding provider, so the caller's data object is left unchanged;
        // Helper.signIn later reads provider, player_id and player_token from this saved copy.
        Property.INSTANCE.setValue(KEY_SESSION, JSONObject(data.toString()).put("provider", type.name).toString())
        Property.INSTANCE.setValue(KEY_HIVE_SESSION, player.playerToken)
        Property.INSTANCE.setValue(SocialKeys.UID, data.optString("uid"))
        // The account takes the player id as a string, the v4 marker, the server's uid, an empty
        // value, the token and the did.
        HiveLifecycle.setAccount(HiveLifecycle.HiveAccount(player.playerId.toString(), "v4", data.optString("uid"), "", player.playerToken, player.did))
        LoggerImpl.i(TAG, "signed in: $player")
        return player
    }

    fun showSignIn(listener: AuthV4SignInListener) {
        // Launches a bare activity whose lifecycle callbacks build the screen; chosen tells
        // onDestroy whether a button has already started a sign-in.
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), object : OnActivityLifecycle() {
            var chosen = false

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                // Uses the providers from the last setup; before setup, or with none available,
                // the screen is empty and closing it reports a cancel.
                providers.forEach { type ->
                    list.addView(Button(activity).apply {
                        text = type.name
                        tag = type
                        setOnClickListener {
                            // chosen is set before finish, so the onDestroy that finish brings
                            // reports no cancel and the listener hears only from signIn.
                            chosen = true
                            activity.finish()
                            signIn(type, listener)
                        }
                    })
                }
                activity.setContentView(list)
            }

            override fun onDestroy(activity: Activity) {
                if (!chosen) {
                    listener.onAuthV4SignIn(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, "sign-in closed"), null)
                }
            }
        })
    }

    fun getPlayerInfo(): PlayerInfo? = playerInfo

    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener) {
        val player = playerInfo
        // Only the signed-in player's own profile can be shown; another id, or no player, answers
        // INVALID_SESSION without opening a page.
        if (player == null || player.playerId != playerId) {
            listener.onAuthV4ShowProfile(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "not the signed-in player"))
            return
        }
        // The URL carries the player's id and token; the listener gets a default result when
        // WebPage.show calls back.
        WebPage.show(HiveActivity.recentActivity, "${UrlManager.AuthV4.profile}?player_id=$playerId&player_token=${player.playerToken}") {
            listener.onAuthV4ShowProfile(ResultAPI())
        }
    }

    /**
     * Set to "1" by showTerms and removed by resetAgreement.
     */
    private const val KEY_AGREEMENT = "agreement"

    /** The signed-in player's session, as the server's requests of a player carry it. */
    internal fun session() = JSONObject().put("player_id", playerInfo?.playerId ?: 0).put("player_token", playerInfo?.playerToken ?: "")

    /** The server's maintenance notices for the app, shown in a popup when [isShow] and there is one. */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener) {
        // The request runs on a new thread and the answer is posted to the main thread, so the
        // listener and any popup run there.
        thread {
            val response = (GetMaintenance().send() as GetMaintenance).response
            main.post {
                if (response.isSuccess) notices(response.maintenanceInfoJSONArray, isShow, listener)
                else listener.onAuthV4Maintenance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError, response.resultMsg), null)
            }
        }
    }

    /** The server's blacklist notices for the signed-in player, shown in a popup when [isShow] and there is one. */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener) {
        // Posts the current session, so with no signed-in player it sends player_id 0 and an empty
        // token.
        AuthV4Network.post(UrlManager.AuthV4.blacklist, session()) { result, data ->
            if (result.isSuccess) notices(data.optJSONArray("blacklist"), isShow, listener) else listener.onAuthV4Maintenance(result, null)
        }
    }

    private fun notices(list: JSONArray?, isShow: Boolean, listener: AuthV4MaintenanceListener) {
        // A null list gives an empty range, so the !! is reached only when the length is above
        // zero; e.g. null gives size 0 and no entries.
        val notices = ArrayList((0 until (list?.length() ?: 0)).map { AuthV4MaintenanceInfo(list!!.getJSONObject(it)) })
        // Without showing, or with nothing to show, the listener answers at once with the list,
        // which may be empty.
        if (!isShow || notices.isEmpty()) {
            listener.onAuthV4Maintenance(ResultAPI(), notices)
            return
        }
        // Only the first notice appears in the popup; the listener still gets all of them when the
        // dialog is dismissed.
        val notice = notices[0]
        val activity = HiveActivity.recentActivity
        // The button opens the notice url through startActivityCatching when there is one. The
        // listener runs from the dismiss listener, so it is called however the dialog closes.
        AlertDialog.Builder(activity).setTitle(notice.title).setMessage(notice.message)
            .setPositiveButton(notice.button) { _, _ ->
                if (notice.url.isNotEmpty()) activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(notice.url)))
            }
            .setOnDismissListener { listener.onAuthV4Maintenance(ResultAPI(), notices) }
            .show()
    }

    /** The terms page; once the player has seen it, the SDK's requests tell the server so. */
    fun showTerms(listener: AuthV4ShowTermsListener) = WebPage.show(HiveActivity.recentActivity, UrlManager.AuthV4.terms) {
        // Saved only when the page calls back.
        Property.INSTANCE.setValue(KEY_AGREEMENT, "1")
        listener.onAuthV4ShowTerms(ResultAPI())
    }

    /** Forgets that the player has seen the terms. */
    fun resetAgreement() = Property.INSTANCE.removeValue(KEY_AGREEMENT)

    /**
     * Works without a signed-in player by sending player_id 0; unlike showMyInquiry it sends no
     * token.
     */
    fun showInquiry(listener: AuthV4ShowInquiryListener) =
        WebPage.show(HiveActivity.recentActivity, "${UrlManager.AuthV4.inquiry}?player_id=${playerInfo?.playerId ?: 0}") { listener.onAuthV4ShowInquiry(ResultAPI()) }

    /** The signed-in player's own inquiries. */
    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener) {
        // Without a signed-in player it answers INVALID_SESSION and opens nothing; returning the
        // listener call ends the method.
        val player = playerInfo ?: return listener.onAuthV4ShowMyInquiry(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "sign in first"))
        WebPage.show(HiveActivity.recentActivity, "${UrlManager.AuthV4.myInquiry}?player_id=${player.playerId}&player_token=${player.playerToken}") {
            listener.onAuthV4ShowMyInquiry(ResultAPI())
        }
    }

    /**
     * additionalInfo is percent-encoded with Uri.encode, so spaces or & cannot break the query;
     * e.g. "a b&c" goes as a%20b%26c.
     */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener) =
        WebPage.show(HiveActivity.recentActivity, "${UrlManager.AuthV4.chatbot}?player_id=${playerInfo?.playerId ?: 0}&additional_info=${Uri.encode(additionalInfo)}") {
            listener.onAuthV4ShowChatbotInquiry(ResultAPI())
        }

    /** The players' public profiles: name and image. */
    fun getProfile(playerIdList: ArrayList<Long>, listener: AuthV4GetProfileListener) {
        // All ids go as one JSON array in a single request. The listener gets null on failure or
        // when the reply has no profiles array; otherwise it gets one ProfileInfo per entry in
        // server order, with 0 or empty strings for missing fields.
        AuthV4Network.post(UrlManager.AuthV4.profiles, JSONObject().put("player_ids", JSONArray(playerIdList))) { result, data ->
            val list = data.optJSONArray("profiles")
            listener.onAuthV4GetProfile(result, if (!result.isSuccess || list == null) null else ArrayList((0 until list.length()).map {
                val profile = list.getJSONObject(it)
                ProfileInfo(profile.optLong("player_id"), profile.optString("player_name"), profile.optString("image_url"))
            }))
        }
    }

    /** The device list of the signed-in account, where the device-management module is registered. */
    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        val module = HiveModuleManager.get(HiveModuleName.HIVE_DEVICE_MANAGEMENT) as? HiveDeviceManagement
        when {
            // The module is checked before the player, so without the module the answer is not
            // supported even for a signed-in player.
            module == null -> listener.onAuthV4ShowDeviceManagement(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "no device management"))
            playerInfo == null -> listener.onAuthV4ShowDeviceManagement(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "sign in first"))
            else -> module.show(HiveActivity.recentActivity, HiveLifecycle.getAccount(), false) { listener.onAuthV4ShowDeviceManagement(it) }
        }
    }

    /** The provider's friends who play; none of this app's providers lists friends, so each answers not supported. */
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener) {
        // Types without an adapter, GUEST included, answer here; for the others the adapter's
        // result is passed on but its friend data is dropped, so the list is always null.
        val provider = provider(providerType)
            ?: return listener.onGetProviderFriendsList(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "$providerType lists no friends"), providerType, null)
        provider.getFriends { result, _ -> listener.onGetProviderFriendsList(result, providerType, null) }
    }

    /** Whether the game runs with the age gate for players under 13. */
    fun getAgeGateU13(): Boolean = Configuration.getAgeGateU13()

    /**
     * Sign-in follow-ups that share AuthV4's state: restoring a saved session, settling conflicts,
     * linking and unlinking providers, Play Games screens and signing out.
     */
    object Helper {
        fun interface AuthV4HelperListener { fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) }

        /** Signs in again with the session saved at the last sign-in, without a screen. */
        @JvmStatic
        fun signIn(listener: AuthV4HelperListener) {
            // A player in memory wins over the saved session, so no request is made.
            playerInfo?.let {
                listener.onAuthV4Helper(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4AlreadyAuthorized, "already signed in"), it)
                return
            }
            val saved = Property.INSTANCE.getValue(KEY_SESSION)?.let { JSONObject(it) }
            // A saved session whose provider is missing or not a ProviderType counts as none; the
            // valueOf failure is caught.
            val type = saved?.optString("provider")?.let { runCatching { ProviderType.valueOf(it) }.getOrNull() }
            if (saved == null || type == null) {
                listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, "no saved session"), null)
                return
            }
            // Only the saved player id and token are sent, for the server to check whether they
            // are still valid.
            val body = JSONObject().put("player_id", saved.optLong("player_id")).put("player_token", saved.optString("player_token"))
            AuthV4Network.post(UrlManager.AuthV4.checkSession, body) { result, data ->
                when {
                    !result.isSuccess -> {
                        // A rejected session is removed, so the next call answers "no saved
                        // session" without a request; KEY_HIVE_SESSION and the UID stay stored.
                        Property.INSTANCE.removeValue(KEY_SESSION)
                        listener.onAuthV4Helper(ResultAPI(result.errorCode, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, result.message), null)
                    }
                    // A guest has no provider to log in again, so the server's reply is stored
                    // directly as the new session.
                    type == ProviderType.GUEST -> listener.onAuthV4Helper(result, signedIn(type, data))
                    // the provider signs in again too: its account may now be another player's
                    else -> signInWith(type, saved.optLong("player_id")) { signInResult, player ->
                        val code = if (signInResult.isSuccess || signInResult.code == ResultAPI.Code.AuthV4ConflictPlayer) signInResult.code
                        else ResultAPI.Code.AuthV4HelperImplifiedLoginFail
                        // Any failure other than a conflict is reported as an implicit sign-in
                        // failure that keeps errorCode and message. E.g. a failed device check
                        // becomes AuthV4HelperImplifiedLoginFail, while a conflict keeps
                        // AuthV4ConflictPlayer so the game can call showConflict.
                        listener.onAuthV4Helper(ResultAPI(signInResult.errorCode, code, signInResult.message), player)
                    }
                }
            }
        }

        /** The screen that settles a conflict: the player keeps one of the two players. */
        @JvmStatic
        fun showConflict(listener: AuthV4HelperListener) {
            // Only a conflict recorded by signInWith or connect can be settled; without one the
            // listener answers invalid param and no screen opens.
            val (players, request) = conflict ?: run {
                listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4HIVEInvalidParam, "no conflict"), null)
                return
            }
            HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), object : OnActivityLifecycle() {
                var chosen = false

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                    // Reads the "current" and "other" entries of the conflict and makes one button
                    // for each, labelled with its player_id.
                    listOf("current", "other").map { players.getJSONObject(it).optLong("player_id") }.forEach { id ->
                        list.addView(Button(activity).apply {
                            text = "Player $id"
                            tag = id
                            setOnClickListener {
                                // Same order as in showSignIn: setting chosen before finish keeps
                                // onDestroy from reporting a cancel.
                                chosen = true
                                activity.finish()
                                resolve(id)
                            }
                        })
                    }
                    activity.setContentView(list)
                }

                fun resolve(id: Long) {
                    // The provider name comes from the kept request body, which signInWith and
                    // connect both fill.
                    val type = ProviderType.valueOf(request.getString("provider"))
                    // a signed-in player replaced by the other one is a player change; at a first sign-in it is resolved
                    val code = if (playerInfo.let { it != null && it.playerId != id }) ResultAPI.Code.AuthV4PlayerChange else ResultAPI.Code.AuthV4PlayerResolved
                    // Sends a copy of the kept request with the chosen id, so the stored body is
                    // left unchanged; e.g. a LINE request for player 0 goes again with
                    // selected_player_id 42.
                    AuthV4Network.post(UrlManager.AuthV4.resolveConflict, JSONObject(request.toString()).put("selected_player_id", id)) { result, data ->
                        if (result.isSuccess) {
                            // A successful resolve runs the same device check as a sign-in, and
                            // signedIn clears the conflict; only a successful check is replaced by
                            // the player-change or resolved code.
                            checkDevice(data, signedIn(type, data)) { checked, player ->
                                listener.onAuthV4Helper(if (checked.isSuccess) ResultAPI(ResultAPI.SUCCESS, code, "player $id") else checked, player)
                            }
                        } else {
                            listener.onAuthV4Helper(result, null)
                        }
                    }
                }

                override fun onDestroy(activity: Activity) {
                    if (!chosen) {
                        // Closing without a choice leaves the conflict stored, so showConflict can
                        // be called again.
                        listener.onAuthV4Helper(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, "conflict not settled"), null)
                    }
                }
            })
        }

        /** Connects the provider's account to the signed-in player; an account of another player is a conflict. */
        @JvmStatic
        fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
            // Connecting needs an adapter, so GUEST and unlisted types are not supported.
            val provider = provider(providerType)
                ?: return listener.onAuthV4Helper(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "$providerType is not supported"), null)
            provider.login { login ->
                if (!login.isSuccess) return@login listener.onAuthV4Helper(login, null)
                // Built from the current session, so without a signed-in player it sends player_id
                // 0 and an empty token.
                val body = session().put("provider", providerType.name).put("provider_user_id", provider.myProviderInfo.providerUserId)
                AuthV4Network.post(UrlManager.AuthV4.connect, body) { result, data ->
                    when {
                        data.has("conflict") -> {
                            // The connect body is kept as the conflict request; settling it later
                            // sends this body to resolveConflict with the chosen player.
                            conflict = data.getJSONObject("conflict") to body
                            listener.onAuthV4Helper(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ConflictPlayer, "player conflict"), null)
                        }
                        // Replaces only the in-memory player; unlike signedIn it does not touch
                        // the saved session or HiveLifecycle.
                        result.isSuccess -> listener.onAuthV4Helper(result, PlayerInfo.of(data).also { playerInfo = it })
                        else -> listener.onAuthV4Helper(result, null)
                    }
                }
            }
        }

        /** Takes the provider's account off the signed-in player. */
        @JvmStatic
        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
            // On success the reply becomes the in-memory player, as in connect; on failure
            // playerInfo is left as it was.
            AuthV4Network.post(UrlManager.AuthV4.disconnect, session().put("provider", providerType.name)) { result, data ->
                listener.onAuthV4Helper(result, if (result.isSuccess) PlayerInfo.of(data).also { playerInfo = it } else null)
            }
        }

        /** Google Play Games' achievements, through the module. */
        @JvmStatic
        fun showAchievements(listener: AuthV4HelperListener) = playGames(listener) { module, answer -> module.showAchievements(answer) }

        @JvmStatic
        fun showLeaderboard(listener: AuthV4HelperListener) = playGames(listener) { module, answer -> module.showLeaderboards(answer) }

        // Both paths pass the current player along, which may be null.
        private fun playGames(listener: AuthV4HelperListener, show: (GooglePlayGames, (ResultAPI) -> Unit) -> Unit) {
            val module = HiveModuleManager.get(HiveModuleName.GOOGLE_PLAY_GAMES) as? GooglePlayGames
                ?: return listener.onAuthV4Helper(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "no Google Play Games"), playerInfo)
            show(module) { listener.onAuthV4Helper(it, playerInfo) }
        }

        @JvmStatic
        fun signOut(listener: AuthV4HelperListener) {
            // Reads the player and the saved session before the request; the callback uses these
            // copies.
            val player = playerInfo
            val saved = Property.INSTANCE.getValue(KEY_SESSION)?.let { JSONObject(it) }
            val body = JSONObject().put("player_id", player?.playerId ?: 0).put("player_token", player?.playerToken ?: "")
            AuthV4Network.post(UrlManager.AuthV4.signOut, body) { result, _ ->
                if (result.isSuccess) {
                    // Only a successful sign-out logs out the provider and clears the session. A
                    // saved GUEST or unknown provider has no adapter, so no logout runs. On
                    // failure the player stays signed in, yet the listener still gets a null
                    // player.
                    saved?.optString("provider")?.let { runCatching { provider(ProviderType.valueOf(it)) }.getOrNull() }
                        ?.logout { LoggerImpl.d(TAG, "provider logout: $it") }
                    forget()
                }
                listener.onAuthV4Helper(result, null)
            }
        }
    }
}
