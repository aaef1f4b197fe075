/*
 * Checks the amount typed into the send-money popup of CharityhubActivity and, if it passes, asks
 * the node for the user's account info; SendMoneyAccountInfoHandler gets this listener, the amount
 * and the message, and carries on from the reply.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.UserManager
import kotlin.text.removeSuffix

class CharitySendMoneyClickListener(
    val activity: CharityhubActivity,
    val popupView: View,
    val popupWindow: PopupWindow,
    val person: Person?
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Without a signed-in user the click does nothing.
        val user = UserManager.user ?: return
        var fromNano =
            popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()

        // The field may hold the amount with a trailing " Nano", so "1.5 Nano" parses as 1.5.
        fromNano = fromNano.removeSuffix(" Nano")

        val amountNano: Double = try {
            fromNano.toDouble()
        } catch (e: NumberFormatException) {
            popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error =
                "Amount has to be above 0.01 Nano"
            return
        }.run { activity.round(this, 4) }

        // Checked on the value returned by activity.round with 4 decimals, not on the typed text.
        if (amountNano < 0.01) {
            popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error =
                "Amount has to be above 0.01 Nano"
            return
        }

        val message: String =
            popupView.findViewById<EditText>(R.id.popup_sendmoney_message_et).text.toString()

        activity.nodeRequest.accountInfo(
            user.accountID,
            SendMoneyAccountInfoHandler(this, amountNano, message)
        )

    }
}
