/*
 * Shows the amount field with a trailing " Nano" unit while it is unfocused and strips the unit
 * while editing, so typing sees only the number.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.EditText

class AmountFocusChangeListener(private val view: View) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            //without focus append the Nano unit
            val amountString = view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
            // An empty field becomes " Nano".
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(amountString+" Nano")
        } else {
            //with focus remove the Nano unit again
            var amountString = view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
            // removeSuffix leaves text without the unit unchanged.
            amountString = amountString.removeSuffix(" Nano")
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(amountString)
        }
    }

}
