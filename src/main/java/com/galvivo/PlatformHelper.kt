/*
 * Asks for Android runtime permissions through the recent activity and routes Android's answer
 * back to the caller's listener via HiveActivity.onRequestPermissionsResult. Only one request is
 * kept in pending at a time, under one request code, so an answer always goes to the request made
 * last.
 */
package com.galvivo

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/** Android's runtime permissions, asked for the game. */
object PlatformHelper {
    /**
     * Marks the requests made here. onRequestPermissionsResult ignores results that carry any
     * other code.
     */
    private const val REQUEST_CODE = 0x4850

    fun interface RequestUserPermissionsListener {
        fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>)
    }

    private var pending: Pair<List<String>, RequestUserPermissionsListener>? = null

    /** Asks Android for the permissions not granted yet; the listener gets the granted and the denied ones. */
    fun requestUserPermissions(permissions: List<String>, listener: RequestUserPermissionsListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listener.onRequestUserPermissions(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.PlatformHelperOSVersionNotSupported,
                "runtime permissions need Android 6"), emptyList(), emptyList())
            return
        }
        val activity = HiveActivity.recentActivity
        // Only permissions not yet granted are requested. If none are missing, the listener
        // succeeds at once with the whole list granted, and no dialog appears.
        val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            listener.onRequestUserPermissions(ResultAPI(), permissions, emptyList())
            return
        }
        // The full list is stored, not just the missing permissions, so that permissions granted
        // earlier count as granted in the answer.
        pending = permissions to listener
        activity.requestPermissions(missing.toTypedArray(), REQUEST_CODE)
    }

    /** Android's answer, which the game's activity hands on through HiveActivity. */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val (asked, listener) = pending?.takeIf { requestCode == REQUEST_CODE } ?: return
        pending = null
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        // Granted is everything asked for minus what Android denied. Asking for A and B, with A
        // already held and B refused, gives granted [A] and denied [B]. A permission with no grant
        // entry counts as denied.
        listener.onRequestUserPermissions(ResultAPI(), asked - denied.toSet(), denied)
    }
}
