/*
 * Toggles a " Nano" unit suffix on the send-money amount field: appended when focus leaves,
 * stripped when focus returns, so the user edits only the number.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.EditText

class AmountFocusListener(private val view: View) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            val amount = view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("$amount Nano")
        } else {
            var amount =
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
            // removeSuffix leaves text unchanged when it lacks " Nano", e.g. freshly typed "2"
            // stays "2".
            amount = amount.removeSuffix(" Nano")
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(amount)
        }
    }
}
