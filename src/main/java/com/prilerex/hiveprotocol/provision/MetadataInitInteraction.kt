/*
 * Fetches app metadata and copies it into ConfigurationImpl. init fills jsonBody, toCoreRequest
 * targets the metadata URL and, alone among these calls, sets a JSON content type, and toResponse
 * builds MetadataInitInteractionResponse. On success that response stores the whole data object as
 * ConfigurationImpl.metaData and then writes several individual fields to ConfigurationImpl.
 */
package com.prilerex.hiveprotocol.provision

import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class MetadataInitInteraction: Provision() {
    lateinit var response: MetadataInitInteractionResponse
        private set

    class MetadataInitInteractionResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        var dataJSONObject: JSONObject? = null
        var maintenanceInfoJSONArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.let {
                        dataJSONObject = it
                        ConfigurationImpl.metaData = it

                        maintenanceInfoJSONArray = it.optJSONArray("maintenance")

                        // hive_country, google_legacy_support and game_id are written
                        // unconditionally: when absent, optString gives an empty string, so a
                        // reply without game_id sets ConfigurationImpl.gameId to empty.
                        it.optString("hive_country").let {
                            ConfigurationImpl.hiveCountry = it
                        }

                        // timezone and white_list only overwrite ConfigurationImpl when present
                        // with the right type; otherwise the earlier values remain.
                        it.optJSONObject("timezone")?.let {
                            ConfigurationImpl.timezone = it
                        }

                        it.optJSONArray("white_list")?.let {
                            ConfigurationImpl.whiteListDomains = it.toString()
                        }
                        // A missing or non-numeric min_google_play_services becomes 0.
                        it.optInt("min_google_play_services", 0).let {
                            ConfigurationImpl.minGooglePlayServices = it
                        }
                        it.optString("google_legacy_support").let {
                            ConfigurationImpl.googleLegacySupport = convertProvisionFlagResponse(it)
                        }
                        it.optString("game_id").let {
                            ConfigurationImpl.gameId = it
                        }
                    }
                } catch (e: Exception) {
                    // If a write throws, fields assigned earlier in the block stay updated while
                    // later ones are skipped, and the response reports resultCode -1.
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    init {
        jsonBody.apply {
            put(KEY_appid)
            put(KEY_app_version)
            put(KEY_os)
            put(KEY_sdk_version)
            put(KEY_country)
            put(KEY_device_country)
            put(KEY_os_version)
            put(KEY_timestamp)
            put(KEY_timezone_offset)
            put(KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.Provision.metadataInitInteraction
            contentType = Request.ContentType.JSON
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MetadataInitInteractionResponse(coreResponse)
    }
}
