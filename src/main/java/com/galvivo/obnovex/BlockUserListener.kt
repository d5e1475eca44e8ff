/*
 * Turns the ObnoVex Void result of a block request into Unit for an optional HiveObnoVex listener.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex

internal class BlockUserListener(
    private val listener: HiveObnoVex.CallbackListener<Unit>?
): ObnoVex.CallbackListener<Void> {
    override fun onSuccess(t: Void?) {
        listener?.onSuccess(Unit)
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
