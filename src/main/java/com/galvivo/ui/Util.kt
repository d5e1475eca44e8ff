package com.galvivo.ui

import android.app.Activity
import android.content.res.Configuration

/** Helpers of the SDK's screens. */
object Util {
    @JvmStatic
    fun isPortrait(activity: Activity): Boolean = activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
}
