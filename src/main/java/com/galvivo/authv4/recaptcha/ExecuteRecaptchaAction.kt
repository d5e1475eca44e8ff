/*
 * Runs one reCAPTCHA execution for a sign-in action using a handle that is already initialized,
 * and reports the outcome through the listener as a (code, token) pair. The Task that is returned
 * is the client's execute task with success and failure listeners attached, so the result arrives
 * asynchronously rather than through the return value.
 */
package com.galvivo.authv4.recaptcha

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.recaptcha.RecaptchaAction
import com.google.android.gms.recaptcha.RecaptchaActionType
import com.google.android.gms.recaptcha.RecaptchaHandle
import com.google.android.gms.recaptcha.RecaptchaResultData
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope

internal class ExecuteRecaptchaAction(private val handle: RecaptchaHandle, private val listener: ((code: Int, token: String?) -> Unit)) {

    suspend fun invoke(scope: CoroutineScope): Task<RecaptchaResultData> {
        val action = RecaptchaAction(RecaptchaActionType("SIGNIN"))
        return com.google.android.gms.recaptcha.Recaptcha.getClient(HiveActivity.recentActivity)
            .execute(handle, action)
            .addOnSuccessListener {
                val token = it.tokenResult
                // Only a non-empty token counts as success and is reported as code 0 with the
                // token; an empty token is reported as -1 with null.
                if (token.isNotEmpty()) {
                    LoggerImpl.d("[Recaptcha] execute success.")
                    listener.invoke(0, token)
                } else {
                    LoggerImpl.w("[Recaptcha] execute token is empty.")
                    listener.invoke(-1, null)
                }
            }
            .addOnFailureListener {
                // An ApiException passes its status code through; any other exception becomes -2,
                // the same code Recaptcha.execute sends when no handle can be obtained.
                val code = (it as? ApiException)?.statusCode ?: -2
                LoggerImpl.w("[Recaptcha] execute failed: $code")
                listener.invoke(code, null)
            }
    }
}
