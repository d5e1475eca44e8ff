package com.galvivo.module.interfaces

import android.app.Activity
import android.net.Uri
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface Facebook : HiveModule {
    /**
     * Every implementation reports the FACEBOOK module name unless it overrides this.
     */
    override fun getHiveModuleName(): String = HiveModuleName.FACEBOOK

    /**
     * 사용자가 Android App의 콘텐츠를 Facebook에 Post할 수 있도록 Dialog를 표시합니다.
     */
    fun shareDialog(
        activity: Activity,
        contentUrl: Uri,
        hashtag: String
    )
}
