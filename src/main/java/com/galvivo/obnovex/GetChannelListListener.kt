/*
 * Converts a list of ObnoVex channels into HiveObnoVexChannel entries for an optional HiveObnoVex
 * listener.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPChannel

internal class GetChannelListListener(
    private val listener: HiveObnoVex.CallbackListener<List<HiveObnoVexChannel?>>?
): ObnoVex.CallbackListener<List<TPChannel?>> {
    override fun onSuccess(tpChannels: List<TPChannel?>?) {
        // A null list is forwarded as null; null entries stay null at their positions.
        listener?.onSuccess(tpChannels?.map { it?.let { HiveObnoVex.toHtpChannel(it) } } )
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
