/*
 * Runs under AndroidX App Startup and registers a new HiveModuleGooglePlayGames, so that
 * HiveModuleManager can return it by name.
 */
package com.galvivo.module.googleplaygames

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.module.HiveModuleManager
import com.prilerex.hivecore.HiveCoreInitializer

/** Registers the Google Play Games module with HiveModuleManager when App Startup runs it. */
class GooglePlayGamesInitializer : Initializer<GooglePlayGamesInitializer> {
    override fun create(context: Context): GooglePlayGamesInitializer {
        HiveModuleManager.discover(HiveModuleGooglePlayGames())
        return this
    }

    /**
     * Listing HiveCoreInitializer makes App Startup run it first.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
