/*
 * Relays the total unread count from ObnoVex to an optional HiveObnoVex listener without changing
 * it, including null.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex

internal class GetTotalUnreadCountListener(
    private val listener: HiveObnoVex.CallbackListener<Int>?
): ObnoVex.CallbackListener<Int> {
    override fun onSuccess(t: Int?) {
        listener?.onSuccess(t)
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
