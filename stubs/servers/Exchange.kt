// Stand-in for the ChangeNOW exchange API v2 (https://api.changenow.io/v2): currencies, range, estimated amount, create exchange, address validation.
package servers

import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSeeds
import org.json.JSONArray
import org.json.JSONObject
import servers.Servers.Reply
import servers.Servers.Request
import servers.Servers.fail
import servers.Servers.ok
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom

/**
 * Rates from its own table (USD price per coin, [usd]; a run may change it), a fee of [feeRate] and a
 * minimum deposit worth [minUsd]. Exchanges are kept in memory ([exchanges]); a NANO pay-in address is
 * a fresh jnano account whose seed the exchange keeps.
 */
object Exchange {
    class Coin(val ticker: String, val name: String, val network: String, val address: Regex?)
    class Trade(val id: String, val json: JSONObject, val payinSeed: ByteArray?)

    /**
     * Only these six coins are offered here, far fewer than ChangeNOW lists.
     */
    val coins = listOf(
        Coin("nano", "Nano", "nano", null),
        Coin("btc", "Bitcoin", "btc", Regex("^(bc1[02-9ac-hj-np-z]{25,62}|[13][1-9A-HJ-NP-Za-km-z]{25,34})$")),
        Coin("eth", "Ethereum", "eth", Regex("^0x[0-9a-fA-F]{40}$")),
        Coin("usdt", "Tether (ERC20)", "eth", Regex("^0x[0-9a-fA-F]{40}$")),
        Coin("ltc", "Litecoin", "ltc", Regex("^(ltc1[02-9ac-hj-np-z]{25,62}|[LM3][1-9A-HJ-NP-Za-km-z]{26,33})$")),
        Coin("xmr", "Monero", "xmr", Regex("^4[0-9AB][1-9A-HJ-NP-Za-km-z]{93}$")))
    val usd = HashMap<String, BigDecimal>()
    var feeRate = BigDecimal("0.005")
    var minUsd = BigDecimal("2")
    val exchanges = LinkedHashMap<String, Trade>()
    private val rnd = SecureRandom()

    fun reset() = synchronized(this) {
        exchanges.clear(); usd.clear()
        usd.putAll(mapOf("nano" to "1.05", "btc" to "43000", "eth" to "2300", "usdt" to "1", "ltc" to "70", "xmr" to "160")
            .mapValues { BigDecimal(it.value) })
    }

    fun valid(ticker: String, address: String): Boolean {
        val coin = coins.find { it.ticker == ticker } ?: return false
        return coin.address?.matches(address) ?: NanoAccounts.isValid(address)
    }

    private fun coin(q: Map<String, String>, side: String): Coin? =
        coins.find { it.ticker == q[side + "Currency"] && (q[side + "Network"].isNullOrEmpty() || q[side + "Network"] == it.network) }

    private fun minAmount(from: Coin) = minUsd.divide(usd[from.ticker], 8, RoundingMode.UP)

    /**
     * Amounts here come from the fixed USD table and a flat fee, not from ChangeNOW's live market
     * rates; for example, 10 nano at 1.05 with a 0.005 fee gives 10 × 1.05 × 0.995 / 43000, which
     * is 0.00024296 btc after rounding down to 8 places.
     */
    private fun estimate(from: Coin, to: Coin, amount: BigDecimal) =
        amount.multiply(usd[from.ticker]).multiply(BigDecimal.ONE - feeRate).divide(usd[to.ticker], 8, RoundingMode.DOWN)

    private fun pair(from: Coin, to: Coin, flow: String?) = JSONObject().put("fromCurrency", from.ticker).put("fromNetwork", from.network)
        .put("toCurrency", to.ticker).put("toNetwork", to.network).put("flow", flow ?: "standard")

    fun handle(r: Request): Reply = synchronized(this) {
        val q = if (r.method == "POST") r.form() else r.query
        if (r.path == "/v2/validate/address") {
            val ok = valid(q["currency"].orEmpty(), q["address"].orEmpty())
            return ok(JSONObject().put("result", ok).put("message", if (ok) JSONObject.NULL else "Invalid address"))
        }
        if (r.path == "/v2/exchange/currencies") return ok(JSONArray(coins.map {
            JSONObject().put("ticker", it.ticker).put("name", it.name).put("network", it.network)
                .put("hasExternalId", it.ticker == "xmr").put("isFiat", false).put("featured", true)
                .put("isStable", it.ticker == "usdt").put("supportsFixedRate", false).put("buy", true).put("sell", true)
        }))
        val from = coin(q, "from"); val to = coin(q, "to")
        if (from == null || to == null || from == to) return fail(400, "pair_is_inactive")
        // Any flow other than standard is refused here, whereas ChangeNOW also offers a fixed-rate
        // flow.
        if (q["flow"] != null && q["flow"] != "standard") return fail(400, "flow_is_not_supported")
        val min = minAmount(from)
        return when (r.path) {
            "/v2/exchange/range" -> ok(pair(from, to, q["flow"]).put("minAmount", min.toDouble()).put("maxAmount", JSONObject.NULL))
            "/v2/exchange/estimated-amount" -> {
                val amount = q["fromAmount"]?.toBigDecimalOrNull() ?: return fail(400, "fromAmount is required")
                if (amount < min) return fail(400, "deposit_too_small")
                ok(pair(from, to, q["flow"]).put("type", q["type"] ?: "direct").put("fromAmount", amount.toDouble())
                    .put("toAmount", estimate(from, to, amount).toDouble()).put("rateId", JSONObject.NULL))
            }
            "/v2/exchange" -> {
                if (r.method != "POST") return fail(405, "method not allowed")
                // Any non-blank key is accepted here; ChangeNOW rejects keys it did not issue.
                if (r.header("x-changenow-api-key").isNullOrBlank()) return fail(401, "Unauthorized")
                val amount = q["fromAmount"]?.toBigDecimalOrNull() ?: return fail(400, "fromAmount is required")
                if (amount < min) return fail(400, "deposit_too_small")
                val address = q["address"].orEmpty()
                if (!valid(to.ticker, address)) return fail(400, "not_valid_address")
                val refund = q["refundAddress"].orEmpty()
                if (refund.isNotEmpty() && !valid(from.ticker, refund)) return fail(400, "not_valid_refund_address")
                val seed = if (from.ticker == "nano") NanoSeeds.generateSeed() else null
                val payin = if (seed != null) NanoAccounts.createAccount(NanoKeys.createPublicKey(NanoKeys.createPrivateKey(seed, 0)))
                    else randomAddress(from)
                val id = ByteArray(7).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                val json = pair(from, to, "standard").put("id", id).put("type", q["type"] ?: "direct")
                    .put("fromAmount", amount.toDouble()).put("toAmount", estimate(from, to, amount).toDouble())
                    .put("payinAddress", payin).put("payoutAddress", address).put("refundAddress", refund).put("status", "waiting")
                exchanges[id] = Trade(id, json, seed)
                ok(json)
            }
            else -> fail(404, "Not found")
        }
    }

    // A deposit address in the coin's format (the stand-in has no chain of that coin).
    private fun randomAddress(coin: Coin): String {
        val b58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"; val b32 = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
        fun pick(set: String, n: Int) = String(CharArray(n) { set[rnd.nextInt(set.length)] })
        return when (coin.ticker) {
            "btc" -> "bc1q" + pick(b32, 38)
            "ltc" -> "ltc1q" + pick(b32, 38)
            "xmr" -> "4" + pick("AB", 1) + pick(b58, 93)
            else -> "0x" + pick("0123456789abcdef", 40)
        }
    }
}
