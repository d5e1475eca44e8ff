/*
 * Declares the Google Sign-In module contract: two request-option setters, account and ID lookups,
 * and callback-based sign-in, silent sign-in and sign-out. Results arrive through listeners as a
 * success flag and an optional message, plus an optional GoogleAccount for the sign-in calls.
 */
package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleSignIn : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.GOOGLE_SIGN_IN

    /**
     * 계정 설정 정보
     */
    fun setRequestEmail(value: Boolean)
    fun setRequestServerAuthCode(value: Boolean)

    /**
     * 구글 계정 정보
     */
    interface GoogleAccount {
        // Every GoogleAccount getter is nullable, so callers must handle a missing value for each
        // field.
        fun getOpenId(): String?
        fun getOpenIdToken(): String?
        fun getServerAuthCode(): String?
        fun getDisplayName(): String?
        fun getPhotoUrl(): String?
        fun getEmail(): String?
    }
    fun getCurrentAccount(): GoogleAccount?
    fun getGoogleAppId(): String?
    fun getGoogleServerClientId(): String?

    /**
     * 로그인 함수
     * - Login 결과 리스너(success, message, account)
     */
    fun signIn(listener: (success: Boolean, message: String?, account: GoogleAccount?) -> Unit)
    /**
     * This uses the same listener shape as signIn, so one handler can serve both calls.
     */
    fun silentSignIn(listener: (success: Boolean, message: String?, account: GoogleAccount?) -> Unit)

    /**
     * 로그아웃 함수
     * - Logout 결과 리스너(success, message)
     */
    fun signOut(listener: (success: Boolean, message: String?) -> Unit)
}
