/*
 * Reports the first sign-in module as never initialized: isInitialize is always false.
 */
package com.galvivo.auth

/** The SDK's first sign-in module (v1); this app signs in with AuthV4, so it is never initialized. */
object AuthImpl {
    @JvmStatic
    val isInitialize = false
}
