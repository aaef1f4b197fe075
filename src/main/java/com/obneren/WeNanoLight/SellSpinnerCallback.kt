/*
 * Fills the sell-side spinner from the fetched currency list, mirroring the buy-side callback but
 * with NANO as the source. It records the default selection as selectedCurrency, sets the pair
 * from NANO into that currency, and requests exchange limits to show the minimum as a hint. A null
 * list shows a retry message.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.obneren.WeNanoLight.Models.CryptoCurrency
import java.math.BigDecimal

class SellSpinnerCallback(private val activity: ExchangeActivity, private val sellSpinner: Spinner) : (ArrayList<CryptoCurrency>?, Array<String>?) -> Unit {
    override fun invoke(currencies: ArrayList<CryptoCurrency>?, names: Array<String>?) {
        if (names != null && currencies != null) {
            activity.tickerArray = names
            activity.currenciesArray = currencies
            val adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, activity.tickerArray)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sellSpinner.adapter = adapter
            sellSpinner.onItemSelectedListener = activity
            // The spinner position indexes currenciesArray, so the names array must list
            // currencies in the same order. The selectedCurrency set here is what the amount and
            // address watchers read.
            val currency = activity.currenciesArray[sellSpinner.selectedItemPosition]
            activity.selectedCurrency = currency
            activity.fromTicker = "NANO"
            activity.toTicker = currency.ticker
            activity.changeNow.getMinMaxAmount("NANO", "NANO", currency.ticker, currency.network,"standard") { min: BigDecimal?, max: BigDecimal? ->
                activity.findViewById<EditText>(R.id.exchange_send_amount).hint = "min ".plus(min)
                Log.d(activity.tag, "Max: $max, Min: $min")
            }
        } else {
            val outputLabel = activity.findViewById<TextView>(R.id.exchange_status_label)
            outputLabel.text = "Failed to get data from ChangeNow, try later"
        }
    }
}
