/*
 * Takes the result of an authentication check and, if it passed, sends the user's NANO to the
 * exchange transaction's pay-in address. While the send runs, the window ignores touches and a
 * spinner is shown; both are undone when the send callback returns. A sent result shows a success
 * popup and records one Transaction and two Activity entries through activity.fb. A failed send
 * shows the popup with the returned error. Failed authentication only shows a message and restores
 * the swap button's clickability.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.ChangeNowTransaction
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.User

import java.math.BigDecimal

class SendPaymentCallback(private val activity: ExchangeActivity,
                          private val changeNowTransaction: ChangeNowTransaction,
                          private val amount: BigDecimal,
                          private val user: User,
                          private val seed: ByteArray,
                          private val message: String) : (Boolean) -> Unit {

    override fun invoke(authenticated: Boolean) {

        if (authenticated) {

            val spinner = activity.findViewById<ProgressBar>(R.id.exchange_spinner)

            // Touches stay blocked until the send callback below clears this flag.
            activity.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            spinner.visibility = View.VISIBLE

            Log.d("SEND", "${changeNowTransaction.payoutAddress}")
            Log.d("SEND", "$amount")

            // The key is derived from the seed at index 0 and must belong to user.accountID, the
            // sending account.
            activity.transactionHelper.send(user.accountID, changeNowTransaction.payinAddress, amount, NanoKeys.createPrivateKey(seed, 0)) { sendResponse ->


                spinner.visibility = View.GONE
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                // Used as a Double by both the success and failure branches.
                val sendAmount = amount.toDouble()

                if (sendResponse.sent) {


                    activity.displayTransactionPopup(true, changeNowTransaction, "ChangeNow", sendAmount, "")

                    // The send's hash becomes the transaction ID, and with the account ID
                    // appended, the send activity's ID.
                    val transactionID = sendResponse.hash

                    // Timestamps are seconds with a fraction: 1500 ms gives 1.5.
                    val newTransaction = Transaction(user.accountID, transactionID, false, true, user.accountID,
                        changeNowTransaction.payinAddress, user.nickName, "ChangeNOW", sendAmount, message, System.currentTimeMillis() / 1000.0, "",
                        "send", "transaction", false)

                    val newSendActivity = Activity(transactionID + user.accountID, "", user.accountID, "transaction", user.accountID,
                        changeNowTransaction.payinAddress, "Sent to ${changeNowTransaction.payinAddress}", message, "-$sendAmount Nano", System.currentTimeMillis() / 1000.0, false, false, true, "Sent $sendAmount Nano to ChangeNOW","", "")

                    // This entry is keyed by the exchange transaction's id rather than the send
                    // hash, so it is distinct from the send activity.
                    val newChangeNowActivity = Activity(changeNowTransaction.id, "", user.accountID, "changeNowExchange", user.accountID,
                        changeNowTransaction.payinAddress, "ChangeNow Exchange", "tap to see status", "", System.currentTimeMillis() / 1000.0, false, false, true, "Sent $sendAmount Nano to ChangeNOW","", "")

                    activity.fb.addTransactionToDB(newTransaction)
                    activity.fb.addActivityToDB(newSendActivity)
                    activity.fb.addActivityToDB(newChangeNowActivity)

                } else {

                    activity.displayTransactionPopup(false, changeNowTransaction, "ChangeNOW", sendAmount, sendResponse.error)
                }

            }
        } else {

            val statusLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
            statusLabel.text = "Authentication failed"

            val swapButton = activity.findViewById<Button>(R.id.exchange_swap_button)
            // Only clickability is restored; the enabled state is left unchanged.
            swapButton.isClickable = true
        }
    }
}
