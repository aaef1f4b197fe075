/*
 * Keeps the unit label out of the amount while the user edits it, by rewriting the amount field's
 * text on each focus change.
 */
package com.obneren.WeNanoLight

import android.view.View
import android.widget.EditText
import kotlin.text.removeSuffix

// Shows the " Nano" unit only while the amount field is not focused
class SendMoneyFocusChangeListener(private val popupView: View) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // The suffix is appended with no check, so an empty field becomes " Nano".
        if (!hasFocus) {
            val cut = popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
            popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("$cut Nano")
        } else {
            var cut = popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).text.toString()
            // removeSuffix leaves text without the suffix unchanged.
            cut = cut.removeSuffix(" Nano")
            popupView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(cut)
        }
    }
}
