/*
 * Handles the send button of the send-money popup. It reads the amount with its " Nano" suffix
 * removed, rejects text that is not a number or whose rounded value is below 0.01, and otherwise
 * requests the user's account info with the rounded amount and the typed message.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.UserManager

/**
 * Checks the typed amount, then fetches account info. The send itself is started from
 * SendAccountInfoCallback.
 */
class SendClickListener(val activity: SpothubModroomActivity,
                        val view: View, val popupWindow: PopupWindow,
                        val person : Person?) : View.OnClickListener {
    override fun onClick(v0: View?) {
        val user = UserManager.user
        // With no logged-in user the click does nothing.
        if (user != null) {
            // E.g. "0.5 Nano" becomes "0.5", which parses; "abc" fails and returns early below.
            val amountNANO =
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
                    .removeSuffix(" Nano")
            // Only checks that the amount parses as a number
            try {
                val amountNANODouble = amountNANO.toDouble()
            } catch (ex: NumberFormatException) {
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error =
                    "Amount has to be above 0.01 Nano"
                return
            }
            val amountRounded = activity.round(amountNANO.toDouble(),4)
            // A rejected amount only sets an error on the field; no request is made.
            if (amountRounded < 0.01) {
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error = "Amount has to be above 0.01 Nano"
            } else {
                val message = view.findViewById<EditText>(R.id.popup_sendmoney_message_et).text.toString()
                // The callback receives this listener, so it can reach the activity, popup and
                // person.
                activity.nodeRequest.accountInfo(user.accountID,
                    SendAccountInfoCallback(this, amountRounded,message))
    }
    }}
}
