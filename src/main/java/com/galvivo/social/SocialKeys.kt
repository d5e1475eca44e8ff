/*
 * Constant strings, so every reader and writer of these properties uses the same key.
 */
package com.galvivo.social

/** The Property keys of the HIVE account (uid) and its session. */
object SocialKeys {
    const val UID = "social.uid"
    const val UID_SESSION_TOKEN = "social.uid_session_token"
}
