/*
 * Fetches the allowed-domain list: init fills jsonBody, toCoreRequest targets the whitelist URL,
 * and toResponse parses GetWhitelistDomainResponse, which on success keeps data.white_list on
 * itself and also stores its JSON text in ConfigurationImpl.whiteListDomains.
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

class GetWhitelistDomain: Provision() {
    lateinit var response: GetWhitelistDomainResponse
        private set

    class GetWhitelistDomainResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * Null when the call failed, data is missing, or white_list is absent or not an array; in
         * those cases ConfigurationImpl keeps its previous whiteListDomains.
         */
        var whiteListJSONArray: JSONArray? = null

        init {
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.let {
                        // The array is serialized with toString, so a reply of ["a.com","b.com"]
                        // is stored as that same JSON text rather than as a list.
                        whiteListJSONArray = it.optJSONArray("white_list")?.also { array ->
                            ConfigurationImpl.whiteListDomains = array.toString()
                        }
                    }
                } catch (e: Exception) {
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
            put(KEY_device_country)
            put(KEY_os_version)
            put(KEY_os_api_level)
            put(KEY_timestamp)
            put(KEY_timezone_offset)
            put(KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.Provision.getWhitelistDomain
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // super.toResponse runs first, and response is only assigned after it returns; reading
        // response before toResponse has run throws UninitializedPropertyAccessException.
        super.toResponse(coreResponse)
        response = GetWhitelistDomainResponse(coreResponse)
    }
}
