/*
 * Handles the result of starting a ChangeNOW exchange. A non-null transaction clears both amount
 * fields, makes the swap button clickable again, opens the transaction's ChangeNOW page in a
 * custom tab and stores an Activity record through the activity's fb. A null one shows a retry
 * message. Both branches restore the swap button's clickability.
 */
package com.obneren.WeNanoLight

import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.ChangeNowTransaction
import com.obneren.WeNanoLight.Models.User

class ChangeNowTransactionCallback(private val exchangeActivity: ExchangeActivity, private val user: User) : (ChangeNowTransaction?) -> Unit {
    override fun invoke(transaction: ChangeNowTransaction?) {
            if (transaction != null) {
                val outputField = exchangeActivity.findViewById<EditText>(R.id.exchange_receive_amount)
                outputField.text.clear()
                val inputField = exchangeActivity.findViewById<EditText>(R.id.exchange_send_amount)
                inputField.text.clear()
                val swapButton = exchangeActivity.findViewById<Button>(R.id.exchange_swap_button)
                swapButton.isClickable = true
                val customTabsIntent = CustomTabsIntent.Builder().build()
                customTabsIntent.launchUrl(exchangeActivity, Uri.parse("https://changenow.io/exchange/txs/${transaction.id}"))

                // The timestamp is seconds with a fraction, e.g. 2500 ms becomes 2.5. The user's
                // account ID fills two fields and the transaction's payout address fills another.
                val activity = Activity(transaction.id, "", user.accountID, "changeNowExchange", user.accountID, transaction.payoutAddress, "Bought Nano", "Sent ${transaction.amount} ${transaction.fromCurrency} to ChangeNOW", "", System.currentTimeMillis()/1000.0, false, false, true, "Sent ${transaction.amount} ${transaction.fromCurrency} to ChangeNOW", "", "")
                exchangeActivity.fb.addActivityToDB(activity)
            } else {
                val statusLabel = exchangeActivity.findViewById<TextView>(R.id.exchange_status_label)
                statusLabel.text = "Unable to initiate Exchange, try later"
                val swapButton = exchangeActivity.findViewById<Button>(R.id.exchange_swap_button)
                swapButton.isClickable = true
            }
    }
}
