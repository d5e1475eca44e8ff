/*
 * Adapts an ObnoVex channel callback to a HiveObnoVex listener; a null listener turns both
 * callbacks into no-ops.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPChannel

internal class AddMemberToChannelListener(
    private val listener: HiveObnoVex.CallbackListener<HiveObnoVexChannel>?
): ObnoVex.CallbackListener<TPChannel> {
    override fun onSuccess(tpChannel: TPChannel?) {
        // A null channel is forwarded as null without conversion.
        listener?.onSuccess(tpChannel?.let { HiveObnoVex.toHtpChannel(it) })
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
