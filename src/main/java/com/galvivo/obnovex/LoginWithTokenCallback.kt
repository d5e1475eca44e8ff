/*
 * Relays ObnoVex TPUser results to a HiveObnoVex listener: a user goes through
 * HiveObnoVex.toHtpUser, null stays null, and failure code and exception pass through unchanged.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.user.TPUser

class LoginWithTokenCallback(private val listener: HiveObnoVex.CallbackListener<HiveObnoVexUser>?): ObnoVex.CallbackListener<TPUser> {
    override fun onSuccess(tpUser: TPUser?) {
        listener?.onSuccess(if (tpUser == null) null else HiveObnoVex.toHtpUser(tpUser))
    }

    override fun onFailure(errorCode: Int, e: Exception?) {
        listener?.onFailure(errorCode, e)
    }
}
