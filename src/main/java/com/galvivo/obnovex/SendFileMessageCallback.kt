/*
 * Relays ObnoVex TPMessage results to a HiveObnoVex listener: a message goes through
 * HiveObnoVex.toHtpMessage, null stays null, and failure code and exception pass through
 * unchanged.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPMessage

class SendFileMessageCallback(private val listener: HiveObnoVex.CallbackListener<HiveObnoVexMessage>?): ObnoVex.CallbackListener<TPMessage> {
    override fun onSuccess(tpMessage: TPMessage?) {
        listener?.onSuccess(if (tpMessage == null) null else HiveObnoVex.toHtpMessage(tpMessage))
    }

    override fun onFailure(errorCode: Int, e: Exception?) {
        listener?.onFailure(errorCode, e)
    }
}
