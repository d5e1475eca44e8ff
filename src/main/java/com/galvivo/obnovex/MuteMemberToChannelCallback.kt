/*
 * Relays ObnoVex TPChannel results to a HiveObnoVex listener: a channel goes through
 * HiveObnoVex.toHtpChannel, null stays null, and failure code and exception pass through
 * unchanged.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPChannel

class MuteMemberToChannelCallback(private val listener: HiveObnoVex.CallbackListener<HiveObnoVexChannel>?): ObnoVex.CallbackListener<TPChannel> {
    override fun onSuccess(tpChannel: TPChannel?) {
        listener?.onSuccess(if (tpChannel == null) null else HiveObnoVex.toHtpChannel(tpChannel))
    }

    override fun onFailure(errorCode: Int, e: Exception?) {
        listener?.onFailure(errorCode, e)
    }
}
