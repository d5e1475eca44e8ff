/*
 * Reads WeChat's app id and payment key from the app's meta-data on each access, and checks
 * whether the WeChat package is installed.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.pm.PackageManager
import com.galvivo.configuration.ConfigurationImpl

/** Lebi's charge page pays with WeChat Pay where the app has WeChat's keys and WeChat is installed. */
object LebiOnWXPay {
    val wechatAppId: String get() = ConfigurationImpl.metaDataString("WECHAT@appId")
    val wechatPaymentKey: String get() = ConfigurationImpl.metaDataString("WECHAT@paymentKey")

    fun isWechatAppInstalled(activity: Activity): Boolean = try {
        // A missing package throws NameNotFoundException, which becomes false.
        activity.packageManager.getPackageInfo("com.tencent.mm", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
