/*
 * Adapts an ObnoVex unmute callback to a HiveObnoVex listener, converting the channel with
 * toHtpChannel and passing error codes through unchanged.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPChannel

class UnMuteMemberToChannelCallback(private val listener: HiveObnoVex.CallbackListener<HiveObnoVexChannel>?) : ObnoVex.CallbackListener<TPChannel> {
    override fun onSuccess(tpChannel: TPChannel?) {
        // A null channel reaches the listener as null.
        listener?.onSuccess(tpChannel?.let { HiveObnoVex.toHtpChannel(it) })
    }

    override fun onFailure(i: Int, e: Exception?) {
        listener?.onFailure(i, e)
    }
}
