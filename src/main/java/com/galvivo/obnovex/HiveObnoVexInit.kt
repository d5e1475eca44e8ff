/*
 * Runs chat SDK setup behind two guards: a disabled feature or a blank app id sets isInit false
 * with a message; otherwise initObnoVexAppId runs on the main dispatcher and its message is kept.
 * The result is logged, then reported to the listener on the main thread.
 */
package com.galvivo.obnovex

import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports HiveObnoVex.isInit rather than the init callback's flag.
 */
internal suspend fun initObnoVex(listener: (Boolean, String) -> Unit) {
    var infoOrError: String? = null
    if (!HiveObnoVex.isObnoVexEnable()) {
        // TalkPlus를 지원하지 않는 경우
        HiveObnoVex.isInit = false
        infoOrError = "HiveObnoVex DISABLED."
    } else {
        val appId = HiveObnoVex.getObnoVexAppId()
        if (appId.isBlank()) {
            // ObnoVex AppId를 내려받지 못했을 경우
            HiveObnoVex.isInit = false
            infoOrError = "ObnoVex AppId is empty."
        } else {
            withContext(Dispatchers.Main) {
                initObnoVexAppId(appId) { _success, msg ->
                    infoOrError = msg
                }
            }
        }
    }

    LoggerImpl.d("[HiveObnoVex] $infoOrError")
    withContext(Dispatchers.Main) {
        // A null message reaches the listener as an empty string.
        listener(HiveObnoVex.isInit, infoOrError ?: "")
    }
}
