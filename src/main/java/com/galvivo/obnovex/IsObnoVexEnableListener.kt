/*
 * Resumes the waiting coroutine with true only for the exact metadata strings "true", "TRUE" or
 * "1", and false for anything else.
 */
package com.galvivo.obnovex

import com.galvivo.Configuration
import com.galvivo.ResultAPI
import kotlinx.coroutines.CancellableContinuation

class IsObnoVexEnableListener(private val cont: CancellableContinuation<Boolean>): Configuration.GetMetaDataListener {
    override fun onGetMetaData(result: ResultAPI, data: String) {
        val value = when (data) {
            "true", "TRUE", "1" -> true
            else -> false
        }
        // Skipped once the continuation is cancelled or already resumed.
        if (cont.isActive) cont.resume(value) {}
    }
}
