/*
 * Converts ObnoVex messages to HiveObnoVexMessage values with HiveObnoVex.toHtpMessage before
 * handing them to an optional HiveObnoVex listener.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.channel.TPMessage

internal class GetMessageListListener(
    private val listener: HiveObnoVex.CallbackListener<List<HiveObnoVexMessage?>>?
): ObnoVex.CallbackListener<List<TPMessage?>> {
    override fun onSuccess(tpMessages: List<TPMessage?>?) {
        // A null list and null entries are both kept as null.
        listener?.onSuccess(tpMessages?.map { it?.let { HiveObnoVex.toHtpMessage(it) } } )
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
