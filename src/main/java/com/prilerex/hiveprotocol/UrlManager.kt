/*
 * Builds every endpoint URL of the SDK's server from one root that is re-read on each access, so a
 * change of root reaches URLs built afterwards but never strings already handed out. Each nested
 * object groups one API area's paths under the root, and the getters are computed properties, not
 * stored values. Tests point the SDK at a local server by setting SERVER_ROOT_SETTING before the
 * SDK boots.
 */
package com.prilerex.hiveprotocol

import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject

/**
 * The URLs of the SDK's server. The root comes from one setting, the system property
 * "hive.server.root", else from the zone; a mirror domain that the server hands over replaces it.
 */
object UrlManager {
    const val SERVER_ROOT_SETTING = "hive.server.root"

    /**
     * Set only by setMirrorUrl; while non-null it outranks both the system property and the zone.
     */
    private var mirror: String? = null

    @JvmStatic
    val server: String
        get() = mirror ?: System.getProperty(SERVER_ROOT_SETTING)
            ?: if (ConfigurationImpl.zone.equals("real", true)) "https://api.gamesdk.example" else "https://sandbox-api.gamesdk.example"

    /** Takes {"domain": "https://..."} as the mirror; an object without a domain drops it. */
    @JvmStatic
    fun setMirrorUrl(json: JSONObject) {
        // optString gives "" for a missing or null domain, which becomes null and clears the
        // mirror. Every trailing slash is trimmed, so each path joins with exactly one "/".
        mirror = json.optString("domain").trimEnd('/').ifEmpty { null }
    }

    object Provision {
        /**
         * Only this group re-exposes the root; the other groups read UrlManager.server directly.
         */
        val server get() = UrlManager.server
        val getInfo get() = "$server/provision/getinfo"
        val integration get() = "$server/provision/integration"
        val getMaintenance get() = "$server/provision/maintenance"
        val getWhitelistDomain get() = "$server/provision/whitelist"
        val metadataInitInteraction get() = "$server/provision/metadata"
    }

    object AuthV4 {
        val signIn get() = "$server/auth/signin"
        val checkSession get() = "$server/auth/checksession"
        val resolveConflict get() = "$server/auth/resolve"
        val signOut get() = "$server/auth/signout"
        /**
         * The profile page is loaded at this URL with player_id and player_token as query
         * parameters, as AuthV4Test checks.
         */
        val profile get() = "$server/auth/profile"
        val idpToken get() = "$server/auth/idptoken"
        val blacklist get() = "$server/auth/blacklist"
        val terms get() = "$server/auth/terms"
        val inquiry get() = "$server/auth/inquiry"
        val myInquiry get() = "$server/auth/myinquiry"
        val chatbot get() = "$server/auth/chatbot"
        val profiles get() = "$server/auth/profiles"
        val connect get() = "$server/auth/connect"
        val disconnect get() = "$server/auth/disconnect"
    }

    object IAPV2 {
        val market get() = "$server/iap/v2/market"
        val shop get() = "$server/iap/v2/shop"
        val purchaseCheck get() = "$server/iap/v2/purchase/check"
        val purchase get() = "$server/iap/v2/purchase"
        val lebiItems get() = "$server/iap/v2/lebi/items"
        val lebiBalance get() = "$server/iap/v2/lebi/balance"
        val lebiPurchase get() = "$server/iap/v2/lebi/purchase"
        val lebiCharge get() = "$server/iap/v2/lebi/charge"
    }

    object Analytics {
        val log get() = "$server/analytics/log"
    }

    object DeviceManagement {
        val check get() = "$server/device/check"
        val list get() = "$server/device/list"
        val smsSend get() = "$server/device/sms"
        val smsVerify get() = "$server/device/sms/verify"
        val add get() = "$server/device/add"
        val remove get() = "$server/device/remove"
    }

    object WithHive {
        val customerAsk get() = "$server/customer/ask"
    }

    object Auth {
        /**
         * Besides the check request, the adult-confirmation page is posted to this URL with
         * "/page" appended, as AdultConfirmTest expects.
         */
        val adultCheck get() = "$server/auth/adult"
    }

    object IAPV4 {
        val market get() = "$server/iap/v4/market"
    }

    object Social {
        val community get() = "$server/social/community"
    }

    object Push {
        val getRemote get() = "$server/push/remote/get"
        val setRemote get() = "$server/push/remote/set"
    }

    object Promotion {
        val view get() = "$server/promotion/view"
        val news get() = "$server/promotion/news"
        val offerwall get() = "$server/promotion/offerwall"
        val custom get() = "$server/promotion/custom"
        val data get() = "$server/promotion/data"
        val banners get() = "$server/promotion/banners"
        val viewInfo get() = "$server/promotion/viewinfo"
        val invitation get() = "$server/promotion/invitation"
        val invitationSender get() = "$server/promotion/invitation/sender"
    }
}
