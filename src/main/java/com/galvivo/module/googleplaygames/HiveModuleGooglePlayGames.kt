/*
 * Serves the GooglePlayGames interface through Play Games clients that are fetched for
 * HiveActivity.recentActivity at each call. signIn and isAuthenticated each chain two tasks, the
 * check and then a server code or player id, and store the check's outcome in authenticated for
 * lastAuthenticated. The achievement and leaderboard calls share answer, which maps a finished
 * task to a ResultAPI, and show, which also opens Play's screen.
 */
package com.galvivo.module.googleplaygames

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.interfaces.GooglePlayGames
import com.google.android.gms.games.PlayGames
import com.google.android.gms.tasks.Task

/** The Google Play Games module, over Play Games services' clients for the game's activity. */
class HiveModuleGooglePlayGames : GooglePlayGames {
    /**
     * Starts false and changes only when signIn or isAuthenticated completes.
     */
    private var authenticated = false
    private val activity get() = HiveActivity.recentActivity

    /**
     * An empty meta-data value is reported as null.
     */
    override fun getPlayGamesServerClientId(): String? = ConfigurationImpl.metaDataString("GOOGLE_PLAY_GAMES@serverClientId").ifEmpty { null }

    override fun getPlayGamesRedirectUri(): String? = ConfigurationImpl.metaDataString("GOOGLE_PLAY_GAMES@redirectUri").ifEmpty { null }

    override fun isGpgPcEnvironment() = activity.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")

    /** Signs in to Play Games; the key is a one-time code for the game's server. */
    override fun signIn(listener: (message: String, key: String?) -> Unit) {
        val client = PlayGames.getGamesSignInClient(activity)
        client.signIn().addOnCompleteListener { signIn ->
            authenticated = signIn.isSuccessful && signIn.result.isAuthenticated
            // A failed sign-in answers with a fixed message and no key, and asks for no server
            // code.
            if (!authenticated) return@addOnCompleteListener listener("sign-in failed", null)
            // The false argument does not force a new refresh token; a failed request passes the
            // exception's text as the message.
            client.requestServerSideAccess(getPlayGamesServerClientId() ?: "", false).addOnCompleteListener { code ->
                listener(if (code.isSuccessful) "success" else "${code.exception}", if (code.isSuccessful) code.result else null)
            }
        }
    }

    override fun lastAuthenticated() = authenticated

    /** Code "0" with the Play Games player id when the device's player is signed in, else "1". */
    override fun isAuthenticated(listener: (code: String, key: String?) -> Unit) {
        PlayGames.getGamesSignInClient(activity).isAuthenticated().addOnCompleteListener { auth ->
            authenticated = auth.isSuccessful && auth.result.isAuthenticated
            // "0" needs both the check and the player id fetch to succeed; any other outcome gives
            // "1".
            if (!authenticated) return@addOnCompleteListener listener("1", null)
            PlayGames.getPlayersClient(activity).getCurrentPlayerId().addOnCompleteListener { id ->
                listener(if (id.isSuccessful) "0" else "1", if (id.isSuccessful) id.result else null)
            }
        }
    }

    /**
     * Success gives a default ResultAPI; a failure gives CommonUnknown with the exception's
     * message, which is the text "null" when there is none.
     */
    private fun <T> answer(task: Task<T>, listener: ((ResultAPI) -> Unit)?) = task.addOnCompleteListener {
        listener?.invoke(if (it.isSuccessful) ResultAPI() else ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.CommonUnknown, "${it.exception?.message}"))
    }

    /** Play Games' screen of the task's intent. */
    private fun show(screen: Task<android.content.Intent>, listener: ((ResultAPI) -> Unit)?) = screen.addOnCompleteListener {
        // The screen opens only on success, and the listener is answered either way, at once
        // rather than when the screen closes.
        if (it.isSuccessful) activity.startActivityForResult(it.result, SCREEN)
        answer(it, listener)
    }

    override fun showAchievements(listener: ((ResultAPI) -> Unit)?) {
        show(PlayGames.getAchievementsClient(activity).getAchievementsIntent(), listener)
    }

    override fun showLeaderboards(listener: ((ResultAPI) -> Unit)?) {
        show(PlayGames.getLeaderboardsClient(activity).getAllLeaderboardsIntent(), listener)
    }

    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: ((ResultAPI) -> Unit)?) {
        // The Immediate calls give tasks that end when Play's server has answered, so the listener
        // sees the real outcome.
        answer(PlayGames.getAchievementsClient(activity).incrementImmediate(incrementalAchievementId, value), listener)
    }

    override fun achievementsReveal(achievementId: String, listener: ((ResultAPI) -> Unit)?) {
        answer(PlayGames.getAchievementsClient(activity).revealImmediate(achievementId), listener)
    }

    override fun achievementsUnlock(achievementId: String, listener: ((ResultAPI) -> Unit)?) {
        answer(PlayGames.getAchievementsClient(activity).unlockImmediate(achievementId), listener)
    }

    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: ((ResultAPI) -> Unit)?) {
        answer(PlayGames.getLeaderboardsClient(activity).submitScoreImmediate(leaderboardId, score), listener)
    }

    private companion object {
        /**
         * The request code used for Play's screens; this class handles no result for it.
         */
        const val SCREEN = 0x4750
    }
}
