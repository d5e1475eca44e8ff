/*
 * Writes SDK messages to the platform log, mapping each LogType to the Log method of the same
 * priority. coreLog and protocolLog only fix the tag, and @JvmOverloads lets Java callers leave
 * out the type, which then is Info.
 */
package com.prilerex.hivecore

import android.util.Log

/**
 * The SDK's log, by layer.
 */
object Logger {
    enum class LogType { Verbose, Debug, Info, Warning, Error }

    @JvmStatic
    @JvmOverloads
    fun coreLog(message: String, type: LogType = LogType.Info) = log("HiveCore", message, type)

    @JvmStatic
    @JvmOverloads
    fun protocolLog(message: String, type: LogType = LogType.Info) = log("HiveProtocol", message, type)

    @JvmStatic
    fun log(tag: String, message: String, type: LogType) {
        when (type) {
            LogType.Verbose -> Log.v(tag, message)
            LogType.Debug -> Log.d(tag, message)
            LogType.Info -> Log.i(tag, message)
            LogType.Warning -> Log.w(tag, message)
            LogType.Error -> Log.e(tag, message)
        }
    }
}
