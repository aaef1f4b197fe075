/*
 * Validates the amount typed into the send-money popup. For a logged-in user, it asks the node for
 * that user's account info so SendMoneyBalanceCallback can check the balance.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.EditText
import android.widget.PopupWindow
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.UserManager

class SendMoneyClickListener(val activity: SpothubActivity, val popupView: View, val popupWindow: PopupWindow, val person: Person?, val isContent: Boolean): View.OnClickListener {
    override fun onClick(v: View?) {
        var user = UserManager.getUser()
        // With no current user, the click does nothing.
        if(user != null){
            var amount = popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
            // The focus listener appends " Nano" when the field loses focus, so the suffix is
            // removed before parsing.
            amount = amount.removeSuffix(" Nano")
            try{
                // Only checks that the text parses. Unparseable text gets the same error as a
                // too-small amount.
                amount.toDouble()
            }catch(e: NumberFormatException){
                popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error = "Amount has to be above 0.01 Nano"
                return
            }
            val amount2 = activity.round(amount.toDouble(), 4)
            // Amounts that round below 0.01 are rejected before any node request is made.
            if(amount2 < 0.01){
                popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).error = "Amount has to be above 0.01 Nano"
                return
            }
            val message = popupView.findViewById<EditText>(R.id.popup_sendmoney_message_et).text.toString()
            activity.nodeRequest.accountInfo(user.accountID, SendMoneyBalanceCallback(this, amount2, message))
        }
    }
}
