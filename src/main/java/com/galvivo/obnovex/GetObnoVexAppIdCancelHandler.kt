/*
 * Passed as onCancellation when GetObnoVexAppIdListener resumes; it ignores the throwable.
 */
package com.galvivo.obnovex

internal object GetObnoVexAppIdCancelHandler : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {}
}
