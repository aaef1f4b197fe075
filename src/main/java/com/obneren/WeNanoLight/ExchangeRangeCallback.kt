/*
 * Handles the minimum and maximum amounts fetched for the selected currency pair on the exchange
 * screen. A null minimum disables the swap button and shows a retry message. Otherwise the button
 * is enabled and the send field's hint shows the minimum. If the send field parses as a number, an
 * estimate is then requested from activity.changeNow and written into the receive field. The
 * currency is read through a Ref.ObjectRef at call time, so the latest selection is used, and it
 * must be non-null whenever this runs.
 */
package com.obneren.WeNanoLight

import android.annotation.SuppressLint
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.obneren.WeNanoLight.Models.CryptoCurrency

import java.math.BigDecimal

import kotlin.jvm.internal.Ref

/**
 * Implements a two-argument function type, so it can be passed directly where a (min, max)
 * callback is expected.
 */
class ExchangeRangeCallback(private val activity: ExchangeActivity,
                            private val currency: Ref.ObjectRef<CryptoCurrency?>,
                            private val nanoCurrency: CryptoCurrency
) : (BigDecimal?, BigDecimal?) -> Unit {


    @SuppressLint("SetTextI18n")
    override fun invoke(fetchedMinAmount: BigDecimal?, fetchedMaxAmount: BigDecimal?) {


        if (fetchedMinAmount == null) {

            val errorLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
            errorLabel.text = "Unable to Exchange with ${currency.element!!.ticker} now, try later"

            val swapButton = activity.findViewById<Button>(R.id.exchange_swap_button)
            swapButton.isEnabled = false

        } else {


            val swapButton = activity.findViewById<Button>(R.id.exchange_swap_button)
            swapButton.isEnabled = true

            val amountET = activity.findViewById<EditText>(R.id.exchange_send_amount)
            amountET.hint = "min $fetchedMinAmount"

            Log.d(activity.tag, "Max: $fetchedMaxAmount, Min: $fetchedMinAmount")

            val amountString = amountET.text.toString()
            // An empty field or text with a ticker appended throws here and becomes null, which
            // skips the estimate.
            val amountDouble = try { amountString.toDouble() } catch (e: NumberFormatException) { null }

            if (amountDouble != null) {

                activity.changeNow.getEstimatedAmount(nanoCurrency, currency.element!!, "standard" , amountDouble, "direct") { amount ->
                    val amountTextView = activity.findViewById<EditText>(R.id.exchange_receive_amount)
                    amountTextView.setText("$amount ${activity.toTicker} - (estimated amount)")

                }
            }

        }
    }
}
