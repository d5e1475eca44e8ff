/*
 * Offers to charge Lebi when the balance is too small: the charge button calls onCharge, while the
 * cancel button and a cancel by back or outside touch both call onCancel. show and dismiss act on
 * one dialog that is built up front.
 */
package com.galvivo.iapv4.lebi

import android.app.AlertDialog
import android.content.Context

/** Asks the player, whose Lebi balance is too small for the item, to charge Lebi first. */
class LebiStoreChargeDialog(context: Context, balance: Int, listener: LebiChargeListener) {
    interface LebiChargeListener {
        fun onCharge()
        fun onCancel()
    }

    private val dialog = AlertDialog.Builder(context)
        .setMessage("Your Lebi balance ($balance) is too small for this item. Charge Lebi now?")
        .setPositiveButton("Charge") { _, _ -> listener.onCharge() }
        .setNegativeButton(android.R.string.cancel) { _, _ -> listener.onCancel() }
        .setOnCancelListener { listener.onCancel() }
        .create()

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
