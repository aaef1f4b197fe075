/*
 * Validates the receive address as it is typed, using ChangeNOW's address check for the activity's
 * selected currency. A valid result enables the swap button and clears the status label; an
 * invalid one disables the button and shows an error.
 */
package com.obneren.WeNanoLight

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class ReceiveAddressWatcher(private val activity: ExchangeActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        val receiveAddress = activity.selectedCurrency
        // Nothing happens while no currency is selected or the field is empty, so the button and
        // label keep whatever state they had.
        if (receiveAddress != null) {
            val address = activity.findViewById<EditText>(R.id.exchange_receive_address).text.toString()
            if (address.isNotEmpty()) {
                // The second callback parameter is ignored; only the validity flag drives the UI.
                activity.changeNow.validateAddress(address, receiveAddress.ticker) { isValid: Boolean, _: String ->
                    if (!isValid) {
                        val statusLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
                        val swapButton = activity.findViewById<Button>(R.id.exchange_swap_button)

                        swapButton.isEnabled = false
                        statusLabel.text = "This is not a valid address"
                    } else {
                        val statusLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
                        val swapButton = activity.findViewById<Button>(R.id.exchange_swap_button)

                        swapButton.isEnabled = true
                        statusLabel.text = ""
                    }
                }
            }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
