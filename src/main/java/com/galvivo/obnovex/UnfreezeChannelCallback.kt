/*
 * Turns an ObnoVex Void callback into a HiveObnoVex Unit listener and forwards failures unchanged;
 * a null listener ignores both.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex

class UnfreezeChannelCallback(private val listener: HiveObnoVex.CallbackListener<Unit>?) : ObnoVex.CallbackListener<Void?> {
    override fun onSuccess(aVoid: Void?) {
        listener?.onSuccess(Unit)
    }

    override fun onFailure(i: Int, e: Exception?) {
        listener?.onFailure(i, e)
    }
}
