/*
 * Performs the combined provision call, which sends the widest key set among these requests,
 * including device and agreement fields, to the integration URL. toResponse builds
 * IntegrationResponse, which on success reads the device id, the maintenance array and the mirror
 * object from data, and forwards the mirror to UrlManager.setMirrorUrl.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class Integration: Provision()  {
    lateinit var response: IntegrationResponse
        private set

    class IntegrationResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * Stays empty when the call fails or data has no did, since optString returns an empty
         * string for missing keys.
         */
        var did: String = ""
        var maintenanceInfoJSONArray: JSONArray? = null
        var mirrorDomainJSONObject: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.let {
                        did = it.optString("did")
                        maintenanceInfoJSONArray = it.optJSONArray("maintenance")
                        // The mirror is both kept on the response and applied to UrlManager;
                        // setMirrorUrl is skipped when mirror is absent or not an object.
                        mirrorDomainJSONObject = it.optJSONObject("mirror")?.also { mirror ->
                            UrlManager.setMirrorUrl(mirror)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including one from setMirrorUrl, marks the response failed
                    // with resultCode -1; fields set before the throw keep their values, for
                    // example did may already be filled.
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    init {
        jsonBody.apply {
            put(KEY_did)
            put(KEY_appid)
            put(KEY_device_country)
            put(KEY_hive_country)
            put(KEY_language)
            put(KEY_game_language)
            put(KEY_app_version)
            put(KEY_sdk_version)
            put(KEY_os)
            put(KEY_os_version)
            put(KEY_os_api_level)
            put(KEY_device_model)
            put(KEY_advertising_id)
            put(KEY_android_id)
            put(KEY_mdn)
            put(KEY_timezone_offset)
            put(KEY_agreement)
            put(KEY_download)
            put(KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.Provision.integration
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IntegrationResponse(coreResponse)
    }
}
