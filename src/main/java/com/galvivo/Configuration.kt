/*
 * Holds the game's SDK settings behind static setters. Zone, app id, server id, language and
 * certification key go to ConfigurationImpl, with nulls turned into empty strings and the zone
 * enum stored as a lowercase name; the other settings stay in private fields here.
 * getPermissionViewData reads the permissions in the app's manifest and turns them into localized
 * titles and texts, split into runtime and common groups.
 */
package com.galvivo

import android.content.pm.PackageManager
import android.content.res.Configuration as AndroidConfiguration
import com.galvivo.app.R
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.HiveCoreInitializer
import java.util.Locale

/**
 * The game's settings of the SDK. Zone, app id, server id, game language and certification key are
 * ConfigurationImpl's values, which the SDK's requests read; the others are kept here.
 */
object Configuration {
    enum class ZoneType { SANDBOX, REAL }

    enum class HiveTheme { HiveLight, HiveDark }

    /** The SDK's languages, by their locale tags. */
    enum class HiveLanguage(val tag: String) { HIVE_LANG_EN("en"), HIVE_LANG_KO("ko"), HIVE_LANG_ZHS("zh-CN"), HIVE_LANG_ZHT("zh-TW"), HIVE_LANG_JA("ja") }

    private var hiveTheme = HiveTheme.HiveLight
    private var hiveOrientation = "UNDEFINED"
    private var ageGateU13 = false
    private var hiveCommunityUrl = ""
    private var useHercules = false
    private var hivePermissionViewOn = false
    private var company = ""
    private var useLog = false

    /**
     * Lowercased with Locale.US so the result does not depend on the device locale; e.g. REAL is
     * stored as real.
     */
    @JvmStatic fun setZone(zone: ZoneType) { ConfigurationImpl.zone = zone.name.lowercase(Locale.US) }
    /**
     * Reverses setZone by uppercasing, e.g. sandbox becomes SANDBOX; a stored value that names no
     * ZoneType makes valueOf throw.
     */
    @JvmStatic fun getZone(): ZoneType = ZoneType.valueOf(ConfigurationImpl.zone.uppercase(Locale.US))
    @JvmStatic fun setHiveCertificationKey(key: String?) { ConfigurationImpl.hiveCertificationKey = key ?: "" }
    @JvmStatic fun setAppId(appId: String?) { ConfigurationImpl.appId = appId ?: "" }
    @JvmStatic fun getAppId(): String = ConfigurationImpl.appId
    @JvmStatic fun setServerId(serverId: String) { ConfigurationImpl.serverId = serverId }
    @JvmStatic fun getServerId(): String = ConfigurationImpl.serverId
    @JvmStatic fun setGameLanguage(language: String) { ConfigurationImpl.gameLanguage = language }
    @JvmStatic fun setHiveTheme(theme: HiveTheme) { hiveTheme = theme }
    @JvmStatic fun setHiveOrientation(orientation: String) { hiveOrientation = orientation }
    @JvmStatic fun setAgeGateU13(on: Boolean) { ageGateU13 = on }
    @JvmStatic fun getAgeGateU13() = ageGateU13
    @JvmStatic fun setHiveCommunityUrl(url: String) { hiveCommunityUrl = url }
    @JvmStatic fun getHiveCommunityUrl() = hiveCommunityUrl
    @JvmStatic fun setUseHercules(on: Boolean) { useHercules = on }
    @JvmStatic fun setHivePermissionViewOn(on: Boolean) { hivePermissionViewOn = on }
    @JvmStatic fun setCompany(name: String) { company = name }
    @JvmStatic fun setUseLog(on: Boolean) { useLog = on }

    /** The server the game runs on now, after the player moved to it. */
    @JvmStatic fun updateServerId(serverId: String) = setServerId(serverId)

    /** The game's language after the player changed it; the SDK's next pages and requests use it. */
    @JvmStatic fun updateGameLanguage(language: String) = setGameLanguage(language)

    /** Android's runtime permissions that the SDK explains, by their category. */
    private val runtimePermissions = mapOf("android.permission.POST_NOTIFICATIONS" to Permission.PermissionCategory.NOTIFICATIONS)

    /**
     * What the permission view tells the player, in [language]: each permission the app's manifest
     * asks for, the runtime ones apart from the common (install-time) ones.
     */
    @JvmStatic
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData {
        // Uses the context kept by HiveCoreInitializer, so the view data can be built without an
        // activity.
        val context = HiveCoreInitializer.initContext
        // A copy of the current configuration with only the locale changed gives a context whose
        // getString returns texts in the requested language, e.g. the ja resources for
        // HIVE_LANG_JA, without changing the app's own locale.
        val localized = context.createConfigurationContext(AndroidConfiguration(context.resources.configuration).apply {
            setLocale(Locale.forLanguageTag(language.tag))
        })
        // GET_PERMISSIONS fills requestedPermissions; an app that declares none gets null there,
        // which is treated as an empty array.
        val requested = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: emptyArray()
        val units = requested.map { name ->
            val category = runtimePermissions[name] ?: Permission.PermissionCategory.COMMON
            val (title, contents) = when (category) {
                Permission.PermissionCategory.NOTIFICATIONS -> R.string.hive_permission_notifications_title to R.string.hive_permission_notifications_contents
                Permission.PermissionCategory.COMMON -> R.string.hive_permission_common_title to R.string.hive_permission_common_contents
            }
            Permission.PermissionViewUnitData(name, localized.getString(title), localized.getString(contents), category)
        }
        // Runtime units go in the first list and common ones in the second, each in manifest
        // order; all common units share the same title and text.
        return Permission.PermissionViewData(localized.getString(R.string.hive_permission_contents_title),
            ArrayList(units.filter { it.permissionCategory != Permission.PermissionCategory.COMMON }),
            ArrayList(units.filter { it.permissionCategory == Permission.PermissionCategory.COMMON }))
    }
}
