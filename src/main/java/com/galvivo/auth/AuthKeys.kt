package com.galvivo.auth

import com.prilerex.hivecore.HiveKeys

/** The Property keys of the account. */
object AuthKeys {
    /** The device id the server gave this installation. */
    const val DID = HiveKeys.DID
}
