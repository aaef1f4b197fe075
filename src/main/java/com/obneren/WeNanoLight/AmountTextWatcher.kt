/*
 * Watches the send-money amount field and rewrites unwanted starts: a lone "." becomes "0." and a
 * leading zero before another digit is dropped. Each setText here fires the watcher again with the
 * new text, so "007" loses one zero, then the next, ending as "7".
 */
package com.obneren.WeNanoLight

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

class AmountTextWatcher(private val view: View) : TextWatcher {

    // normalises a bare decimal point and leading zeros in the amount field
    override fun afterTextChanged(s: Editable?) {

        // pos is the length before rewriting, so for "." it is 1 and the cursor goes to 2, just
        // after "0.".
        val pos = view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.length

        if (s.toString() == ".") {
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.")
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(pos + 1)
        }

        // A leading "00" loses one zero, with the cursor at the end.
        if (s.toString().startsWith("00")) {
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(s.toString().substring(1))
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.length)
        }

        // Drops the zero in front of any digit 1 to 9, so "05" becomes "5"; the i = 10 case
        // matches only text that i = 1 already catches.
        for (i in 1..10) {
            if (s.toString().startsWith("0" + i.toString())) {
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(s.toString().substring(1))
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.length)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, arg1: Int, arg2: Int, arg3: Int) {}

    override fun onTextChanged(s: CharSequence, arg1: Int, arg2: Int, arg3: Int) {}

}
