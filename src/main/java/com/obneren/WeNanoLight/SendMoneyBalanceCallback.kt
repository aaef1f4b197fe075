/*
 * Runs after the sender's balance is fetched: it rejects amounts above the balance with an error
 * on the amount field, otherwise closes the popup and routes the payment as a media tip, a
 * transfer to the person, or a donation.
 */
package com.obneren.WeNanoLight

import android.widget.EditText
import com.obneren.WeNanoLight.Helpers.AccountInfo

class SendMoneyBalanceCallback(private val listener: SendMoneyClickListener,private val amountNano: Double,private val message:String): Function1<AccountInfo?, Unit> {
    override fun invoke(accountInfo: AccountInfo?) {
        // A null result or a non-empty error string counts as failure.
        if (accountInfo != null && accountInfo.error == "") {
            if(accountInfo.balanceNANO < amountNano) {
                listener.popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error = "Balance too low"
            } else {
                listener.popupWindow.dismiss()

                // when person is empty it is a donation to WeNanoLight, otherwise there is a person attached and it should be actually sent
                if (listener.person != null) {
                    // Content tips need the activity's last media; with none, the popup closes and
                    // nothing is sent.
                    if (listener.isContent) {
                        val media = listener.activity.lastMedia
                        if (media != null) {
                            listener.activity.tipMedia(amountNano,message, true, media)
                        }
                    } else {
                        listener.activity.sendToPerson(amountNano, message, listener.person)
                    }
                } else {
                    listener.activity.sendDonation(amountNano,message)
                }
            }
        } else {
            listener.popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error = "Failed, low balance"
        }
    }
}
