/*
 * Relays an ObnoVex Void callback to a HiveObnoVex listener, reporting success as Unit and
 * forwarding failures unchanged.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex

class LeaveChannelCallback(private val listener: HiveObnoVex.CallbackListener<Unit>?): ObnoVex.CallbackListener<Void> {
    override fun onSuccess(void: Void?) {
        listener?.onSuccess(Unit)
    }

    override fun onFailure(errorCode: Int, e: Exception?) {
        listener?.onFailure(errorCode, e)
    }
}
