/*
 * Checks the user's balance against the teleport price and opens the confirmation popup when it is
 * enough. A null reply or a non-empty error does nothing, so no message appears in those cases.
 */
package com.obneren.WeNanoLight

import android.widget.TextView
import com.obneren.WeNanoLight.Helpers.AccountInfo

internal class TeleportBalanceCallback(
    private val outer: TeleportClickListener,
    private val amount: Double
) : Function1<AccountInfo?, Unit> {
    override fun invoke(info: AccountInfo?) {
        if (info != null) {
            if (info.error == "") {
                // A balance exactly equal to the price counts as enough.
                if (info.balanceNANO < amount) {
                    outer.outer.findViewById<TextView>(R.id.spothub_infolabel).text =
                        "Your balance is too low for this payment"
                } else {
                    outer.outer.confirmTeleportPopup()
                }
            }
        }
    }
}
