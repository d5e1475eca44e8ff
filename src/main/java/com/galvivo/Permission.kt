/*
 * Data holders for the permission view. Each unit pairs an Android permission name with its shown
 * title, text and category, and the view data groups units under a heading.
 */
package com.galvivo

/** What the SDK's permission view tells the player about the app's permissions. */
object Permission {
    enum class PermissionCategory { NOTIFICATIONS, COMMON }

    class PermissionViewUnitData(val nativePermissionName: String, val title: String, val contents: String, val permissionCategory: PermissionCategory)

    /** The view's heading ([contents]), the runtime permissions and the common ones. */
    class PermissionViewData(val contents: String, val permissions: ArrayList<PermissionViewUnitData>, val commons: ArrayList<PermissionViewUnitData>)
}
