package com.obneren.WeNanoLight.Helpers

import android.content.Context
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Models.ChangeNowTransaction
import com.obneren.WeNanoLight.Models.CryptoCurrency
import java.math.BigDecimal

/**
 * The ChangeNOW exchange (API v2). Tickers and networks are sent in lower case; every answer
 * arrives through the completion, with null when the request failed.
 */
class ChangeNow(context: Context) {

    private val api = API(context)

    /**
     * The currencies that can be swapped for NANO (isBuy) or that NANO can be swapped into, with
     * their tickers for display.
     */
    fun getAvailableTokens(isBuy: Boolean, completion: (ArrayList<CryptoCurrency>?, Array<String>?) -> Unit) {
        api.getArrayReqChangeNow("$BASE/exchange/currencies?active=true&flow=standard") { response, _ ->
            if (response == null) return@getArrayReqChangeNow completion(null, null)
            val currencies = ArrayList<CryptoCurrency>()
            for (i in 0 until response.length()) {
                val item = response.getJSONObject(i)
                val currency = CryptoCurrency(item.getString("ticker").uppercase(), item.optString("name"),
                    item.optBoolean("hasExternalId"), item.optString("network").uppercase(),
                    item.optBoolean("buy"), item.optBoolean("sell"))
                // Buying NANO sells the other currency; selling NANO buys it.
                if (currency.ticker != "NANO" && (if (isBuy) currency.sell else currency.buy)) currencies.add(currency)
            }
            completion(currencies, currencies.map { it.ticker }.toTypedArray())
        }
    }

    fun getMinMaxAmount(fromTicker: String, fromNetwork: String, toTicker: String, toNetwork: String, flow: String,
                        completion: (BigDecimal?, BigDecimal?) -> Unit) {
        val url = "$BASE/exchange/range?fromCurrency=${fromTicker.lowercase()}&toCurrency=${toTicker.lowercase()}" +
                "&fromNetwork=${fromNetwork.lowercase()}&toNetwork=${toNetwork.lowercase()}&flow=$flow"
        api.getObjectReqChangeNow(url) { response, _ ->
            if (response == null || response.isNull("minAmount")) return@getObjectReqChangeNow completion(null, null)
            val max = if (response.isNull("maxAmount")) null else BigDecimal(response.get("maxAmount").toString())
            completion(BigDecimal(response.get("minAmount").toString()), max)
        }
    }

    // The amount `to` is estimated to give for `amount` of `from`; null below the minimum.
    fun getEstimatedAmount(from: CryptoCurrency, to: CryptoCurrency, flow: String, amount: Double, type: String,
                           completion: (Double?) -> Unit) {
        val url = "$BASE/exchange/estimated-amount?fromCurrency=${from.ticker.lowercase()}&toCurrency=${to.ticker.lowercase()}" +
                "&fromAmount=$amount&fromNetwork=${from.network.lowercase()}&toNetwork=${to.network.lowercase()}&flow=$flow&type=$type"
        api.getObjectReqChangeNow(url) { response, _ ->
            completion(if (response == null || response.isNull("toAmount")) null else response.getDouble("toAmount"))
        }
    }

    /**
     * Creates an exchange of amount `from` into `to`, paid out to address; refunds go to
     * refundAddress.
     */
    fun startExchange(from: CryptoCurrency, to: CryptoCurrency, amount: Double, address: String, refundAddress: String,
                      completion: (ChangeNowTransaction?) -> Unit) {
        val params = mapOf(
            "fromCurrency" to from.ticker.lowercase(), "toCurrency" to to.ticker.lowercase(),
            "fromNetwork" to from.network.lowercase(), "toNetwork" to to.network.lowercase(),
            "fromAmount" to amount.toString(), "address" to address, "refundAddress" to refundAddress,
            "flow" to "standard", "type" to "direct")
        api.postReqChangeNow("$BASE/exchange", API_KEY, params) { response, _ ->
            val json = try { response?.let { org.json.JSONObject(it) } } catch (e: org.json.JSONException) { null }
            if (json == null || !json.has("id")) return@postReqChangeNow completion(null)
            completion(ChangeNowTransaction(json.optString("payinAddress"), json.optString("payoutAddress"),
                json.optString("fromCurrency"), json.optString("toCurrency"), json.optString("refundAddress"),
                json.getString("id"), json.optDouble("fromAmount", amount), json.optDouble("toAmount", 0.0)))
        }
    }

    // Whether address is a valid address for ticker, with the service's message.
    fun validateAddress(address: String, ticker: String, completion: (Boolean, String) -> Unit) {
        api.getObjectReqChangeNow("$BASE/validate/address?currency=${ticker.lowercase()}&address=$address") { response, _ ->
            if (response == null) return@getObjectReqChangeNow completion(false, "No response from ChangeNow")
            completion(response.optBoolean("result"), response.optString("message"))
        }
    }

    companion object {
        private const val BASE = "https://api.changenow.io/v2"
        private const val API_KEY = "YOUR_CHANGENOW_API_KEY"
    }
}
