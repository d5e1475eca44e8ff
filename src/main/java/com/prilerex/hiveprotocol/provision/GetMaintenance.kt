/*
 * Requests maintenance details for the app: init puts the needed keys into jsonBody, toCoreRequest
 * sets the maintenance URL before delegating, and toResponse builds GetMaintenanceResponse from
 * the reply, exposing the data object and its maintenance array.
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

class GetMaintenance: Provision() {
    lateinit var response: GetMaintenanceResponse
        private set

    class GetMaintenanceResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * Both stay null when the call failed or the reply lacks data or a maintenance array.
         */
        var maintenanceInfoJSONArray: JSONArray? = null
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    maintenanceInfoJSONArray = data?.optJSONArray("maintenance")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // On any exception while reading, the response is marked failed with code -1
                    // and the exception text in resultMsg, so callers see a failure result instead
                    // of an exception.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    init {
        jsonBody.apply {
            put(KEY_appid)
            put(KEY_language)
            put(KEY_game_language)
            put(KEY_did)
            put(KEY_timezone_offset)
            put(KEY_timestamp)
            put(KEY_hive_country)
            put(KEY_server_id)
            put(KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.Provision.getMaintenance
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetMaintenanceResponse(coreResponse)
    }
}
