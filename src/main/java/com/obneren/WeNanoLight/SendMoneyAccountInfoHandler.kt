/*
 * Checks the fetched account balance before sending. If the balance is enough, it closes the popup
 * and sends to the chosen person, or donates to the charity when no person is set. Otherwise it
 * sets an error on the amount field.
 */
package com.obneren.WeNanoLight

import android.widget.EditText
import com.obneren.WeNanoLight.Helpers.AccountInfo

class SendMoneyAccountInfoHandler(private val listener: CharitySendMoneyClickListener, private val amountNano: Double, private val message: String): Function1<AccountInfo?, Unit> {
    override fun invoke(p1: AccountInfo?) {
        // A null result or any non-empty error string takes the failure branch.
        if (p1 != null && p1.error == "") {
            // A balance equal to the amount passes, so only a strictly lower balance is rejected.
            if (p1.balanceNANO < amountNano) {

                listener.popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error =
                    "Balance too low"
            } else {
                listener.popupWindow.dismiss()

                if (listener.person != null) {
                    listener.activity.sendToPerson(amountNano, message, listener.person!!)
                } else {
                    listener.activity.sendDonation(amountNano, message)
                }

            }
        } else {
            listener.popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error =
                "Failed, low balance"
        }
    }

}
