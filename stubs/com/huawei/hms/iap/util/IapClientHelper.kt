/* Stand-in for HMS IAP's IapClientHelper: reads the code and message that HMS's screens answer with. */
package com.huawei.hms.iap.util

import android.content.Intent

object IapClientHelper {
    @JvmStatic
    fun parseRespCodeFromIntent(intent: Intent?): Int = intent?.getIntExtra("returnCode", 1) ?: 1

    @JvmStatic
    fun parseRespMessageFromIntent(intent: Intent?): String = intent?.getStringExtra("errMsg") ?: ""
}
