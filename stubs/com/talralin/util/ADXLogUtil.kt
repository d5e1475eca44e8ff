/* Stand-in for the ADX SDK's log switch. */
package com.talralin.util

object ADXLogUtil {
    @JvmStatic
    var isLogEnable = false
        private set

    @JvmStatic
    fun setLogEnable(enable: Boolean) {
        isLogEnable = enable
    }
}
