package com.obneren.WeNanoLight

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

/**
 * Keeps the send-money amount field tidy while typing. The view passed in must contain
 * popup_sendmoney_amount_et.
 */
class AmountTextWatcher(private val view: View) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // The length is read before any rewrite, so cursor positions follow the typed text. For
        // example, "." has length 1, so the cursor lands at 2, the end of "0.".
        val len = view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.length

        // Normalise a leading dot or leading zeros in the typed amount
        if (s.toString() == ".") {
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.")
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(len + 1)
        }

        // "00" has length 2, so it becomes "0" with the cursor at 1.
        if (s.toString().startsWith("00")) {
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0")
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(len-1)
        }

        // For example, "05" becomes "5" with the cursor at 1.
        for (i in 1..10) {
            if (s.toString().startsWith("0" + i)) {
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(i.toString())
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(len-1)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
