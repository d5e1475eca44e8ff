package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPChannel

/**
 * Takes a ObnoVex listener, not a HiveObnoVex one; a null channel reaches it as null.
 */
class UpdateChannelCallback(private val listener: ObnoVex.CallbackListener<HiveObnoVexChannel>?) : ObnoVex.CallbackListener<TPChannel> {
    override fun onSuccess(tpChannel: TPChannel?) {
        listener?.onSuccess(tpChannel?.let { HiveObnoVex.toHtpChannel(it) })
    }

    override fun onFailure(errorCode: Int, e: Exception?) {
        listener?.onFailure(errorCode, e)
    }
}
