/*
 * Runs backend request handlers end to end through the app's own request classes under
 * Robolectric, with StandIns started before and stopped after each test. The first test creates a
 * spot through SpotCreator, funds and activates it, and gets an attestation token from the app's
 * SafetyNet class. It then calls ServerRequest.payout several times and checks the refusals, the
 * block that NanoNode reports and the Firestore records the payout leaves behind. The second test
 * asks ChangeNow for a min/max range and two estimates. Replies come back through callbacks, so
 * every request is followed by await, which keeps idling the main looper until the callback has
 * stored a result.
 */
package com.obneren.WeNanoLight

import android.app.Activity
import android.os.Looper
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.raw
import com.obneren.WeNanoLight.Helpers.ChangeNow
import com.obneren.WeNanoLight.Models.CryptoCurrency
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Spot.SpotCreator
import java.math.BigDecimal
import nano.node.NanoNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The server stand-ins (stubs/servers) reached through the app's own request classes at their https URLs. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * Default Firestore instance, read directly to check the documents that the request handlers
     * wrote.
     */
    private val store = FirebaseFirestore.getInstance()
    /**
     * A getter, so each use asks for the application of the test that is running now instead of
     * keeping one from construction.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() = StandIns.start()

    /** Idles the main looper while replies come in from the servers' threads. */
    private fun <T> await(what: String, value: () -> T?): T {
        // The deadline is 30 seconds from the first call, and the loop checks again every 20 ms.
        val end = System.currentTimeMillis() + 30000
        while (true) {
            // Robolectric runs callbacks posted to the main looper only when it is idled, so the
            // looper is idled before each check to let those replies reach the test.
            shadowOf(Looper.getMainLooper()).idle()
            // Only a non-null value ends the wait. A callback that stores null keeps the loop
            // going until the deadline.
            value()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun spotMadeBySpotsCreate_paysOutARealBlockThroughPayoutAndroid_andItsGatesHold() {
        // The host is made the current user before spots/create, so the new spot records this
        // account as its host.
        val host = Fixtures.registerUser("B2".repeat(32), "Host")
        UserManager.user = host
        var address: String? = null
        // The success callback stores the new spot's account. The failure callback fails the test
        // at once.
        SpotCreator(API(context)).create("Fountain", 1.0, 0.1, 1, 59.91, 10.75, 100, 1, true, "Teleport",
            false, false, "", "", false, false, false, false, false, { address = it }, { throw AssertionError(it) })
        val spotAccount = await("spots/create") { address }
        val made = FirebaseHelper.getSpotInfoFromDB(store.collection("spots").document(spotAccount).get().result)
        assertEquals(host.accountID, made.hostAccount)
        // A new spot starts inactive and carries an encrypted seed and an iv, which are passed
        // back unchanged to every payout below.
        assertFalse(made.active)
        assertTrue(made.encryptedSeed.isNotEmpty() && made.iv.isNotEmpty())
        // One Nano is sent before activation. One payout of 0.1 later leaves a remainingAmount of
        // 0.9.
        fund(spotAccount, "1")
        FirebaseHelper().activateSpot(spotAccount)

        val finder = Fixtures.registerUser("C3".repeat(32), "Finder")
        UserManager.user = finder
        // A plain Activity, set up only so the attestation request has an activity to run with.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var token: String? = null
        com.obneren.WeNanoLight.SafetyNet.SafetyNet(WeNanoApp.firebaseAuth.currentUser!!.uid, activity,
            { token = it.jwsResult }, { throw AssertionError(it) }).start()
        await("attestation") { token }
        // Read again after activation, so the fields handed to payout are the stored ones.
        val spot = FirebaseHelper.getSpotInfoFromDB(store.collection("spots").document(spotAccount).get().result)
        // Sends one payout of the spot's minPayout to the finder from latitude lat and longitude
        // 10.7501, then blocks until the reply arrives.
        fun payout(lat: Double, jws: String): ServerRequest.PayoutResponse {
            var reply: ServerRequest.PayoutResponse? = null
            ServerRequest(context).payout(spot.spotAccount, finder.accountID, spot.minPayout, spot.encryptedSeed, spot.iv,
                lat, 10.7501, arrayListOf(), jws) { reply = it }
            return await("payout") { reply }
        }

        // Out of range, or an attestation that does not hold: refused, with the fallback offered.
        val far = payout(59.95, token!!)
        assertFalse(far.payedOut); assertTrue(far.fallback)
        // Replacing the last four characters changes the signature segment of the compact JWS, so
        // the token no longer verifies.
        val forged = payout(59.9101, token!!.dropLast(4) + "AAAA")
        assertFalse(forged.payedOut); assertTrue(forged.fallback)

        val paid = payout(59.9101, token!!)
        // The reply's error text becomes the assertion message if the payout was refused.
        assertTrue(paid.error, paid.payedOut)
        // Asks the node directly for the sent block: the spot's account is the sender, the amount
        // is 0.1 Nano in raw, and the link is the finder's account.
        val block = NanoNode.handle(JSONObject().put("action", "block_info").put("hash", paid.hash).put("json_block", "true"))
        assertEquals(spotAccount, block.getString("block_account"))
        assertEquals(raw("0.1").toString(), block.getString("amount"))
        assertEquals(finder.accountID, block.getJSONObject("contents").getString("link_as_account"))
        // single() also checks that exactly one payout record exists for the spot.
        val record = store.collection("spotPayOuts").whereEqualTo("spotAccount", spotAccount).get().result.documents.single()
        assertEquals(paid.hash, record.getString("payoutHash"))
        assertEquals(finder.accountID, record.getString("account"))
        val after = FirebaseHelper.getSpotInfoFromDB(store.collection("spots").document(spotAccount).get().result)
        assertEquals(1, after.nrOfPayouts)
        assertEquals(0.9, after.remainingAmount, 1e-9)

        // The same day again: refused, no fallback.
        val again = payout(59.9101, token!!)
        assertFalse(again.payedOut); assertFalse(again.fallback)
        assertTrue(again.error, again.error.startsWith("Already payed out"))
    }

    @Test
    fun changeNowRangeAndEstimate_fromItsRateTable() {
        val btc = CryptoCurrency("BTC", "Bitcoin", false, "BTC", true, true)
        val nano = CryptoCurrency("NANO", "Nano", false, "NANO", true, true)
        val changeNow = ChangeNow(context)
        var range: Pair<BigDecimal?, BigDecimal?>? = null
        // The callback stores both bounds as a pair, so the pair itself becomes non-null even when
        // the maximum is null.
        changeNow.getMinMaxAmount("BTC", "BTC", "NANO", "NANO", "standard") { min, max -> range = min to max }
        await("range") { range }
        // $2 at 43000 USD/BTC, rounded up to 8 places; the standard flow has no maximum.
        assertEquals(BigDecimal("0.00004652"), range!!.first)
        assertNull(range!!.second)

        val estimates = ArrayList<Double?>()
        changeNow.getEstimatedAmount(btc, nano, "standard", 0.001, "direct") { estimates.add(it) }
        await("estimate") { estimates.firstOrNull() }
        // 0.001 BTC * 43000 * (1 - 0.5% fee) / 1.05 USD/NANO
        assertEquals(40.74761904, estimates[0]!!, 1e-8)
        // 0.00001 BTC is below the 0.00004652 minimum, so the estimate is expected to be null. It
        // is stored as -1.0 because await only ends on a non-null value.
        changeNow.getEstimatedAmount(btc, nano, "standard", 0.00001, "direct") { estimates.add(it ?: -1.0) }
        await("estimate below the minimum") { estimates.getOrNull(1) }
        assertEquals(-1.0, estimates[1]!!, 0.0)
    }
}
