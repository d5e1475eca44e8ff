/*
 * Gives the game Google Play Games calls by looking up the Play Games module through
 * HiveModuleManager on every call. When the module is absent, each call answers its listener with
 * a not-supported result. Otherwise, achievements and leaderboards pass the listener's method
 * straight to the module. Getting the player id needs a signed-in check followed by a sign-in that
 * yields an auth code.
 */
package com.galvivo

import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.module.interfaces.GooglePlayGames

/** Google Play Games for the game: the player's id, achievements and leaderboards, through the module. */
object ProviderGoogle {
    fun interface GooglePlayerIdListener { fun onPlayerIdResult(result: ResultAPI, googlePlayerId: String?, authCode: String?) }

    fun interface GoogleAchievementsListener { fun onAchievementsResult(result: ResultAPI) }

    fun interface GoogleLeaderboardsListener { fun onLeaderboardsResult(result: ResultAPI) }

    private val notSupported = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "no Google Play Games")

    /**
     * Null when the module is not registered or is not a GooglePlayGames; every call treats that
     * as not supported.
     */
    private fun module() = HiveModuleManager.get(HiveModuleName.GOOGLE_PLAY_GAMES) as? GooglePlayGames

    /** The Play Games player id, and a one-time code for the game's server. */
    @JvmStatic
    fun getGooglePlayerId(listener: GooglePlayerIdListener) {
        val module = module() ?: return listener.onPlayerIdResult(notSupported, null, null)
        // Only code "0" counts as signed in. Any other code ends the call with an invalid-session
        // result and no id.
        module.isAuthenticated { code, playerId ->
            if (code != "0") return@isAuthenticated listener.onPlayerIdResult(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthInvalidUser, "not signed in to Play Games"), null, null)
            // Success depends only on getting an auth code. The player id from the check is passed
            // even when sign-in fails, with the module's message as the error text.
            module.signIn { message, authCode ->
                listener.onPlayerIdResult(if (authCode != null) ResultAPI() else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.CommonUnknown, message), playerId, authCode)
            }
        }
    }

    @JvmStatic
    fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener) =
        module()?.achievementsReveal(achievementId, listener::onAchievementsResult) ?: listener.onAchievementsResult(notSupported)

    @JvmStatic
    fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener) =
        module()?.achievementsUnlock(achievementId, listener::onAchievementsResult) ?: listener.onAchievementsResult(notSupported)

    @JvmStatic
    fun achievementsIncrement(achievementId: String, value: Int, listener: GoogleAchievementsListener) =
        module()?.achievementsIncrement(achievementId, value, listener::onAchievementsResult) ?: listener.onAchievementsResult(notSupported)

    @JvmStatic
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: GoogleLeaderboardsListener) =
        module()?.leaderboardsSubmitScore(leaderboardId, score, listener::onLeaderboardsResult) ?: listener.onLeaderboardsResult(notSupported)
}
