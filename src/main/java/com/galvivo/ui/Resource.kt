/*
 * Looks up resource ids by name in the app's own package; getIdentifier returns 0 when no such
 * layout or id exists.
 */
package com.galvivo.ui

import android.content.Context

/** The SDK's resources by name. */
object Resource {
    @JvmStatic
    fun getLayoutId(context: Context, name: String) = context.resources.getIdentifier(name, "layout", context.packageName)

    @JvmStatic
    fun getViewId(context: Context, name: String) = context.resources.getIdentifier(name, "id", context.packageName)
}
