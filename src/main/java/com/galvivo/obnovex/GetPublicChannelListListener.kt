/*
 * Converts the public channel list from ObnoVex into HiveObnoVexChannel values for an optional
 * HiveObnoVex listener, forwarding failures unchanged.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPChannel

internal class GetPublicChannelListListener(
    private val listener: HiveObnoVex.CallbackListener<List<HiveObnoVexChannel?>>?
): ObnoVex.CallbackListener<List<TPChannel?>> {
    override fun onSuccess(tpChannels: List<TPChannel?>?) {
        // Each non-null entry goes through toHtpChannel; nulls keep their places.
        listener?.onSuccess(tpChannels?.map { it?.let { HiveObnoVex.toHtpChannel(it) } } )
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
