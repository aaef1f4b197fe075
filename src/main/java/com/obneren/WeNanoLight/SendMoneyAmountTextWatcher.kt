package com.obneren.WeNanoLight

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

// Normalizes a bare decimal point and leading zeros in the amount field
class SendMoneyAmountTextWatcher(private val view: View) : TextWatcher{
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun afterTextChanged(p0: Editable?) {
        // Measured before any rewrite, so later selections are offsets from the old length.
        val currentpositionofcursor = view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.length
        // A lone "." becomes "0.", and the cursor moves to 2, after the point.
        if(p0.toString() == ".")
        {
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.")
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(currentpositionofcursor + 1)
        }
        // Text starting "00" loses one zero, with the cursor at the end.
        if(p0.toString().startsWith("00"))
        {
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(p0.toString().substring(1))
            view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.length)
        }

        // A zero before a nonzero digit is dropped, e.g. "07" becomes "7", with the cursor at the end.
        for(i in 1..10)
        {
            if(p0.toString().startsWith("0"+i))
            {
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(p0.toString().substring(1))
                view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setSelection(view.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.length)
            }
        }
    }

}
