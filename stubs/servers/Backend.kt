// Stand-in for the app's backend (https://api.spotpay.example/v1/...): spots, payouts, refunds, nonces, verification state, MoonPay signing, teleports, notifications, business promotions.
package servers

import com.google.android.gms.safetynet.SafetyNet
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoBlocks
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSeeds
import com.rotilho.jnano.commons.NanoSignatures
import nano.node.NanoNode
import org.json.JSONArray
import org.json.JSONObject
import servers.Servers.Reply
import servers.Servers.Request
import servers.Servers.fail
import servers.Servers.ok
import java.math.BigDecimal
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Every call needs an IDToken header that FirebaseAuth.uidForToken knows, and acts for that user's
 * account only. Spot accounts: spots/create makes a seed with jnano; the spot document keeps it
 * encrypted (encryptedSeed, iv) under an AES key that lives only in this object's memory. Blocks go
 * to the Nano node stand-in (NanoNode.handle), data to the Firestore stand-in.
 * Settings: [moonPaySecret] (system property moonpay.secret), [attestationMaxAgeMs].
 */
object Backend {
    private val ZERO = "0".repeat(64)
    private val DENOM = BigDecimal.TEN.pow(30)
    private val rnd = SecureRandom()
    private lateinit var seedKey: SecretKey
    private val nonces = HashMap<String, String>()   // uid -> last nonce from generateNonce
    var moonPaySecret = System.getProperty("moonpay.secret") ?: "stand-in-moonpay-secret"
    var attestationMaxAgeMs = 10 * 60 * 1000L
    private val db get() = FirebaseFirestore.getInstance()

    /** Spot chat teleports: NANO per week, and the app's share of it. */
    var teleportPrice = 1.0
    var teleportCut = 0.1
    private val teleports = HashMap<String, Long>()   // "spot/account" -> end (s)
    /** Notifications sent (the push service's outbox), with the sender's account under "from". */
    val notifications = ArrayList<JSONObject>()

    fun reset() = synchronized(this) {
        seedKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey(); nonces.clear(); teleports.clear(); notifications.clear()
    }

    private class Refused(val reply: Reply) : Exception()

    fun handle(r: Request): Reply = synchronized(this) {
        val uid = FirebaseAuth.uidForToken(r.header("IDToken")) ?: return fail(401, "Unauthorized")
        val me = accountOf(uid)
        try {
            val b = if (r.body.trimStart().startsWith("{")) r.json() else JSONObject(r.form())
            when (r.path) {
                "/v1/spots/create" -> create(me, b)
                "/v1/spots/generateNonce" -> ok(JSONObject().put("nonce", nonce(uid)))
                "/v1/spots/payoutAndroid" -> payoutAndroid(uid, me, b)
                "/v1/spots/payoutCheckRequest" -> payoutCheck(me, b)
                "/v1/spots/payoutRequest" -> payoutRequest(me, b)
                "/v1/spots/pending" -> pending(b)
                "/v1/spots/refund" -> refund(me, b)
                "/v1/twilio/checkVerification" -> checkVerification(me, b)
                "/v1/moonPay/signBuyRequest" -> signBuyRequest(me, b)
                "/v1/business/getPayout" -> businessPayout(uid, me, b)
                "/v1/spotchat/checkTeleport" -> checkTeleport(me, b)
                "/v1/spotchat/buyinTeleport" -> buyinTeleport(me, b)
                "/v1/notify/basicNotification" -> notify(me, b)
                "/v1/business/signupPromo" -> signupPromo(me, b)
                "/v1/business/canbuyPromo" -> canBuyPromo(me, b)
                "/v1/business/registerPromoBuyin" -> registerPromoBuyin(me, b)
                "/v1/business/confirmPromoDelivered" -> confirmPromoDelivered(me, b)
                "/v1/business/endedPromo" -> endedPromo(me, b)
                "/v1/business/getSignups" -> getSignups(me, b)
                else -> fail(404, "Not found")
            }
        } catch (e: Refused) {
            e.reply
        }
    }

    /** The account a uid signed up with: the stand-in auth keeps accounts by e-mail, made as "<account>@mail.example". */
    private fun accountOf(uid: String): String? {
        val field = FirebaseAuth::class.java.getDeclaredField("accounts").apply { isAccessible = true }
        val accounts = field.get(null) as Map<*, *>
        return synchronized(accounts) {
            accounts.values.firstOrNull { a -> a!!.javaClass.getDeclaredField("uid").apply { isAccessible = true }.get(a) == uid }
        }?.let { a -> (a.javaClass.getDeclaredField("email").apply { isAccessible = true }.get(a) as String).substringBefore('@') }
    }

    private fun refuse(status: Int, message: String): Nothing = throw Refused(fail(status, message))
    private fun mine(me: String?, account: String?) { if (me == null || me != account) refuse(403, "Not allowed for this account") }

    // ---- spot accounts and blocks ----

    private fun crypt(mode: Int, iv: ByteArray, data: ByteArray) =
        Cipher.getInstance("AES/CBC/PKCS5Padding").run { init(mode, seedKey, IvParameterSpec(iv)); doFinal(data) }

    private fun accountFor(key: ByteArray) = NanoAccounts.createAccount(NanoKeys.createPublicKey(key))

    /** The spot's private key from its encrypted seed, refused unless it opens to that very account. */
    private fun spotKey(account: String, encryptedSeed: String?, iv: String?): ByteArray {
        val seed = try { crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(iv), Base64.getDecoder().decode(encryptedSeed)) } catch (e: Exception) { null }
        val key = seed?.let { NanoKeys.createPrivateKey(it, 0) }
        if (key == null || accountFor(key) != account) refuse(403, "Spot key does not match the spot")
        return key
    }

    private fun rpc(vararg kv: Pair<String, Any>) = NanoNode.handle(JSONObject(mapOf(*kv)))

    private fun publish(key: ByteArray, balance: BigInteger, link: String): String {
        val account = accountFor(key)
        val info = rpc("action" to "account_info", "account" to account, "representative" to "true")
        val previous = if (info.has("error")) ZERO else info.getString("frontier")
        val rep = if (info.has("error")) account else info.getString("representative")
        val hash = NanoBlocks.hashStateBlock(account, previous, rep, NanoAmount.ofRaw(balance.toBigDecimal()), link)
        val root = if (previous == ZERO) NanoHelper.toHex(NanoKeys.createPublicKey(key)) else previous
        val work = rpc("action" to "work_generate", "hash" to root).getString("work")
        val block = JSONObject().put("type", "state").put("account", account).put("previous", previous).put("representative", rep)
            .put("balance", balance.toString()).put("link", link).put("signature", NanoSignatures.sign(key, hash)).put("work", work)
        val res = rpc("action" to "process", "block" to block)
        if (res.has("error")) refuse(502, "Node refused the block: " + res.getString("error"))
        return res.getString("hash")
    }

    private fun balanceOf(account: String) = rpc("action" to "account_info", "account" to account).optString("balance", "0").toBigInteger()

    /** Receives every pending send to the spot's account; answers the balance after. */
    private fun receiveAll(key: ByteArray): BigInteger {
        val account = accountFor(key)
        var balance = balanceOf(account)
        val blocks = rpc("action" to "pending", "account" to account, "source" to "true").optJSONObject("blocks") ?: JSONObject()
        for (hash in blocks.keys()) {
            balance += blocks.getJSONObject(hash).getString("amount").toBigInteger()
            publish(key, balance, hash)
        }
        return balance
    }

    private fun send(key: ByteArray, to: String, amount: BigInteger): String {
        val balance = receiveAll(key)
        if (amount.signum() <= 0 || balance < amount) refuse(409, "Spot has insufficient funds")
        return publish(key, balance - amount, NanoHelper.toHex(NanoAccounts.toPublicKey(to)))
    }

    private fun nano(raw: BigInteger) = raw.toBigDecimal().divide(DENOM).toDouble()
    private fun raw(nano: Double) = nano.toBigDecimal().times(DENOM).toBigInteger()

    // ---- spots ----

    private fun spot(account: String): DocumentSnapshot {
        val doc = db.collection("spots").document(account).get().result
        if (!doc.exists()) refuse(404, "No such spot")
        return doc
    }

    private fun create(me: String?, b: JSONObject): Reply {
        mine(me, b.optString("hostAccount"))
        val initial = b.optDouble("initialAmount"); val minPayout = b.optDouble("minPayout")
        val lat = b.optDouble("latitude"); val lng = b.optDouble("longitude"); val months = b.optInt("duration")
        if (b.optString("title").isBlank() || !(initial > 0) || !(minPayout > 0) || minPayout > initial || months < 1 ||
            !(lat in -90.0..90.0) || !(lng in -180.0..180.0) || b.optInt("distancePayout") <= 0) refuse(400, "Invalid spot")
        val (account, encryptedSeed, iv) = newSpotAccount()
        val now = System.currentTimeMillis() / 1000
        val doc = hashMapOf<String, Any>("spotAccount" to account, "title" to b.getString("title").trim(), "address" to "",
            "hostedAccount" to me!!, "refundAccount" to me, "initialAmount" to initial, "remainingAmount" to 0.0,
            "minPayout" to minPayout, "nrOfPayouts" to 0, "totalPayedOut" to 0.0, "timeStarted" to now,
            "timeEnds" to now + months * 30L * 86400, "locationLatitude" to lat, "locationLongitude" to lng,
            "geoPoint" to GeoPoint(lat, lng), "distancePayout" to b.optInt("distancePayout").toLong(),
            "daysBetweenPayout" to b.optDouble("daysBetweenPayout", 1.0), "isPublic" to true, "active" to false,
            "removed" to false, "allowContributions" to false, "encryptedSeed" to encryptedSeed,
            "iv" to iv, "lastAction" to now)
        for (k in listOf("isGlobal", "payoutRestriction", "payoutContentRequirement", "chatRestriction", "allowContent", "moderateContent", "hasMarketplace", "hasWeNanoMarket"))
            doc[k] = b.optBoolean(k)
        for (k in listOf("chatLocalization", "payoutContentType", "verificationInstructions")) doc[k] = b.optString(k)
        db.collection("spots").document(account).set(doc)
        return ok(JSONObject().put("address", account))
    }

    /**
     * Receives the spot's funds. A paused spot (inactive, not removed) is active again once its balance would
     * start a spot as SetUpSpotActivity asks before activateSpot: at least 0.1 Nano and ten payouts.
     */
    private fun pending(b: JSONObject): Reply {
        val account = b.optString("account")
        val doc = spot(account)
        val balance = receiveAll(spotKey(account, b.optString("encryptedSeed"), b.optString("iv")))
        val resume = doc.getBoolean("active") != true && doc.getBoolean("removed") != true &&
            balance >= raw(0.1) && balance >= raw(doc.getDouble("minPayout") ?: 0.0) * BigInteger.TEN
        db.collection("spots").document(account).update(mapOf("remainingAmount" to nano(balance)) + if (resume) mapOf("active" to true) else emptyMap())
        return ok(JSONObject().put("balance", balance.toString()))
    }

    private fun refund(me: String?, b: JSONObject): Reply {
        val account = b.optString("account")
        val doc = spot(account)
        mine(me, doc.getString("hostedAccount"))
        val key = spotKey(account, b.optString("encryptedSeed"), b.optString("iv"))
        val balance = receiveAll(key)
        val hash = if (balance.signum() > 0) publish(key, BigInteger.ZERO, NanoHelper.toHex(NanoAccounts.toPublicKey(doc.getString("refundAccount") ?: me!!))) else ""
        db.collection("spots").document(account).update(mapOf("remainingAmount" to 0.0, "active" to false, "removed" to true))
        return ok(JSONObject().put("hash", hash).put("refunded", balance.toString()))
    }

    private fun nonce(uid: String): String {
        val n = Base64.getEncoder().encodeToString(ByteArray(24).also { rnd.nextBytes(it) })
        nonces[uid] = n
        return n
    }

    /** Why this device may not be paid from the spot now, or null. */
    private fun payoutBar(doc: DocumentSnapshot, receiver: String, deviceID: String): String? {
        if (doc.getBoolean("active") != true || doc.getBoolean("removed") == true) return "Spot is not active"
        if (((doc["timeEnds"] as? Number)?.toLong() ?: 0) < System.currentTimeMillis() / 1000) return "Spot has ended"
        return paidLately(doc, receiver, deviceID)
    }

    private fun paidLately(doc: DocumentSnapshot, receiver: String, deviceID: String): String? {
        val since = System.currentTimeMillis() / 1000 - ((doc.getDouble("daysBetweenPayout") ?: 0.0) * 86400).toLong()
        val earlier = db.collection("spotPayOuts").whereEqualTo("spotAccount", doc.getString("spotAccount")).get().result
            .any { (it["account"] == receiver || (deviceID.isNotEmpty() && it["deviceID"] == deviceID)) && ((it["payoutTime"] as? Long) ?: 0) > since }
        return if (earlier) "Already payed out from this spot, try again later" else null
    }

    private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val a = Math.pow(Math.sin((p2 - p1) / 2), 2.0) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2.0)
        return 2 * 6371000 * Math.asin(Math.sqrt(a))
    }

    private fun payOut(doc: DocumentSnapshot, key: ByteArray, receiver: String, deviceID: String, lat: Double, lng: Double, dist: Double,
                       amount: BigInteger = raw(doc.getDouble("minPayout") ?: 0.0)): String {
        val hash = send(key, receiver, amount)
        val account = doc.getString("spotAccount")!!
        db.collection("spotPayOuts").add(hashMapOf("spotAccount" to account, "hostAccount" to doc.getString("hostedAccount"),
            "account" to receiver, "type" to "payout", "isPublic" to (doc.getBoolean("isPublic") ?: true), "payout" to nano(amount).toString(), "amount" to nano(amount).toString(),
            "payoutHash" to hash, "payoutTime" to System.currentTimeMillis() / 1000, "deviceID" to deviceID,
            "distanceWhenPayed" to dist.toLong(), "spotRange" to ((doc["distancePayout"] as? Number)?.toLong() ?: 0L),
            "latitude" to lat.toString(), "longitude" to lng.toString()))
        doc.reference.update(mapOf("remainingAmount" to nano(balanceOf(account)),
            "nrOfPayouts" to ((doc["nrOfPayouts"] as? Number)?.toLong() ?: 0) + 1,
            "totalPayedOut" to (doc.getDouble("totalPayedOut") ?: 0.0) + nano(amount), "lastAction" to System.currentTimeMillis() / 1000))
        return hash
    }

    /** A SafetyNet token from this device for this user (nonce = uid + random), fresh, for the app's package, with integrity. */
    private fun attested(uid: String, b: JSONObject): Boolean {
        val att = SafetyNet.verify(b.optString("attestationToken")) ?: return false
        val nonce = runCatching { Base64.getDecoder().decode(att.optString("nonce")) }.getOrNull() ?: return false
        return String(nonce, Charsets.ISO_8859_1).startsWith(uid) && att.optString("apkPackageName") == b.optString("wenanoPackage") &&
            att.optBoolean("basicIntegrity") && att.optBoolean("ctsProfileMatch") &&
            System.currentTimeMillis() - att.optLong("timestampMs") <= attestationMaxAgeMs
    }

    /**
     * A business spot (businessSpot/{account}; the dashboard that sets it up is not in the app: a run
     * makes its account with [newSpotAccount] and stores encryptedSeed/iv there). Pays fixedPayoutAmount,
     * or the balance times payoutPercentage (a fraction, as BusinessActivity.getPayoutAmount reads it) kept
     * within 0.01-1.0 Nano, to a user at the business who knows its secret word.
     */
    private fun businessPayout(uid: String, me: String?, b: JSONObject): Reply {
        fun failed(error: String) = ok(JSONObject().put("status", "failed").put("payedOut", false).put("error", error))
        val account = b.optString("account"); val receiver = b.optString("receiver")
        mine(me, receiver)
        val doc = db.collection("businessSpot").document(account).get().result
        if (!doc.exists() || doc.getString("businessID") != b.optString("id")) refuse(404, "No such business spot")
        if (doc.getBoolean("active") != true) return failed("Spot is not active")
        if (b.optString("secretWord").trim().lowercase() != doc.getString("secretWord")?.trim()?.lowercase()) return failed("Wrong secret word")
        if (!attested(uid, b)) return failed("Device could not be verified")
        val biz = db.collection("business").document(b.optString("id")).get().result
        val lat = b.optDouble("latitude"); val lng = b.optDouble("longitude")
        val dist = distance(lat, lng, biz.getDouble("latitude") ?: 0.0, biz.getDouble("longitude") ?: 0.0)
        if (!(dist <= ((doc["distancePayout"] as? Number)?.toDouble() ?: 0.0))) return failed("You are not at the business")
        val deviceID = b.optString("deviceIDV2")
        paidLately(doc, receiver, deviceID)?.let { return failed(it) }
        val key = spotKey(account, doc.getString("encryptedSeed"), doc.getString("iv"))
        val amount = if (doc.getBoolean("fixedPayout") == true) raw(doc.getDouble("fixedPayoutAmount") ?: 0.0)
            else receiveAll(key).toBigDecimal().multiply((doc.getDouble("payoutPercentage") ?: 0.0).toBigDecimal()).toBigInteger().coerceIn(raw(0.01), raw(1.0))
        return try {
            val hash = payOut(doc, key, receiver, deviceID, lat, lng, dist, amount)
            ok(JSONObject().put("status", "success").put("payedOut", true).put("sendHash", hash).put("amount", nano(amount).toString()).put("error", ""))
        } catch (e: Refused) { failed(JSONObject(e.reply.body).getString("error")) }
    }

    /** A new spot account for a run to set up a spot the app does not create: (account, encryptedSeed, iv). */
    fun newSpotAccount(): Triple<String, String, String> = synchronized(this) {
        val seed = NanoSeeds.generateSeed(); val iv = ByteArray(16).also { rnd.nextBytes(it) }
        Triple(accountFor(NanoKeys.createPrivateKey(seed, 0)), Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, iv, seed)),
            Base64.getEncoder().encodeToString(iv))
    }

    private fun payoutAndroid(uid: String, me: String?, b: JSONObject): Reply {
        fun refusal(error: String, fallback: Boolean) = ok(JSONObject().put("error", error).put("fallback", fallback))
        val account = b.optString("account"); val receiver = b.optString("receiver")
        mine(me, receiver)
        val doc = spot(account)
        val key = spotKey(account, b.optString("encryptedSeed"), b.optString("iv"))
        val deviceID = b.optString("deviceIDV2")
        payoutBar(doc, receiver, deviceID)?.let { return refusal(it, false) }
        if (b.optString("amount").toBigIntegerOrNull() != raw(doc.getDouble("minPayout") ?: 0.0)) return refusal("Wrong payout amount", false)
        if (!attested(uid, b)) return refusal("Device could not be verified", true)
        val lat = b.optDouble("latitude"); val lng = b.optDouble("longitude")
        val dist = distance(lat, lng, doc.getDouble("locationLatitude") ?: 0.0, doc.getDouble("locationLongitude") ?: 0.0)
        if (!(dist <= ((doc["distancePayout"] as? Number)?.toDouble() ?: 0.0))) return refusal("You are not within the range of the spot", true)
        return try { ok(JSONArray().put(payOut(doc, key, receiver, deviceID, lat, lng, dist)).put(0)) }
        catch (e: Refused) { refusal(JSONObject(e.reply.body).getString("error"), false) }
    }

    private fun payoutCheck(me: String?, b: JSONObject): Reply {
        val account = b.optString("accountID")
        mine(me, account)
        val doc = spot(b.optString("spotAccount"))
        val bar = payoutBar(doc, account, b.optString("deviceID"))
            ?: if (doc.reference.collection("verificationRequest").document(account).get().result.exists()) "You already have a payout request pending" else null
        return ok(JSONArray().put(bar == null).put(bar ?: ""))
    }

    /**
     * The host's or a moderator's approval of a verification request: pays the spot's payout to the requester.
     * Approving a fallback request verifies the requester for payouts and deletes the request before the app
     * asks (ApprovePayoutActivity), so a requester verified for payouts from this spot is paid too.
     */
    private fun payoutRequest(me: String?, b: JSONObject): Reply {
        val account = b.optString("account"); val receiver = b.optString("receiver")
        val doc = spot(account)
        if (me != doc.getString("hostedAccount")) mine(me, doc.reference.collection("moderators").document(me ?: "-").get().result.getString("accountID"))
        if (!doc.reference.collection("verificationRequest").document(receiver).get().result.exists() &&
            doc.reference.collection("verifiedForPayout").document(receiver).get().result.getBoolean("isVerified") != true)
            return ok(JSONArray().put("failed").put("No payout request from this account"))
        val deviceID = b.optString("deviceID")
        payoutBar(doc, receiver, deviceID)?.let { return ok(JSONArray().put("failed").put(it)) }
        val key = spotKey(account, doc.getString("encryptedSeed"), doc.getString("iv"))
        return try { ok(JSONArray().put("success").put(payOut(doc, key, receiver, deviceID, doc.getDouble("locationLatitude") ?: 0.0, doc.getDouble("locationLongitude") ?: 0.0, 0.0))) }
        catch (e: Refused) { ok(JSONArray().put("failed").put(JSONObject(e.reply.body).getString("error"))) }
    }

    private fun checkVerification(me: String?, b: JSONObject): Reply {
        mine(me, b.optString("accountID"))
        val ok = synchronized(Phone) { me in Phone.verified } ||
            db.collection("users").document(me!!).get().result.getBoolean("isVerified") == true
        return ok(JSONArray().put(ok).put(if (ok) "" else "Phone number not verified"))
    }

    /** MoonPay's URL signing: base64 HMAC-SHA256 of the URL's query ("?..."), keyed with the secret. */
    private fun signBuyRequest(me: String?, b: JSONObject): Reply {
        mine(me, b.optString("accountID"))
        val url = b.optString("url")
        if (!url.startsWith("https://buy.moonpay.io?") || !url.contains("walletAddress=$me")) refuse(400, "Not a buy URL for this account")
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(moonPaySecret.toByteArray(), "HmacSHA256")) }
        return ok(JSONObject().put("signature", Base64.getEncoder().encodeToString(mac.doFinal(url.substring(url.indexOf('?')).toByteArray()))))
    }

    // ---- spot chat teleports, notifications ----

    /** JSON whose numbers keep a decimal part (the app casts them to Double). */
    private fun decimals(vararg kv: Pair<String, Any>) = Reply(200, kv.joinToString(",", "{", "}") { (k, v) ->
        JSONObject.quote(k) + ":" + when (v) { is Double -> "%.6f".format(java.util.Locale.US, v); is String -> JSONObject.quote(v); else -> v.toString() } })

    private fun now() = System.currentTimeMillis() / 1000

    private fun checkTeleport(me: String?, b: JSONObject): Reply {
        mine(me, b.optString("accountID"))
        val left = (teleports[spot(b.optString("spotID")).id + "/" + me] ?: 0L) - now()
        return decimals("success" to (left > 0), "timeData" to maxOf(left, 0L).toDouble(), "price" to teleportPrice, "cut" to teleportCut)
    }

    /** "hours" carries the length in seconds, as the app sends it; amount must cover the price for that long. */
    private fun buyinTeleport(me: String?, b: JSONObject): Reply {
        mine(me, b.optString("accountID"))
        val doc = spot(b.optString("spotID"))
        if (doc.getBoolean("active") != true) refuse(409, "Spot is not active")
        val seconds = b.optDouble("hours")
        if (!(seconds > 0)) refuse(400, "Invalid teleport length")
        if (b.optDouble("amount") < teleportPrice * seconds / 604800 - 1e-9) refuse(402, "Amount is below the teleport price")
        val key = doc.id + "/" + me
        teleports[key] = maxOf(now(), teleports[key] ?: 0L) + seconds.toLong()
        return decimals("success" to true, "timeData" to (teleports[key]!! - now()).toDouble(), "price" to teleportPrice)
    }

    private fun notify(me: String?, b: JSONObject): Reply {
        if (me == null) refuse(403, "Not allowed for this account")
        if (!db.collection("users").document(b.optString("receiveAccount")).get().result.exists()) refuse(404, "No such receiver")
        notifications.add(JSONObject(b.toString()).put("from", me))
        println("Backend stand-in: notification to ${b.optString("receiveAccount")}: ${b.optString("title")}")
        return ok(JSONObject().put("sent", true))
    }

    // ---- business promotions (businessPromo/{id}, its signups/{account}; business/{id}) ----

    private fun promo(id: String): DocumentSnapshot {
        val doc = db.collection("businessPromo").document(id).get().result
        if (!doc.exists()) refuse(404, "No such promotion")
        return doc
    }

    private fun signup(promo: DocumentSnapshot, account: String) = promo.reference.collection("signups").document(account)
    private fun business(promo: DocumentSnapshot) = db.collection("business").document(promo.getString("businessID") ?: "-").get().result
    private fun count(promo: DocumentSnapshot, field: String) = (promo[field] as? Number)?.toLong() ?: 0L

    private fun signupPromo(me: String?, b: JSONObject): Reply {
        fun reply(ok: Boolean, error: String) = ok(JSONObject().put("signedUp", ok).put("error", error))
        mine(me, b.optString("accountID"))
        val promo = promo(b.optString("promotionID"))
        if (promo.getBoolean("isActive") != true || promo.getBoolean("isFinished") == true) return reply(false, "The promotion is not open")
        if (((promo["timeEnds"] as? Number)?.toDouble() ?: 0.0) < now()) return reply(false, "The promotion has ended")
        if (signup(promo, me!!).get().result.exists()) return reply(false, "You have already signed up")
        val nick = db.collection("users").document(me).get().result.getString("nickName") ?: ""
        signup(promo, me).set(hashMapOf("accountID" to me, "promoID" to promo.id, "businessID" to promo.getString("businessID"),
            "nickName" to nick, "signedUp" to true, "boughtIn" to false, "timeSignedUp" to now(), "delivered" to false, "confirmedDelivered" to false))
        promo.reference.update(mapOf("signUps" to count(promo, "signUps") + 1))
        return reply(true, "")
    }

    /** Why the caller may not buy now, or null. */
    private fun buyBar(me: String, promo: DocumentSnapshot): String? {
        val user = signup(promo, me).get().result
        return when {
            !user.exists() -> "You have not signed up for this promotion"
            user.getBoolean("boughtIn") == true -> "You have already bought in"
            promo.getBoolean("isRunning") != true || promo.getBoolean("isFinished") == true -> "The promotion is not running"
            count(promo, "sold") >= count(promo, "itemCount") -> "Sold out"
            else -> null
        }
    }

    private fun canBuyPromo(me: String?, b: JSONObject): Reply {
        mine(me, b.optString("accountID"))
        val bar = buyBar(me!!, promo(b.optString("promotionID")))
        return ok(JSONObject().put("validForBuy", bar == null).put("error", bar ?: ""))
    }

    /** The buy-in is the block [blockHash]: a send from the caller to the business's tip account of at least the item price. */
    private fun registerPromoBuyin(me: String?, b: JSONObject): Reply {
        fun reply(error: String?) = ok(JSONObject().put("validForBuy", error == null).put("error", error ?: ""))
        mine(me, b.optString("accountID"))
        val promo = promo(b.optString("promotionID"))
        buyBar(me!!, promo)?.let { return reply(it) }
        val hash = b.optString("blockHash")
        val block = rpc("action" to "block_info", "hash" to hash.ifEmpty { "-" }, "json_block" to "true")
        if (block.has("error") || block.optString("subtype") != "send" || block.optString("block_account") != me ||
            block.getJSONObject("contents").optString("link_as_account") != business(promo).getString("tipAccount") ||
            block.optString("amount").toBigInteger() < raw((promo["itemPrice"] as? Number)?.toDouble() ?: 0.0)) return reply("No payment for this promotion in that block")
        if (db.collection("businessPromo").get().result.any { p -> p.reference.collection("signups").whereEqualTo("boughtHash", hash).get().result.size() > 0 })
            return reply("That payment is already registered")
        signup(promo, me).update(mapOf("boughtIn" to true, "timeBougth" to now(), "boughtHash" to hash))
        promo.reference.update(mapOf("sold" to count(promo, "sold") + 1))
        return reply(null)
    }

    private fun confirmPromoDelivered(me: String?, b: JSONObject): Reply {
        mine(me, b.optString("accountID"))
        val user = signup(promo(b.optString("promotionID")), me!!)
        val bought = user.get().result.getBoolean("boughtIn") == true
        if (bought) user.update(mapOf("delivered" to true, "confirmedDelivered" to true))
        return ok(JSONObject().put("confirmed", bought).put("error", if (bought) "" else "You have not bought in"))
    }

    /** Any user may report a promotion whose time is up. */
    private fun endedPromo(me: String?, b: JSONObject): Reply {
        mine(me, b.optString("accountID"))
        val promo = promo(b.optString("promoID"))
        if (((promo["timeEnds"] as? Number)?.toDouble() ?: 0.0) >= now()) refuse(409, "The promotion has not ended")
        promo.reference.update(mapOf("isRunning" to false, "isActive" to false, "isFinished" to true))
        return ok(JSONObject().put("ended", true))
    }

    private fun getSignups(me: String?, b: JSONObject): Reply {
        mine(me, b.optString("accountID"))
        val promo = promo(b.optString("promotionID"))
        val n = promo.reference.collection("signups").whereEqualTo("signedUp", true).get().result.size()
        return ok(JSONObject().put("success", true).put("error", "").put("signups", n))
    }
}
