/*
 * Stand-in for Google Play Games services (play-services-games v2, which Maven Central does not
 * serve): the clients the SDK's Google Play Games module calls, over the device's Play Games state.
 * The host sets the player signed in to Play Games on the device ([PlayGames.devicePlayerId]) and
 * lists the game's achievements ([PlayGames.addAchievement]); achievements and leaderboard scores
 * are kept as Play Games keeps them, and its screens are started by intent.
 */
package com.google.android.gms.games

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import java.util.UUID

class AuthenticationResult internal constructor(val isAuthenticated: Boolean)

/** An achievement: hidden, revealed or unlocked, and its steps where it is incremental. */
class Achievement internal constructor(val totalSteps: Int) {
    /**
     * State is kept as text here, where Play Games' Achievement gives an int state.
     */
    var state = "HIDDEN"
        internal set
    var currentSteps = 0
        internal set
}

class GamesSignInClient internal constructor() {
    fun isAuthenticated(): Task<AuthenticationResult> = Task.done(AuthenticationResult(PlayGames.devicePlayerId != null))

    fun signIn(): Task<AuthenticationResult> = isAuthenticated()

    /** A one-time code the game's server exchanges for the player's tokens. */
    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean): Task<String> =
        if (PlayGames.devicePlayerId == null) Task.failed(IllegalStateException("not signed in")) else Task.done("4/" + UUID.randomUUID())
}

class PlayersClient internal constructor() {
    fun getCurrentPlayerId(): Task<String> = PlayGames.devicePlayerId?.let { Task.done(it) } ?: Task.failed(IllegalStateException("not signed in"))
}

class AchievementsClient internal constructor() {
    private fun <T> change(id: String, change: (Achievement) -> T): Task<T> = synchronized(PlayGames) {
        val achievement = PlayGames.achievements[id]
        when {
            PlayGames.devicePlayerId == null -> Task.failed(IllegalStateException("not signed in"))
            achievement == null -> Task.failed(IllegalArgumentException("no achievement $id"))
            else -> Task.done(change(achievement))
        }
    }

    fun revealImmediate(id: String): Task<Unit> = change(id) { if (it.state == "HIDDEN") it.state = "REVEALED" }

    fun unlockImmediate(id: String): Task<Unit> = change(id) { it.state = "UNLOCKED" }

    /** True when the steps unlocked the achievement. */
    fun incrementImmediate(id: String, numSteps: Int): Task<Boolean> = change(id) {
        // With totalSteps 0 any increment unlocks, since min(0, steps) is 0 and equals the total,
        // where Play Games rejects increments to an achievement that is not incremental.
        it.currentSteps = minOf(it.totalSteps, it.currentSteps + numSteps)
        if (it.currentSteps == it.totalSteps) it.state = "UNLOCKED"
        it.state == "UNLOCKED"
    }

    fun getAchievementsIntent(): Task<Intent> = Task.done(Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"))
}

class LeaderboardsClient internal constructor() {
    /**
     * Answers with the best score kept, not Play Games' ScoreSubmissionData. For example,
     * submitting 50 after 80 keeps and returns 80.
     */
    fun submitScoreImmediate(leaderboardId: String, score: Long): Task<Long> = synchronized(PlayGames) {
        if (PlayGames.devicePlayerId == null) return Task.failed(IllegalStateException("not signed in"))
        val best = maxOf(score, PlayGames.scores[leaderboardId] ?: Long.MIN_VALUE)
        PlayGames.scores[leaderboardId] = best
        Task.done(best)
    }

    fun getAllLeaderboardsIntent(): Task<Intent> = Task.done(Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"))
}

object PlayGames {
    /** The Play Games player signed in on the device, set by the host; null for none. */
    @JvmStatic var devicePlayerId: String? = null
    internal val achievements = HashMap<String, Achievement>()
    internal val scores = HashMap<String, Long>()

    @JvmStatic fun getGamesSignInClient(activity: Activity) = GamesSignInClient()
    @JvmStatic fun getPlayersClient(activity: Activity) = PlayersClient()
    @JvmStatic fun getAchievementsClient(activity: Activity) = AchievementsClient()
    @JvmStatic fun getLeaderboardsClient(activity: Activity) = LeaderboardsClient()

    /** The host lists an achievement of the game; [totalSteps] above 0 makes it incremental. */
    @JvmStatic fun addAchievement(id: String, totalSteps: Int) = synchronized(this) { achievements[id] = Achievement(totalSteps) }

    @JvmStatic fun achievement(id: String): Achievement? = synchronized(this) { achievements[id] }

    @JvmStatic fun bestScore(leaderboardId: String): Long? = synchronized(this) { scores[leaderboardId] }
}
