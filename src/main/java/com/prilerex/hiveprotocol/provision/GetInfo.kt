/*
 * Builds the provision get-info call: init fills jsonBody with the listed keys, toCoreRequest
 * points coreRequest at the get-info URL and hands off to the base class, and toResponse wraps the
 * reply in GetInfoResponse, whose only effect is passing any data.mirror object to
 * UrlManager.setMirrorUrl.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.HiveKeys.*
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager

class GetInfo: Provision() {
    lateinit var response: GetInfoResponse
        private set

    class GetInfoResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        init {
            // No isSuccess check guards this; when data or mirror is absent or not an object,
            // optJSONObject yields null and nothing changes.
            contentJSONObject.optJSONObject("data")?.optJSONObject("mirror")?.let {
                UrlManager.setMirrorUrl(it)
            }
        }
    }

    init {
        jsonBody.apply {
            put(KEY_appid)
            put(KEY_app_version)
            put(KEY_advertising_id)
            put(KEY_android_id)
            put(KEY_country)
            put(KEY_language)
            put(KEY_game_language)
            put(KEY_did)
            put(KEY_mdn)
            put(KEY_timezone_offset)
            put(KEY_timestamp)
            put(KEY_agreement)
            put(KEY_hive_certification_key)
        }
    }

    override fun toCoreRequest(): Request {
        coreRequest.apply {
            url = UrlManager.Provision.getInfo
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetInfoResponse(coreResponse)
    }
}
