/*
 * Forwards the WeChat login result to AuthV4ProviderWeChat and closes right away. onCreate hands
 * over the activity itself, and onNewIntent hands over a redelivered intent. Both call finish
 * straight after, so the activity never stays on screen.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.logger.LoggerImpl

/**
 * WeChat 인증 결과를 AuthV4ProviderWeChat로 전달하고 바로 종료하는 액티비티
 */
class WXEntryActivity : Activity() {

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        LoggerImpl.d("MainActivity","WXEntryActivity::onNewIntent")

        AuthV4ProviderWeChat.onActivityNewIntent(intent)

        finish()
    }

    override fun attachBaseContext(newBase: Context?) {
        LoggerImpl.d("MainActivity","WXEntryActivity::attachBaseContext")

        // When newBase is null, the super call is skipped and no base context is attached.
        newBase?.let {
            super.attachBaseContext(HiveActivity.attachBaseContext(it))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoggerImpl.d("MainActivity","WXEntryActivity::onCreate")
        AuthV4ProviderWeChat.onActivityCreated(this)
        finish()
    }
}
