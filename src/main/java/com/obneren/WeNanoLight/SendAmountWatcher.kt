/*
 * Reacts to edits of the send amount. It clears the receive field when the send field is empty,
 * tidies leading zeros and a bare point, then asks ChangeNOW for an estimated output and writes it
 * into the receive field. Each setText here fires the watcher again, so normalisation can run over
 * several passes and the estimate code runs on each.
 */
package com.obneren.WeNanoLight

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.obneren.WeNanoLight.Models.CryptoCurrency

class SendAmountWatcher(private val activity: ExchangeActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val inputField = activity.findViewById<EditText>(R.id.exchange_send_amount)
        val length = inputField.text.length
        if (length == 0) {
            val outputField = activity.findViewById<EditText>(R.id.exchange_receive_amount)
            outputField.text.clear()
        } else {
            // Normalise a bare decimal point and leading zeros
            if (s.toString() == ".") {
                // A lone "." becomes "0." with the cursor after it: length 1 plus 1 puts the
                // cursor at 2.
                activity.findViewById<EditText>(R.id.exchange_send_amount).setText("0.")
                activity.findViewById<EditText>(R.id.exchange_send_amount).setSelection(length + 1)
            }
            // Drops one leading zero per pass. "005" becomes "05", and the re-triggered pass then
            // turns that into "5".
            if (s.toString().startsWith("00")) {
                activity.findViewById<EditText>(R.id.exchange_send_amount).setText(s.toString().substring(1))
                activity.findViewById<EditText>(R.id.exchange_send_amount).setSelection(inputField.text.length)
            }
            // A zero before a digit 1–9 is removed, e.g. "07" becomes "7"; "0." is left alone.
            for(i in 1 .. 10) {
                if (s.toString().startsWith("0$i")) {
                    activity.findViewById<EditText>(R.id.exchange_send_amount).setText(s.toString().substring(1))
                    activity.findViewById<EditText>(R.id.exchange_send_amount).setSelection(inputField.text.length)
                }
            }

            // Strips a trailing ticker so that an amount followed by its ticker still parses.
            // Buying strips fromTicker and selling strips toTicker.
            val amount = activity.findViewById<EditText>(R.id.exchange_send_amount).text.toString().let { if (activity.isBuy) it.removeSuffix(activity.fromTicker) else it.removeSuffix(activity.toTicker) }
            val currency = activity.selectedCurrency
            // An amount that is no number (yet) gets no estimate.
            if (currency != null && amount.toDoubleOrNull() != null) {
                val fromCurrency = CryptoCurrency("Nano", "Nano", false, "Nano", false, false)
                // Buying estimates from the selected currency into Nano, and selling from Nano
                // into it. A null result is shown as below the minimum.
                if (activity.isBuy) {
                    activity.changeNow.getEstimatedAmount(currency, fromCurrency, "standard", amount.toDouble(), "direct") { result: Double? ->
                        if (result == null) {
                            activity.findViewById<EditText>(R.id.exchange_receive_amount).setText("Below minimum send amount")
                        } else {
                            activity.findViewById<EditText>(R.id.exchange_receive_amount).setText(result.toString().plus(" ${activity.toTicker} - (estimated amount)"))
                        }
                    }
                } else {
                    activity.changeNow.getEstimatedAmount(fromCurrency, currency, "standard", amount.toDouble(), "direct") { result: Double? ->
                        if (result == null) {
                            activity.findViewById<EditText>(R.id.exchange_receive_amount).setText("Below minimum send amount")
                        } else {
                            activity.findViewById<EditText>(R.id.exchange_receive_amount).setText(result.toString().plus(" ${activity.toTicker} - (estimated amount)"))
                        }
                    }
                }
            }
        }
    }
}
