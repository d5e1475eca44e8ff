/*
 * Converts the ObnoVex blocked-user list into HiveObnoVexUser entries for an optional HiveObnoVex
 * listener; failures pass through unchanged.
 */
package com.galvivo.obnovex

import io.obnovex.ObnoVex
import io.obnovex.entity.user.TPUser

internal class GetBlockedUserListListener(
    private val listener: HiveObnoVex.CallbackListener<List<HiveObnoVexUser?>>?
): ObnoVex.CallbackListener<List<TPUser?>> {
    override fun onSuccess(tpUsers: List<TPUser?>) {
        // Null entries remain null in place, so list size and order match the input.
        listener?.onSuccess(tpUsers.map { it?.let { HiveObnoVex.toHtpUser(it) } } )
    }

    override fun onFailure(i: Int, e: Exception) {
        listener?.onFailure(i,e)
    }
}
