/*
 * Forwards every call to hivecore's Logger with a level. The plain forms use the Hive tag, and the
 * tagged forms fall back to it when the tag is null. Each L and R variant delegates to the
 * matching d, i or w.
 */
package com.galvivo.logger

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Logger.LogType

/**
 * The SDK's log under its module tags; one log with [Logger]. The L and R forms (local and release
 * builds in the SDK) log the same way here.
 */
object LoggerImpl {
    /**
     * The tag of every message that names no tag of its own.
     */
    private const val TAG = "Hive"

    @JvmStatic fun d(message: String) = Logger.log(TAG, message, LogType.Debug)
    /**
     * Java callers may pass null as the tag, and the message is then logged under TAG.
     */
    @JvmStatic fun d(tag: String?, message: String) = Logger.log(tag ?: TAG, message, LogType.Debug)
    @JvmStatic fun i(message: String) = Logger.log(TAG, message, LogType.Info)
    @JvmStatic fun i(tag: String?, message: String) = Logger.log(tag ?: TAG, message, LogType.Info)
    @JvmStatic fun w(message: String) = Logger.log(TAG, message, LogType.Warning)
    @JvmStatic fun w(tag: String?, message: String) = Logger.log(tag ?: TAG, message, LogType.Warning)
    @JvmStatic fun e(message: String) = Logger.log(TAG, message, LogType.Error)
    @JvmStatic fun e(tag: String?, message: String) = Logger.log(tag ?: TAG, message, LogType.Error)
    @JvmStatic fun dL(message: String) = d(message)
    @JvmStatic fun dR(message: String) = d(message)
    @JvmStatic fun iL(message: String) = i(message)
    @JvmStatic fun iR(message: String) = i(message)
    @JvmStatic fun wL(message: String) = w(message)
    @JvmStatic fun wR(message: String) = w(message)
    /**
     * These take a non-null tag and pass it on, so they reach the tagged d, i and w rather than
     * the forms that use the default tag.
     */
    @JvmStatic fun dL(tag: String, message: String) = d(tag, message)
    @JvmStatic fun dR(tag: String, message: String) = d(tag, message)
    @JvmStatic fun iL(tag: String, message: String) = i(tag, message)
    @JvmStatic fun iR(tag: String, message: String) = i(tag, message)
    @JvmStatic fun wL(tag: String, message: String) = w(tag, message)
    @JvmStatic fun wR(tag: String, message: String) = w(tag, message)
}
