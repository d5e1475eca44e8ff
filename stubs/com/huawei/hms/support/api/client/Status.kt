/* Stand-in for HMS's Status: an answer of HMS that may need the player, through HMS's own screen (its resolution). */
package com.huawei.hms.support.api.client

import android.app.Activity
import android.content.Intent

class Status(private val resolution: Intent?, private val message: String = "") {
    fun hasResolution() = resolution != null

    fun startResolutionForResult(activity: Activity, requestCode: Int) = activity.startActivityForResult(resolution, requestCode)

    override fun toString() = "Status($message, resolution ${resolution?.action})"
}
