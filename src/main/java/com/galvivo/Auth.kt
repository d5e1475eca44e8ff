/*
 * Holds the callback interface that receives the adult-confirmation ResultAPI.
 */
package com.galvivo

/** The SDK's account screens' listeners. */
object Auth {
    fun interface AuthAdultConfirmListener {
        fun onAuthAdultConfirm(result: ResultAPI)
    }
}
