/*
 * Shows a notice with one button; onClose runs on every dismissal, whether by OK, back or dismiss.
 */
package com.galvivo.iapv4.lebi

import android.app.AlertDialog
import android.content.Context

/** Tells the player that paying with Lebi needs a HIVE account; [onClose] runs when it closes. */
class LebiStorePurchaseErrorDialog(context: Context, onClose: () -> Unit) {
    private val dialog = AlertDialog.Builder(context)
        .setMessage("Sign in with a HIVE account to pay with Lebi.")
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { onClose() }
        .create()

    /**
     * Showing it again leads to another onClose at the next dismissal.
     */
    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
