/*
 * Reads the device's current network transport from the stored application context, and starts
 * activities without letting a missing handler throw; both are helpers shared by the SDK's code.
 */
package com.prilerex.hivecore

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Facts of the platform the SDK runs on.
 */
object Platform {
    /**
     * The active network's transport: "wifi", "cellular", "ethernet", "none", or "unknown" before the
     * SDK's context is set.
     */
    @JvmStatic
    fun readNetworkType(): String {
        val context = HiveCoreInitializer.initContext ?: return "unknown"
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "unknown"
        // A null active network, a null answer or a throwing call all give "none".
        val capabilities = runCatching { manager.getNetworkCapabilities(manager.activeNetwork) }.getOrNull() ?: return "none"
        // Wifi is checked first, so a network reporting both wifi and cellular transports is
        // "wifi"; any other transport falls to "unknown".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
    }
}

/** Starts the activity; false where no app on the device takes the intent. */
fun Context.startActivityCatching(intent: Intent): Boolean = try {
    startActivity(intent)
    true
} catch (e: ActivityNotFoundException) {
    Logger.coreLog("no activity for $intent", Logger.LogType.Warning)
    false
}
