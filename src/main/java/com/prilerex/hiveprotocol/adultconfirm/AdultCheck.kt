/*
 * Implements the adult-check Api for Protocol: its URL comes from UrlManager.Auth, and toResponse
 * parses the answer through ProvisionResponse into the two fields the caller reads.
 */
package com.prilerex.hiveprotocol.adultconfirm

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.provision.ProvisionResponse

/**
 * The server's adult check of an account: {"code", "result": "Y" when the account must confirm its
 * age on the page at "auth_url", "N" when it need not, "result_msg"}.
 */
class AdultCheck : Protocol.Api {
    /**
     * Reading it before toResponse runs throws, since it is lateinit.
     */
    lateinit var response: AdultCheckResponse
        private set

    class AdultCheckResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        /**
         * A missing or empty "result" becomes null, so callers see one case for both.
         */
        val adultConfirmResult: String? = contentJSONObject.optString("result").ifEmpty { null }
        val adultConfirmResultMsg: String = contentJSONObject.optString("result_msg")
    }

    override val url get() = UrlManager.Auth.adultCheck

    override fun toResponse(coreResponse: Response) {
        response = AdultCheckResponse(coreResponse)
    }
}
