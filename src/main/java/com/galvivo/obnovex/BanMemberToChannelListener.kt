/*
 * Bridges the ObnoVex ban callback to a HiveObnoVex listener, converting the channel on success
 * and passing failures straight through.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPChannel

internal class BanMemberToChannelListener(
    private val listener: HiveObnoVex.CallbackListener<HiveObnoVexChannel>?
): ObnoVex.CallbackListener<TPChannel> {
    override fun onSuccess(tpChannel: TPChannel?) {
        // Null stays null; toHtpChannel runs only on a non-null channel.
        listener?.onSuccess(tpChannel?.let { HiveObnoVex.toHtpChannel(it) })
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
