/*
 * Forwards the result of channel creation to an optional HiveObnoVex listener, converting the
 * created TPChannel with HiveObnoVex.toHtpChannel.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPChannel

internal class CreateChannelListener(
    private val listener: HiveObnoVex.CallbackListener<HiveObnoVexChannel>?
): ObnoVex.CallbackListener<TPChannel> {
    override fun onSuccess(tpChannel: TPChannel?) {
        listener?.onSuccess(tpChannel?.let { HiveObnoVex.toHtpChannel(it) })
    }

    override fun onFailure(i: Int, e: Exception) {
        // The error code and exception reach the listener unchanged.
        listener?.onFailure(i,e)
    }
}
