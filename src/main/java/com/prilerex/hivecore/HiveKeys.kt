/*
 * Names every field the SDK's server requests use and works out the value the SDK itself knows for
 * each. The wire name drops the "KEY_" prefix, and currentValue reads the value from the stored
 * context, ConfigurationImpl, Property or the platform. The put extensions write keys into a
 * JSONObject, and putCI fills in the common fields without replacing any the caller already set.
 */
package com.prilerex.hivecore

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

/**
 * The keys of the SDK's requests. [put] with a key alone sends the key's current value.
 */
@Suppress("EnumEntryName")
enum class HiveKeys {
    KEY_account_uuid, KEY_additionalinfo, KEY_advertising_id, KEY_agreement, KEY_android_id, KEY_api,
    KEY_app_version, KEY_appid, KEY_appversion, KEY_billitemid, KEY_channelId, KEY_country, KEY_cpOrderId,
    KEY_cpOrderNumber, KEY_currency, KEY_device_country, KEY_device_model, KEY_did, KEY_download,
    KEY_game_language, KEY_hive_certification_key, KEY_hive_country, KEY_is_reorder, KEY_language,
    KEY_market_fail_msg, KEY_market_id, KEY_market_pid, KEY_market_purchase_status, KEY_mdn, KEY_oppoUid, KEY_orderId,
    KEY_os, KEY_os_api_level, KEY_os_version, KEY_pid, KEY_price, KEY_productCode, KEY_productId,
    KEY_productPrice, KEY_purchase_data, KEY_purchase_vid, KEY_receipt, KEY_request_type, KEY_sdk_version,
    KEY_server_id, KEY_serviceid, KEY_signature, KEY_timestamp, KEY_timezone_offset, KEY_tradeno,
    KEY_transNo, KEY_uid, KEY_uid_sessionkey, KEY_vid, KEY_vid_sessionkey, KEY_vid_type, KEY_world,
    KEY_xiaomiUid;

    /** The name sent on the wire: the key without its "KEY_" prefix. */
    val key: String get() = name.removePrefix("KEY_")

    /** The value the SDK holds for this key now, or null where only the caller knows it. */
    fun currentValue(): Any? {
        // Null until HiveCoreInitializer.create runs; keys that need it then answer an empty
        // string or 0 instead of failing.
        val context: Context? = HiveCoreInitializer.initContext
        return when (this) {
            KEY_appid -> ConfigurationImpl.appId
            // A missing package or a null versionName also gives an empty string.
            KEY_app_version, KEY_appversion -> context?.let {
                runCatching { it.packageManager.getPackageInfo(it.packageName, 0).versionName }.getOrNull()
            } ?: ""
            KEY_sdk_version -> SDK_VERSION
            KEY_os -> "A"
            KEY_os_version -> Build.VERSION.RELEASE
            KEY_os_api_level -> Build.VERSION.SDK_INT
            KEY_device_model -> Build.MODEL
            KEY_android_id -> context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""
            KEY_country, KEY_device_country -> Locale.getDefault().country
            KEY_language -> ConfigurationImpl.hiveLanguage.ifEmpty { Locale.getDefault().language }
            KEY_game_language -> ConfigurationImpl.gameLanguage
            KEY_hive_country -> ConfigurationImpl.hiveCountry
            KEY_server_id, KEY_world -> ConfigurationImpl.serverId
            KEY_hive_certification_key -> ConfigurationImpl.hiveCertificationKey
            KEY_did -> if (context == null) "" else Property.INSTANCE.getValue(DID, "")
            // The zone's offset in seconds at this instant, so daylight saving counts; an offset
            // of 9 hours is 32400000 ms, sent as 32400.
            KEY_timezone_offset -> TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000
            // Seconds since the epoch, not milliseconds.
            KEY_timestamp -> System.currentTimeMillis() / 1000
            KEY_advertising_id, KEY_mdn -> ""
            // Sent as the number 1 only when the stored flag is the string "1"; anything else, or
            // no context yet, gives 0.
            KEY_agreement -> if (context != null && Property.INSTANCE.getValue("agreement") == "1") 1 else 0
            KEY_download -> 0
            else -> null
        }
    }

    companion object {
        const val SDK_VERSION = "22.0.4"
        /** The device id the SDK's server gave this installation, kept in Property. */
        const val DID = "auth.did"
    }
}

/**
 * A null value is written as JSONObject.NULL because org.json removes a key put with plain null;
 * this way the key stays in the body as a JSON null.
 */
fun JSONObject.put(key: HiveKeys): JSONObject = put(key.key, key.currentValue() ?: JSONObject.NULL)

fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject = put(key.key, value ?: JSONObject.NULL)

@JvmName("putKey")
fun put(json: JSONObject, key: HiveKeys, value: Any?): JSONObject = json.put(key, value)

/** Adds the common information every request of the SDK carries. */
fun putCI(json: JSONObject): JSONObject = json.apply {
    // Keys the caller already set, even to JSON null, are left alone; e.g. a body holding only
    // "did" gains the six other keys with their current values.
    listOf(HiveKeys.KEY_appid, HiveKeys.KEY_did, HiveKeys.KEY_os, HiveKeys.KEY_sdk_version,
        HiveKeys.KEY_app_version, HiveKeys.KEY_language, HiveKeys.KEY_server_id).forEach { if (!has(it.key)) put(it) }
}
