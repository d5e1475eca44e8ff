/*
 * Fixed module names; a lookup in HiveModuleManager must use the exact string, case included.
 */
package com.galvivo.module

object HiveModuleName {
    const val FACEBOOK = "Facebook"
    const val GOOGLE_PLAY_GAMES = "GooglePlayGames"
    const val GOOGLE_SIGN_IN = "GoogleSignIn"
    const val HIVE_DEVICE_MANAGEMENT = "HiveDeviceManagement"
    const val HIVE_REAL_NAME_VERIFICATION = "HiveRealNameVerification"
}
