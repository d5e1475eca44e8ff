package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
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
import com.galvivo.module.interfaces.HiveDeviceManagement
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
    private const val KEY_SESSION = "authv4_session"

    enum class ProviderType { GUEST, HIVE, FACEBOOK, GOOGLE, QQ, WEIBO, VK, WECHAT, APPLE, SIGNIN_APPLE, LINE, TWITTER, HUAWEI, AUTO, CUSTOM }

    class ProviderInfo(val providerType: ProviderType) {
        var providerUserId = ""
        var providerAppId = ""
        var providerName: String? = ""
        var profileImageUrl: String? = null

        fun toJSON(): JSONObject = JSONObject().put("providerType", providerType.name)
            .put("providerUserId", providerUserId).put("providerAppId", providerAppId)
            .put("providerName", providerName ?: "")
    }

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

    private val main = Handler(Looper.getMainLooper())
    var isSetup = false
        private set
    private var providers = ArrayList<ProviderType>()
    private var playerInfo: PlayerInfo? = null

    /** The player and provider a conflict is about, until showConflict settles it. */
    private var conflict: Pair<JSONObject, JSONObject>? = null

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
                if (integration.did.isNotEmpty()) {
                    Property.INSTANCE.setValue(HiveKeys.DID, integration.did)
                }
                val metadata = (MetadataInitInteraction().send() as MetadataInitInteraction).response
                GetWhitelistDomain().send()
                val maintenance = (GetMaintenance().send() as GetMaintenance).response
                if ((maintenance.maintenanceInfoJSONArray?.length() ?: 0) > 0) {
                    status = "MAINTENANCE"
                }
                metadata.dataJSONObject?.optJSONArray("providers")?.let {
                    for (i in 0 until it.length()) {
                        runCatching { ProviderType.valueOf(it.getString(i)) }.getOrNull()?.let(available::add)
                    }
                }
            }
            main.post {
                isSetup = result.isSuccess
                providers = available
                listener.onAuthV4Setup(result, available.isNotEmpty(), status, ArrayList(available))
            }
        }
    }

    internal fun provider(type: ProviderType): AuthV4ProviderAdapter? = when (type) {
        ProviderType.HUAWEI -> AuthV4ProviderHuawei
        ProviderType.LINE -> AuthV4ProviderLine
        ProviderType.APPLE -> AuthV4ProviderApple
        ProviderType.SIGNIN_APPLE -> AuthV4ProviderSignInApple
        ProviderType.TWITTER -> AuthV4ProviderTwitter
        else -> null
    }

    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener) {
        signInWith(providerType, 0L) { result, player -> listener.onAuthV4SignIn(result, player) }
    }

    /** Signs in with the provider, then with the server; [currentPlayerId] is the device's player, 0 for none. */
    private fun signInWith(type: ProviderType, currentPlayerId: Long, answer: (ResultAPI, PlayerInfo?) -> Unit) {
        if (!isSetup) {
            answer(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "setup first"), null)
            return
        }
        val provider = provider(type)
        if (type != ProviderType.GUEST && provider == null) {
            answer(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "$type is not supported"), null)
            return
        }
        val withServer = {
            val body = JSONObject().put("provider", type.name).put("player_id", currentPlayerId)
                .put("provider_user_id", provider?.myProviderInfo?.providerUserId ?: "")
                .put("provider_token", provider?.userToken ?: "")
            AuthV4Network.post(UrlManager.AuthV4.signIn, body) { result, data ->
                when {
                    data.has("conflict") -> {
                        conflict = data.getJSONObject("conflict") to body
                        answer(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ConflictPlayer, "player conflict"), null)
                    }
                    result.isSuccess -> checkDevice(data, signedIn(type, data), answer)
                    else -> answer(result, null)
                }
            }
        }
        if (provider == null) {
            withServer()
        } else {
            provider.login { result -> if (result.isSuccess) withServer() else answer(result, null) }
        }
    }

    /**
     * An account that the server marks for device management may be used only on its registered devices:
     * with the device-management module registered, the device is checked before the sign-in succeeds.
     */
    private fun checkDevice(data: JSONObject, player: PlayerInfo, answer: (ResultAPI, PlayerInfo?) -> Unit) {
        val module = HiveModuleManager.get(HiveModuleName.HIVE_DEVICE_MANAGEMENT) as? HiveDeviceManagement
        if (!data.optBoolean("device_management") || module == null) {
            answer(ResultAPI(), player)
            return
        }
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
        Property.INSTANCE.removeValue(KEY_SESSION)
        HiveLifecycle.setAccount(null)
    }

    /** Keeps the signed-in player: for this process (HiveLifecycle) and for the next start (Property). */
    private fun signedIn(type: ProviderType, data: JSONObject): PlayerInfo {
        val player = PlayerInfo.of(data)
        playerInfo = player
        conflict = null
        Property.INSTANCE.setValue(KEY_SESSION, JSONObject(data.toString()).put("provider", type.name).toString())
        HiveLifecycle.setAccount(HiveLifecycle.HiveAccount(player.playerId.toString(), "v4", data.optString("uid"), "", player.playerToken, player.did))
        LoggerImpl.i(TAG, "signed in: $player")
        return player
    }

    fun showSignIn(listener: AuthV4SignInListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), object : OnActivityLifecycle() {
            var chosen = false

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                providers.forEach { type ->
                    list.addView(Button(activity).apply {
                        text = type.name
                        tag = type
                        setOnClickListener {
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
        if (player == null || player.playerId != playerId) {
            listener.onAuthV4ShowProfile(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "not the signed-in player"))
            return
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val page = WebView(activity)
                activity.setContentView(page)
                page.loadUrl("${UrlManager.AuthV4.profile}?player_id=$playerId&player_token=${player.playerToken}")
            }

            override fun onDestroy(activity: Activity) = listener.onAuthV4ShowProfile(ResultAPI())
        })
    }

    object Helper {
        fun interface AuthV4HelperListener { fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) }

        /** Signs in again with the session saved at the last sign-in, without a screen. */
        @JvmStatic
        fun signIn(listener: AuthV4HelperListener) {
            playerInfo?.let {
                listener.onAuthV4Helper(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4AlreadyAuthorized, "already signed in"), it)
                return
            }
            val saved = Property.INSTANCE.getValue(KEY_SESSION)?.let { JSONObject(it) }
            val type = saved?.optString("provider")?.let { runCatching { ProviderType.valueOf(it) }.getOrNull() }
            if (saved == null || type == null) {
                listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, "no saved session"), null)
                return
            }
            val body = JSONObject().put("player_id", saved.optLong("player_id")).put("player_token", saved.optString("player_token"))
            AuthV4Network.post(UrlManager.AuthV4.checkSession, body) { result, data ->
                when {
                    !result.isSuccess -> {
                        Property.INSTANCE.removeValue(KEY_SESSION)
                        listener.onAuthV4Helper(ResultAPI(result.errorCode, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, result.message), null)
                    }
                    type == ProviderType.GUEST -> listener.onAuthV4Helper(result, signedIn(type, data))
                    // the provider signs in again too: its account may now be another player's
                    else -> signInWith(type, saved.optLong("player_id")) { signInResult, player ->
                        val code = if (signInResult.isSuccess || signInResult.code == ResultAPI.Code.AuthV4ConflictPlayer) signInResult.code
                        else ResultAPI.Code.AuthV4HelperImplifiedLoginFail
                        listener.onAuthV4Helper(ResultAPI(signInResult.errorCode, code, signInResult.message), player)
                    }
                }
            }
        }

        /** The screen that settles a conflict: the player keeps one of the two players. */
        @JvmStatic
        fun showConflict(listener: AuthV4HelperListener) {
            val (players, request) = conflict ?: run {
                listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4HIVEInvalidParam, "no conflict"), null)
                return
            }
            HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), object : OnActivityLifecycle() {
                var chosen = false

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                    listOf("current", "other").map { players.getJSONObject(it).optLong("player_id") }.forEach { id ->
                        list.addView(Button(activity).apply {
                            text = "Player $id"
                            tag = id
                            setOnClickListener {
                                chosen = true
                                activity.finish()
                                resolve(id)
                            }
                        })
                    }
                    activity.setContentView(list)
                }

                fun resolve(id: Long) {
                    val type = ProviderType.valueOf(request.getString("provider"))
                    AuthV4Network.post(UrlManager.AuthV4.resolveConflict, JSONObject(request.toString()).put("selected_player_id", id)) { result, data ->
                        if (result.isSuccess) {
                            listener.onAuthV4Helper(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4PlayerResolved, "player $id"), signedIn(type, data))
                        } else {
                            listener.onAuthV4Helper(result, null)
                        }
                    }
                }

                override fun onDestroy(activity: Activity) {
                    if (!chosen) {
                        listener.onAuthV4Helper(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthUserCanceled, "conflict not settled"), null)
                    }
                }
            })
        }

        @JvmStatic
        fun signOut(listener: AuthV4HelperListener) {
            val player = playerInfo
            val saved = Property.INSTANCE.getValue(KEY_SESSION)?.let { JSONObject(it) }
            val body = JSONObject().put("player_id", player?.playerId ?: 0).put("player_token", player?.playerToken ?: "")
            AuthV4Network.post(UrlManager.AuthV4.signOut, body) { result, _ ->
                if (result.isSuccess) {
                    saved?.optString("provider")?.let { runCatching { provider(ProviderType.valueOf(it)) }.getOrNull() }
                        ?.logout { LoggerImpl.d(TAG, "provider logout: $it") }
                    forget()
                }
                listener.onAuthV4Helper(result, null)
            }
        }
    }
}
