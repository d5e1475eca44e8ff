/*
 * Two static helpers for the SDK's screens: keeping a view in sticky immersive mode, and telling
 * portrait from landscape.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.res.Configuration
import android.view.View

/** Helpers of the SDK's screens. */
object Util {
    /** Hides the system bars again whenever they show, as the SDK's full-screen pages keep them. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        val immersive = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        view?.systemUiVisibility = immersive
        // When the fullscreen bit clears because the bars reappear, the flags are set again; a
        // null view makes the whole call do nothing.
        view?.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) view.systemUiVisibility = immersive
        }
    }

    @JvmStatic
    fun isPortrait(activity: Activity): Boolean = activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
}
