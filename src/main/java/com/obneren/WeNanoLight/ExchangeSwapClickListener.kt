/*
 * Starts an exchange when the swap control is clicked, in one of two directions chosen by
 * activity.isBuy. Nothing happens unless there is a selected currency, a logged-in user and a
 * numeric send amount. A buy starts the exchange at once with the selected currency first and NANO
 * second, and hands the result to ChangeNowTransactionCallback. A sell reverses that order, but
 * first checks the balance from activity.getBalance, then requires a receive address and validates
 * it. Only after these checks does it start the exchange and open activity.confirmTransactionPopup
 * with the result.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.obneren.WeNanoLight.Models.CryptoCurrency
import com.obneren.WeNanoLight.Models.UserManager

class ExchangeSwapClickListener internal constructor(private val activity: ExchangeActivity) : View.OnClickListener {


    override fun onClick(view: View) {

        val currency = activity.selectedCurrency ?: return

        val user = UserManager.getUser() ?: return

        val nanoCurrency = CryptoCurrency("NANO", "NANO",
            false, "NANO", true, true)

        val amountET = activity.findViewById<EditText>(R.id.exchange_send_amount)
        val amount = amountET.text.toString()

        var formattedAmount : String

        // Strips the ticker the field may end with: the from ticker when buying, otherwise the to
        // ticker, so "2.5NANO" with toTicker "NANO" becomes "2.5".
        formattedAmount =
            if (activity.isBuy) amount.removeSuffix(activity.fromTicker)
            else amount.removeSuffix(activity.toTicker)

        // An empty or non-numeric amount starts nothing.
        formattedAmount.toDoubleOrNull() ?: return

        // Blocks repeated clicks while the asynchronous requests run; each sell-path failure below
        // makes the view clickable again, while a successful start and the buy path leave it
        // unclickable here.
        view.isClickable = false


        if (activity.isBuy) {

            activity.changeNow.startExchange(currency, nanoCurrency, formattedAmount.toDouble(), user.accountID, "", ChangeNowTransactionCallback(activity, user))
        } else {

            activity.getBalance { balance ->

                if (balance == null) {

                    val errorLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
                    errorLabel.text = "Unable to confirm your balance, try again"
                    view.isClickable = true
                    return@getBalance
                }

                // Compared as Double, so a balance exactly equal to the amount passes.
                if (balance < formattedAmount.toDouble()) {

                    val errorLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
                    errorLabel.text = "Your balance is below the the amount you are trying exchange"
                    view.isClickable = true
                    return@getBalance
                }

                val receiveAddressET = activity.findViewById<EditText>(R.id.exchange_receive_address)
                val receiveAddress = receiveAddressET.text.toString()

                // With an empty receive address, nothing is sent and a message is shown.
                if (receiveAddress.isEmpty()) {

                    val statusLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
                    statusLabel.text = "Enter a receive address"
                    view.isClickable = true
                    return@getBalance
                }

                if (receiveAddress.isNotEmpty()) {

                    // Validation is asynchronous, and its second callback value is ignored.
                    activity.changeNow.validateAddress(receiveAddress, currency.ticker) { valid, _ ->

                        if (!valid) {
                            val swapButton = activity.findViewById<Button>(R.id.exchange_swap_button)
                            // An invalid address also disables the swap button itself, while the
                            // clicked view becomes clickable again.
                            swapButton.isEnabled = false

                            val statusLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
                            statusLabel.text = "This is not a valid address"
                            view.isClickable = true

                        } else {

                            activity.changeNow.startExchange(nanoCurrency, currency, formattedAmount.toDouble(), receiveAddress, user.accountID)
                            { transaction ->

                                if (transaction != null) {
                                    Log.d("SENDTRANS", transaction.toString())
                                    // Kept on the activity while the confirmation popup, which
                                    // receives only the amount and currency name, is shown.
                                    activity.changeNOWTransaction = transaction
                                    activity.confirmTransactionPopup(transaction.amount.toString(), currency.name)

                                } else {

                                    val statusLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
                                    statusLabel.text = "Unable to initiate Exchange. Try again later."
                                    view.isClickable = true
                                }


                            }

                        }

                    }
                }

            }


        }
    }

}
