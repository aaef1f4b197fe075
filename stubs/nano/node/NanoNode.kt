// Stand-in for a Nano node: its JSON-RPC over HTTP (account_info, block_info, process, work_generate, work_validate, pending, pending_exists), ledger in memory.
package nano.node

import com.rfksystems.blake2b.Blake2b
import com.rfksystems.blake2b.security.Blake2bProvider
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoBlocks
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSignatures
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Security
import java.util.concurrent.ThreadLocalRandom

/**
 * A one-node ledger of state blocks. Blocks are checked as a node checks them (work, signature,
 * previous = the account's frontier, balance change against the pending amount) and are confirmed
 * at once. Settings: start(port, genesis, genesisBalanceRaw), where genesis is the genesis account or
 * a 64-hex seed whose index-0 key owns it; workThreshold (system property nano.node.workThreshold,
 * hex), kept low so work is quick to make. The app finds the node through the property nano.node.url.
 */
object NanoNode {
    private val ZERO = "0".repeat(64)

    var workThreshold: Long = java.lang.Long.parseUnsignedLong(System.getProperty("nano.node.workThreshold") ?: "fff0000000000000", 16)

    class Block(val account: String, val previous: String, val representative: String, val balance: BigInteger,
                val link: String, val signature: String, val work: String, val subtype: String,
                val amount: BigInteger, val height: Long, val time: Long) {
        var successor = ZERO
    }

    class Account(var frontier: String, val open: String, var balance: BigInteger, var representative: String,
                  var count: Long, var modified: Long)

    private val blocks = HashMap<String, Block>()
    private val accounts = HashMap<String, Account>()   // by public key (hex)
    private val pending = LinkedHashMap<String, String>()   // send hash -> destination public key
    private var server: HttpServer? = null

    /** Starts with a fresh ledger that holds only the genesis open block; returns the bound port. */
    @Synchronized
    fun start(port: Int, genesis: String, genesisBalanceRaw: String): Int {
        stop()
        useBlake2bProvider()
        blocks.clear(); accounts.clear(); pending.clear()
        val key = if (NanoAccounts.isValid(genesis)) null else NanoKeys.createPrivateKey(NanoHelper.toByteArray(genesis), 0)
        val pub = if (key == null) pubHex(genesis) else NanoHelper.toHex(NanoKeys.createPublicKey(key))
        val account = accountOf(pub)
        val balance = BigInteger(genesisBalanceRaw)
        val hash = NanoBlocks.hashStateBlock(account, ZERO, account, NanoAmount.ofRaw(balance.toBigDecimal()), pub)
        val sig = if (key == null) "0".repeat(128) else NanoSignatures.sign(key, hash)
        val now = now()
        // The genesis here is a state block, while a node's genesis is a legacy open block.
        blocks[hash] = Block(pub, ZERO, account, balance, pub, sig, work(pub), "open", balance, 1, now)
        accounts[pub] = Account(hash, hash, balance, account, 1, now)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { ex ->
            val reply = try {
                handle(JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8)))
            } catch (e: Exception) {
                JSONObject().put("error", "Unable to parse JSON")
            }
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        // handlers on their own threads, so stopping the server never waits on a call that waits on this ledger
        http.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.start()
        server = http
        return http.address.port
    }

    /**
     * jnano signs with MessageDigest "BLAKE2B-512". Under Robolectric the Bouncy Castle provider answers
     * that name with a digest called "BLAKE2b", which EdDSA refuses; so put jnano's own provider first.
     */
    fun useBlake2bProvider() {
        Security.removeProvider("BLAKE2B")
        Security.insertProviderAt(Blake2bProvider(), 1)
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** One RPC call, as the HTTP endpoint answers it. */
    @Synchronized
    fun handle(req: JSONObject): JSONObject = try {
        when (req.optString("action")) {
            "account_info" -> accountInfo(req)
            "block_info" -> blockInfo(req)
            "process" -> process(req)
            "work_generate" -> {
                val hash = hex(req.getString("hash"))
                // Any difficulty or multiplier in the request is ignored, and the work only has to
                // meet workThreshold.
                val w = work(hash)
                // The multiplier here is always 1.0, whereas a node reports the ratio of the
                // difficulty to its base difficulty.
                JSONObject().put("work", w).put("difficulty", difficulty(hash, w)).put("multiplier", "1.0").put("hash", hash)
            }
            "work_validate" -> {
                val hash = hex(req.getString("hash"))
                val ok = workValid(hash, req.getString("work"))
                // Both flags come from the one workThreshold; a node checks valid_all against the
                // send threshold and valid_receive against the lower receive threshold.
                JSONObject().put("valid_all", if (ok) "1" else "0").put("valid_receive", if (ok) "1" else "0")
                    .put("difficulty", difficulty(hash, req.getString("work"))).put("multiplier", "1.0")
            }
            "pending", "receivable" -> receivable(req)
            "pending_exists", "receivable_exists" -> {
                val hash = hex(req.getString("hash"))
                if (blocks[hash] == null) err("Block not found")
                else JSONObject().put("exists", if (pending.containsKey(hash)) "1" else "0")
            }
            else -> err("Unknown command")
        }
    } catch (e: BadInput) {
        err(e.message!!)
    }

    private class BadInput(message: String) : Exception(message)

    private fun err(message: String) = JSONObject().put("error", message)

    private fun now() = System.currentTimeMillis() / 1000

    private fun accountOf(pub: String) = NanoAccounts.createAccount(NanoHelper.toByteArray(pub))

    private fun pubHex(account: String): String {
        if (!NanoAccounts.isValid(account)) throw BadInput("Bad account number")
        return NanoHelper.toHex(NanoAccounts.toPublicKey(account))
    }

    // A hash or a link: up to 64 hex digits, left-padded with zeros as a node reads them.
    private fun hex(text: String): String {
        if (text.isEmpty() || text.length > 64 || !text.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) throw BadInput("Bad block hash")
        return text.padStart(64, '0').uppercase()
    }

    private fun workValue(root: String, work: String): Long {
        val b = Blake2b(null, 8, null, null)
        val w = NanoHelper.reverse(NanoHelper.toByteArray(work.padStart(16, '0')))
        val r = NanoHelper.toByteArray(root)
        b.update(w, 0, w.size); b.update(r, 0, r.size)
        val out = ByteArray(8)
        b.digest(out, 0)
        return ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).long
    }

    private fun difficulty(root: String, work: String) = java.lang.Long.toHexString(workValue(root, work))

    private fun workValid(root: String, work: String) =
        work.length in 1..16 && work.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' } &&
            java.lang.Long.compareUnsigned(workValue(root, work), workThreshold) >= 0

    private fun work(root: String): String {
        var w = ThreadLocalRandom.current().nextLong()
        while (true) {
            val text = java.lang.Long.toHexString(w).padStart(16, '0')
            if (workValid(root, text)) return text
            w++
        }
    }

    private fun accountInfo(req: JSONObject): JSONObject {
        val pub = pubHex(req.getString("account"))
        val acc = accounts[pub] ?: return err("Account not found")
        val json = JSONObject().put("frontier", acc.frontier).put("open_block", acc.open)
            .put("representative_block", acc.frontier).put("balance", acc.balance.toString())
            .put("modified_timestamp", acc.modified.toString()).put("block_count", acc.count.toString())
            .put("account_version", "0").put("confirmation_height", acc.count.toString())
            .put("confirmation_height_frontier", acc.frontier)
        // A node also answers weight=true with the account's voting weight, but that option is
        // ignored here.
        if (req.optString("representative") == "true") json.put("representative", acc.representative)
        if (req.optString("pending") == "true" || req.optString("receivable") == "true") {
            val sum = pendingFor(pub).fold(BigInteger.ZERO) { s, h -> s + blocks[h]!!.amount }
            json.put("pending", sum.toString()).put("receivable", sum.toString())
        }
        return json
    }

    private fun pendingFor(pub: String) = pending.filterValues { it == pub }.keys

    private fun contents(hash: String, b: Block) = JSONObject().put("type", "state").put("account", accountOf(b.account))
        .put("previous", b.previous).put("representative", b.representative).put("balance", b.balance.toString())
        .put("link", b.link).put("link_as_account", accountOf(b.link)).put("signature", b.signature).put("work", b.work)

    private fun blockInfo(req: JSONObject): JSONObject {
        val hash = hex(req.getString("hash"))
        val b = blocks[hash] ?: return err("Block not found")
        val json = JSONObject().put("block_account", accountOf(b.account)).put("amount", b.amount.toString())
            .put("balance", b.balance.toString()).put("height", b.height.toString())
            .put("local_timestamp", b.time.toString()).put("successor", b.successor).put("confirmed", "true")
            .put("subtype", b.subtype)
        val c = contents(hash, b)
        return json.put("contents", if (req.optString("json_block") == "true") c else c.toString())
    }

    private fun receivable(req: JSONObject): JSONObject {
        val pub = pubHex(req.getString("account"))
        val threshold = BigInteger(req.optString("threshold", "0").ifEmpty { "0" })
        val count = req.optString("count", "").toIntOrNull() ?: Int.MAX_VALUE
        // Hashes come back in send order, and a node's sorting option, which orders them by
        // amount, is not applied.
        val hashes = pendingFor(pub).filter { blocks[it]!!.amount >= threshold }.take(count)
        if (!req.has("threshold") && req.optString("source") != "true") return JSONObject().put("blocks", JSONArray(hashes))
        val map = JSONObject()
        for (h in hashes) {
            val amount = blocks[h]!!.amount.toString()
            map.put(h, if (req.optString("source") == "true") JSONObject().put("amount", amount).put("source", accountOf(blocks[h]!!.account)) else amount)
        }
        return JSONObject().put("blocks", map)
    }

    private fun process(req: JSONObject): JSONObject {
        val raw = req.get("block")
        val j = if (raw is JSONObject) raw else JSONObject(raw.toString())
        val account: String; val previous: String; val rep: String; val balance: BigInteger; val link: String
        val signature = j.optString("signature"); val workText = j.optString("work")
        try {
            // Legacy block types get Block is invalid here, whereas a node parses them and judges
            // them against the account's epoch.
            if (j.getString("type") != "state") throw BadInput("")
            account = j.getString("account"); previous = hex(j.getString("previous")); rep = j.getString("representative")
            balance = BigInteger(j.getString("balance"))
            val l = j.getString("link")
            link = if (NanoAccounts.isValid(l)) pubHex(l) else hex(l)
            if (!NanoAccounts.isValid(account) || !NanoAccounts.isValid(rep) || balance.signum() < 0) throw BadInput("")
            if (signature.length != 128) throw BadInput("")
        } catch (e: Exception) {
            return err("Block is invalid")
        }
        val pub = pubHex(account)
        // One threshold serves every subtype, whereas a node asks less work of receive and open
        // blocks.
        if (!workValid(if (previous == ZERO) pub else previous, workText)) return err("Block work is less than threshold")
        val prevBalance = if (previous == ZERO) BigInteger.ZERO else blocks[previous]?.balance ?: return err("Gap previous block")
        // A node also accepts the epoch subtype and epoch blocks, but here epoch falls through to
        // Invalid block subtype.
        when (req.optString("subtype", "")) {
            "" -> {}
            "send" -> if (balance >= prevBalance) return err("Invalid block balance for given subtype")
            "receive", "open" -> {
                if (balance <= prevBalance) return err("Invalid block balance for given subtype")
                if ((previous == ZERO) != (req.getString("subtype") == "open")) return err("Invalid previous block for given subtype")
            }
            "change" -> if (balance != prevBalance) return err("Invalid block balance for given subtype")
            else -> return err("Invalid block subtype")
        }
        val hash = NanoBlocks.hashStateBlock(account, previous, rep, NanoAmount.ofRaw(balance.toBigDecimal()), link)
        if (blocks.containsKey(hash)) return err("Old block")
        if (!NanoSignatures.isValid(account, hash, signature)) return err("Bad signature")
        val acc = accounts[pub]
        if (acc == null && previous != ZERO) return err("Gap previous block")
        // The force option, which lets a node settle a fork in favour of the new block, is
        // ignored, so a fork is always refused here.
        if (acc != null && previous == ZERO) return err("Fork")
        if (acc != null && previous != acc.frontier) return err("Fork")
        val subtype = when {
            balance < prevBalance -> "send"
            link != ZERO -> {
                val source = blocks[link] ?: return err("Gap source block")
                if (pending[link] != pub) return err("Unreceivable")
                if (balance - prevBalance != source.amount) return err("Balance and amount delta do not match")
                if (acc == null) "open" else "receive"
            }
            balance != prevBalance || acc == null -> return err("Balance and amount delta do not match")
            else -> "change"
        }
        val now = now()
        blocks[hash] = Block(pub, previous, rep, balance, link, signature.uppercase(), workText, subtype,
            (balance - prevBalance).abs(), (acc?.count ?: 0) + 1, now)
        blocks[previous]?.successor = hash
        when (subtype) {
            "send" -> pending[hash] = link
            "open", "receive" -> pending.remove(link)
        }
        if (acc == null) accounts[pub] = Account(hash, hash, balance, rep, 1, now)
        else { acc.frontier = hash; acc.balance = balance; acc.representative = rep; acc.count++; acc.modified = now }
        return JSONObject().put("hash", hash)
    }
}
