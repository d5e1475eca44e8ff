/*
 * Maps the hidden-channel list from ObnoVex to HiveObnoVexChannel values and hands it, or any
 * failure, to an optional HiveObnoVex listener.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPChannel

internal class GetHiddenChannelListListener(
    private val listener: HiveObnoVex.CallbackListener<List<HiveObnoVexChannel?>>?
): ObnoVex.CallbackListener<List<TPChannel?>> {
    override fun onSuccess(tpChannels: List<TPChannel?>?) {
        // For example, [a, null] becomes [toHtpChannel(a), null], and a null list stays null.
        listener?.onSuccess(tpChannels?.map { it?.let { HiveObnoVex.toHtpChannel(it) } } )
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
