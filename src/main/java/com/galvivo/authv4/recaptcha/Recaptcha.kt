/*
 * Keeps one process-wide reCAPTCHA client handle and provides the steps to create, use and release
 * it. execute gets the handle lazily through getHandle, which calls init when nothing is cached.
 * init first reads an enable flag and a site key from the "recaptcha_info_list" metadata, then
 * initializes the client on the main dispatcher. A lifecycle listener calls close on activity
 * destroy, which clears the cache so that the next execute initializes again.
 */
package com.galvivo.authv4.recaptcha

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.recaptcha.RecaptchaHandle
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Recaptcha {

    /**
     * Set only by a successful init and reused by getHandle; close releases the client handle and
     * clears this field, so the next call inits again.
     */
    internal var handle: RecaptchaHandle? = null

    /**
     * This runs once, when the object is first accessed; the registered listener calls close on
     * each onDestroy it receives.
     */
    init {
        HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {
            override fun onDestroy(activity: Activity) {
                close()
            }
        })
    }

    /**
     * Returns the cached handle without reading any metadata; when nothing is cached it runs init,
     * and the result can still be null.
     */
    internal suspend fun getHandle(): RecaptchaHandle? = handle ?: run { init() }

    suspend fun init(): RecaptchaHandle? {
        // Each of these two calls makes its own request through recaptchaInfoList, so init waits
        // for two metadata callbacks before it decides anything.
        val enable = isRecaptchaEnable()
        val siteKey = getRecaptchaSiteKey()

        // Resumes with null when reCAPTCHA is disabled, has no site key, or the client init fails.
        return suspendCancellableCoroutine { continuation ->
            if (!enable || siteKey.isBlank()) {
                if (continuation.isActive) continuation.resume(null) { }
                return@suspendCancellableCoroutine
            }

            // The suspended caller waits only on the continuation, which one of the two task
            // listeners resumes.
            CoroutineScope(Dispatchers.Main).launch {
                val client = com.google.android.gms.recaptcha.Recaptcha.getClient(HiveActivity.recentActivity)
                client.init(siteKey)
                    .addOnSuccessListener {
                        LoggerImpl.d("[Recaptcha] init success.")
                        // The handle is cached before the continuation resumes, so any getHandle
                        // call made after this point reuses it.
                        handle = it
                        if (continuation.isActive) continuation.resume(it) { }
                    }
                    .addOnFailureListener {
                        val code = (it as? ApiException)?.statusCode ?: -2
                        LoggerImpl.w("[Recaptcha] init failed: $code")
                        if (continuation.isActive) continuation.resume(null) { }
                    }
            }
        }
    }

    fun execute(listener: (code: Int, token: String?) -> Unit) {
        // The handle lookup runs on IO, while both the listener paths and the execute call run on
        // Main.
        CoroutineScope(Dispatchers.IO).launch {
            // When no handle can be obtained, the listener gets -2.
            getHandle()?.let { handle ->
                withContext(Dispatchers.Main) {
                    ExecuteRecaptchaAction(handle, listener).invoke(this)
                }
            } ?: withContext(Dispatchers.Main) { listener.invoke(-2, null) }
        }
    }

    fun close() {
        // When no handle is cached, nothing is sent to the client. Otherwise the close result is
        // only logged, and the field is cleared right away without waiting for it.
        handle?.run {
            val client = com.google.android.gms.recaptcha.Recaptcha.getClient(HiveActivity.recentActivity)
            client.close(this)
                .addOnSuccessListener { }
                .addOnFailureListener {
                    if (it is ApiException) LoggerImpl.d("[Recaptcha] close failed: ${it.statusCode}")
                    else LoggerImpl.w("[Recaptcha] close failed.")
                }
        }
        handle = null
    }

    private suspend fun isRecaptchaEnable(): Boolean {
        // Only "1", "TRUE" or "true" turns reCAPTCHA on; a missing entry, or a value such as
        // "True" or "yes", gives false.
        val enable = recaptchaInfoList()
                    ?.optString("is_recaptcha")
                    ?.run { this == "1" || this == "TRUE" || this == "true" }
                    ?: false
        Logger.d("[Recaptcha] isRecaptchaEnable: $enable")
        return enable
    }

    private suspend fun getRecaptchaSiteKey(): String {
        // A missing entry or a missing site_key both produce a blank string, which makes init
        // resume with null.
        val siteKey = recaptchaInfoList()
            ?.optString("site_key")
            ?: ""
        Logger.d("[Recaptcha] recaptchaSiteKey: $siteKey")
        return siteKey
    }

    private suspend fun recaptchaInfoList(): JSONObject? = suspendCancellableCoroutine { continuation ->
        val callback: (JSONObject?) -> Unit = {
            if (continuation.isActive) {
                // Resumes only while the caller is still waiting, so a callback that comes after
                // cancellation or after a first resume is ignored.
                continuation.resume(it)
            }
        }
        Configuration.getMetaData("recaptcha_info_list", false, object: Configuration.GetMetaDataListener {
            override fun onGetMetaData(resultAPI: ResultAPI, rawJson: String) {
                Logger.d("[Recaptcha] recaptchaInfoList: $rawJson")
                // Picks the first JSON object whose recaptcha_type is "v3_app" and skips elements
                // that are not objects; malformed JSON or no match delivers null.
                val recaptchaInfo = runCatching {
                    val jsonArray = JSONArray(rawJson)
                    (0 until jsonArray.length()).asSequence()
                        .mapNotNull { jsonArray.optJSONObject(it) }
                        .find { it.optString("recaptcha_type") == "v3_app" }
                }.getOrNull()
                callback.invoke(recaptchaInfo)
            }
        })
    }
}
