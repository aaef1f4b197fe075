/*
 * Finishes a send once the account info lookup returns. If the balance is below the amount, the
 * amount field shows an error. Otherwise the popup closes and the money goes to the person, or as
 * a donation when there is no person.
 */
package com.obneren.WeNanoLight

import android.widget.EditText
import com.obneren.WeNanoLight.Helpers.AccountInfo

class SendAccountInfoCallback(
    private val listener: SendClickListener,
    private val amountNano: Double,
    private val message: String
) : ((AccountInfo?) -> Unit) {
    override fun invoke(info: AccountInfo?) {
        // If info is null or its error field is not empty, nothing happens and the popup stays
        // open.
        if (info != null) {
            if (info.error == ""){
        // For example, a balance of 1.5 Nano and an amount of 2.0 marks the field "Balance too
        // low" and sends nothing.
        if (info.balanceNANO < amountNano) {
            listener.view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error =
                "Balance too low"
        } else {
            listener.popupWindow.dismiss()
            if (listener.person != null) {
                listener.activity.sendToPerson(amountNano, message, listener.person)
            } else {
                listener.activity.sendDonation(amountNano, message)
            }
        }}}
    }
}
