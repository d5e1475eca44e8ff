/*
 * Bridges a Configuration metadata callback into a suspended coroutine by resuming its
 * continuation with the returned string.
 */
package com.galvivo.obnovex

import com.galvivo.Configuration
import com.galvivo.ResultAPI

import kotlinx.coroutines.CancellableContinuation

internal class GetObnoVexAppIdListener(
    private val cont: CancellableContinuation<String>
): Configuration.GetMetaDataListener {
    override fun onGetMetaData(result: ResultAPI, data: String) {
        // Skips resuming a continuation that was already cancelled or resumed.
        if (cont.isActive){
            cont.resume(data, onCancellation = GetObnoVexAppIdCancelHandler)
        }
    }
}
