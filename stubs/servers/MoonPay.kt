// Stand-in for MoonPay's price API (https://api.moonpay.io/v3/currencies/nano/bid_price).
package servers

import org.json.JSONObject
import servers.Servers.Reply
import servers.Servers.Request
import servers.Servers.fail
import servers.Servers.ok

/** Setting: [prices], the NANO bid price per fiat currency (system property moonpay.nano.usd sets USD). */
object MoonPay {
    val prices = linkedMapOf("USD" to (System.getProperty("moonpay.nano.usd")?.toDouble() ?: 1.05), "EUR" to 0.97, "GBP" to 0.83)

    fun handle(r: Request): Reply = when {
        r.query["apiKey"].isNullOrBlank() -> fail(401, "Unauthorized")
        r.path == "/v3/currencies/nano/bid_price" -> ok(JSONObject(prices as Map<*, *>))
        else -> fail(404, "Not found")
    }
}
