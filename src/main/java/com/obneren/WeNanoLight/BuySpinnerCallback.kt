/*
 * Fills the buy-side spinner with the currency list fetched from ChangeNOW, and stores the names
 * and currencies on the ExchangeActivity so its selection handler can index them. It then sets the
 * pair from the selected currency into NANO and requests min/max limits, showing the minimum as
 * the send field's hint. A null list shows a retry message instead.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.obneren.WeNanoLight.Models.CryptoCurrency
import java.math.BigDecimal

class BuySpinnerCallback(private val activity: ExchangeActivity, private val buySpinner: Spinner) : (ArrayList<CryptoCurrency>?, Array<String>?) -> Unit {
    override fun invoke(currencies: ArrayList<CryptoCurrency>?, names: Array<String>?) {
        if (names != null && currencies != null) {
            activity.tickerArray = names
            activity.currenciesArray = currencies
            val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, activity.tickerArray)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            buySpinner.adapter = adapter
            buySpinner.onItemSelectedListener = activity
            // The spinner position indexes currenciesArray, which assumes the names array lists
            // currencies in the same order. Unlike the sell side, selectedCurrency is not set
            // here.
            val currency = activity.currenciesArray[buySpinner.selectedItemPosition]
            activity.toTicker = "NANO"
            activity.fromTicker = currency.ticker
            activity.changeNow.getMinMaxAmount(currency.ticker, currency.network, "NANO", "NANO","standard") { min: BigDecimal?, max: BigDecimal? ->
                activity.findViewById<EditText>(R.id.exchange_send_amount).hint = "min ".plus(min)
                Log.d(activity.tag, "Max: $max, Min: $min")
            }
        } else {
            val statusLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
            statusLabel.text = "Failed to get data from ChangeNow, try later"
        }
    }
}
