/*
 * Relays the outcome of freezing a channel to an optional HiveObnoVex listener, with success
 * reported as Unit.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex

internal class FreezeChannelListener(
    private val listener: HiveObnoVex.CallbackListener<Unit>?
): ObnoVex.CallbackListener<Void> {
    override fun onSuccess(t: Void?) {
        listener?.onSuccess(Unit)
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
