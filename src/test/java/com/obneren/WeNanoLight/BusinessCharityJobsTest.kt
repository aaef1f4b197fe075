package com.obneren.WeNanoLight

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.firebase.auth.FirebaseAuth
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.SafetyNet.SafetyNet
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoBlocks
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSignatures
import nano.node.NanoNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.math.BigInteger

/** Issue 15: business and charity jobs (J-BU1, J-BU2, J-BU3, J-BU4, J-CH1, J-CH2, J-CH3, J-CH9), reached from links as a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class BusinessCharityJobsTest {
    private val mySeed = "B7".repeat(32)
    private val me = Fixtures.account(mySeed)
    private val tipAccount = Fixtures.account("C3".repeat(32))
    private val charityAccount = Fixtures.account("D4".repeat(32))
    private val db = FirebaseFirestore.getInstance()
    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        StandIns.start()
        ShadowBiometricPrompt.reset()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        Fixtures.registerUser(mySeed, "alice")
    }

    // --- node ---

    private fun raw(nano: String) = NanoAmount.ofNano(nano).toRaw().toBigInteger()
    private fun info(account: String) = NanoNode.handle(JSONObject().put("action", "account_info").put("account", account))

    private fun process(key: ByteArray, previous: String, rep: String, balance: BigInteger, link: String, root: String, subtype: String): String {
        val account = NanoAccounts.createAccount(NanoKeys.createPublicKey(key))
        val hash = NanoBlocks.hashStateBlock(account, previous, rep, NanoAmount.ofRaw(balance.toBigDecimal()), link)
        val work = NanoNode.handle(JSONObject().put("action", "work_generate").put("hash", root)).getString("work")
        val block = JSONObject().put("type", "state").put("account", account).put("previous", previous).put("representative", rep)
            .put("balance", balance.toString()).put("link", link).put("signature", NanoSignatures.sign(key, hash)).put("work", work)
        return NanoNode.handle(JSONObject().put("action", "process").put("subtype", subtype).put("block", block)).getString("hash")
    }

    /** Genesis sends [nano] to [to] (waiting there). */
    private fun send(to: String, nano: String): String {
        val gKey = NanoKeys.createPrivateKey(NanoHelper.toByteArray(StandIns.GENESIS_SEED), 0)
        val genesis = Fixtures.account(StandIns.GENESIS_SEED)
        val g = info(genesis)
        return process(gKey, g.getString("frontier"), genesis, BigInteger(g.getString("balance")) - raw(nano), to, g.getString("frontier"), "send")
    }

    /** Genesis sends [nano] to me, and I open my account with it. */
    private fun fundMe(nano: String) {
        val genesis = Fixtures.account(StandIns.GENESIS_SEED)
        val send = send(me, nano)
        val key = NanoKeys.createPrivateKey(NanoHelper.toByteArray(mySeed), 0)
        process(key, "0".repeat(64), genesis, raw(nano), send, NanoHelper.toHex(NanoKeys.createPublicKey(key)), "open")
    }

    private fun pendingTo(account: String) =
        NanoNode.handle(JSONObject().put("action", "pending").put("account", account).put("threshold", "1")).getJSONObject("blocks")

    // --- device ---

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { Fixtures.idle() }
    }

    /** Opens [url] as a tapped link; returns the last screen of the back stack the app builds. */
    private fun openLink(url: String): Activity {
        val splash = launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(BuildConfig.APPLICATION_ID, SplashscreenActivity::class.java.name))
        var stack: List<Intent> = emptyList()
        waitFor("the link's screens") { stack = generateSequence { shadowOf(splash).nextStartedActivity }.toList(); stack.size > 1 }
        return launch(stack.first())
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); Fixtures.idle() }

    /** A finger tap (down, up): unlike performClick, it respects a view that is not clickable. */
    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0)); Fixtures.idle()
    }

    private fun popup(id: Int, wanted: String? = null): View {
        var view: View? = null
        waitFor("popup") {
            view = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView
            view?.findViewById<TextView>(id) != null && (wanted == null || view!!.findViewById<TextView>(id).text.toString() == wanted)
        }
        return view!!
    }

    private fun fingerprint() {
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    private fun put(path: String, data: Map<String, Any>) {
        db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).set(data); Fixtures.idle()
    }

    // --- data, as the app's parsers read it ---

    private fun putBusiness(extra: Map<String, Any> = emptyMap()) = put("business/cafe-000123", mapOf("ID" to "cafe-000123",
        "userID" to "u1", "title" to "Nano Cafe", "shortDescription" to "Coffee and cake", "description" to "Fresh coffee every day",
        "website" to "https://nanocafe.example", "category" to "Cafe", "latitude" to 59.91, "longitude" to 10.75,
        "acceptsNano" to true, "acceptsTip" to true, "isActive" to true, "isApproved" to true, "isOpen" to true,
        "isSpotOpen" to false, "tipAccount" to tipAccount, "spotAccount" to "", "mainAccount" to "") + extra)

    private fun business(): BusinessActivity { putBusiness(); return openLink("https://s.wena.no/b/cafe-000123") as BusinessActivity }

    private fun charityHub(ends: Long = now + 30 * 86400L): CharityhubActivity {
        put("spots/$charityAccount", mapOf("spotAccount" to charityAccount, "title" to "Clean Water", "address" to "",
            "hostedAccount" to tipAccount, "refundAccount" to tipAccount, "initialAmount" to 1.0, "remainingAmount" to 1.0,
            "minPayout" to 0.1, "nrOfPayouts" to 0L, "totalPayedOut" to 0.0, "timeStarted" to now, "timeEnds" to ends,
            "locationLatitude" to 59.91, "locationLongitude" to 10.75, "distancePayout" to 100L, "daysBetweenPayout" to 1.0,
            "isPublic" to true, "active" to true, "removed" to false, "isGlobal" to true, "encryptedSeed" to "", "iv" to "",
            "chatLocalization" to "Teleport", "isCharity" to true, "charityID" to "c1"))
        put("charity/c1", mapOf("charityID" to "c1", "organization" to "Water Org", "orgDescription" to "We dig wells",
            "orgWebSite" to "https://water.example", "host" to tipAccount, "title" to "Clean Water", "shortDescription" to "Wells for all",
            "description" to "A well for every village", "charityWebsite" to "https://wells.example", "goalAmount" to 100.0,
            "currency" to "NANO", "NANODonated" to 0.0, "donors" to 0L, "timeStarts" to now.toDouble(), "timeEnds" to ends.toDouble(),
            "fullyFunded" to false, "isActive" to true))
        return openLink("https://s.wena.no/s/$charityAccount") as CharityhubActivity
    }

    // ---- J-BU1 ----

    @Test
    fun jBU1_viewABusinessAndOpenItsWebsite() {
        val b = business()
        assertEquals("Nano Cafe", text(b, R.id.business_header))
        assertEquals("Coffee and cake", text(b, R.id.business_shortdescription))
        assertEquals("Fresh coffee every day", text(b, R.id.business_description))
        assertEquals("Cafe", text(b, R.id.business_category))
        assertEquals("Yes", text(b, R.id.business_acceptsnano))
        assertEquals("The business has not enabled payouts at the moment", text(b, R.id.business_payout_description))
        click(b, R.id.business_website)
        val web = shadowOf(b).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://nanocafe.example", web.dataString)
    }

    // ---- J-BU2 ----

    @Test
    fun jBU2_tipTheBusinessDirectly() {
        fundMe("1")
        val b = business()
        click(b, R.id.business_tipbusiness_btn)
        assertEquals("You have not entered an amount", text(b, R.id.business_status))
        b.findViewById<EditText>(R.id.business_tipamount_et).setText("0.001")
        click(b, R.id.business_tipbusiness_btn)
        assertEquals("Minimum 0.01 Nano tip", text(b, R.id.business_status))

        b.findViewById<EditText>(R.id.business_tipamount_et).setText("0.25")
        b.findViewById<EditText>(R.id.business_tipmessage_et).setText("Great coffee")
        click(b, R.id.business_tipbusiness_btn)
        val confirm = popup(R.id.confirmpopup_description)
        assertEquals("Do you want to send 0.25 Nano to Nano Cafe?", confirm.findViewById<TextView>(R.id.confirmpopup_description).text.toString())
        confirm.findViewById<Button>(R.id.confirmpopup_confirm_btn).performClick()
        fingerprint()
        val sent = popup(R.id.standardpopup_header, "Transaction Sent!")
        assertEquals("You have successfully sent 0.25 Nano to Tipped Nano Cafe", sent.findViewById<TextView>(R.id.standardpopup_description).text.toString())

        val blocks = pendingTo(tipAccount)
        assertEquals(1, blocks.length())
        assertEquals(raw("0.25").toString(), blocks.getString(blocks.keys().next()))
        val tx = db.collection("transactions").document(blocks.keys().next()).get().result
        assertEquals("business", tx.getString("category"))
        assertEquals("Great coffee", tx.getString("note"))
        val acts = db.collection("activities").get().result.documents
        assertEquals(listOf(me to "Tipped Nano Cafe"), acts.map { it.getString("account") to it.getString("title") })
    }

    // ---- J-BU3 ----

    @Test
    fun jBU3_businessPayoutWithTheSecretWordThenCooldown() {
        // The business's spot: an account the backend holds the seed of, funded, its funds taken in by the backend.
        val (spot, seed, iv) = servers.Backend.newSpotAccount()
        send(spot, "1")
        put("spots/$spot", mapOf("spotAccount" to spot, "title" to "Nano Cafe Spot", "encryptedSeed" to seed, "iv" to iv, "active" to true))
        ServerRequest(app).checkPendingServer(FirebaseHelper.getSpotInfoFromDB(db.collection("spots").document(spot).get().result))
        waitFor("the spot's account opened") { !info(spot).has("error") }
        put("businessSpot/$spot", mapOf("spotAccount" to spot, "businessID" to "cafe-000123", "userID" to "u1", "active" to true,
            "secretWord" to "espresso", "distancePayout" to 100L, "daysBetweenPayout" to 1L, "fixedPayout" to true, "fixedPayoutAmount" to 0.1,
            "encryptedSeed" to seed, "iv" to iv))
        putBusiness(mapOf("isSpotOpen" to true, "spotAccount" to spot))
        // The device: its id as the sign-in stored it, location shared, standing at the cafe.
        WeNanoApp.sPrefs.deviceID = "device0123456789"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val at = Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.91; longitude = 10.75; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(at)

        val b = openLink("https://s.wena.no/b/cafe-000123") as BusinessActivity
        waitFor("payouts open") { text(b, R.id.business_payout_description).startsWith("This business is open") }
        assertEquals("This business is open for payouts. Your payout will be 0.1 Nano. Ask the business for the secret payout word!",
            text(b, R.id.business_payout_description))
        // The device's attestation, as the app caches it from an earlier one.
        SafetyNet(FirebaseAuth.getInstance().currentUser!!.uid, b, { WeNanoApp.sPrefs.safetyNetToken = it.jwsResult }, { throw AssertionError(it) }).start()
        waitFor("attestation") { WeNanoApp.sPrefs.safetyNetToken != "" }

        b.findViewById<EditText>(R.id.business_secretword_et).setText("latte")
        click(b, R.id.business_payout_btn)
        waitFor("the refusal") { text(b, R.id.business_payoutstatus).startsWith("Payout failed") }
        assertEquals("Payout failed: Wrong secret word ", text(b, R.id.business_payoutstatus))

        b.findViewById<EditText>(R.id.business_secretword_et).setText("espresso")
        click(b, R.id.business_payout_btn)
        waitFor("the payout") { text(b, R.id.business_payoutstatus) == "Payout completed!" }
        val blocks = pendingTo(me)
        assertEquals(raw("0.1").toString(), blocks.getString(blocks.keys().next()))
        waitFor("the cooldown") { text(b, R.id.business_payout_description).startsWith("You recently") }
        assertFalse(b.findViewById<View>(R.id.business_payout_btn).isEnabled)
    }

    // ---- J-BU4 ----

    @Test
    fun jBU4_reportABusiness() {
        val b = business()
        click(b, R.id.business_reportbusiness_btn)
        val report = popup(R.id.reportbusiness_sendreport_btn)
        report.findViewById<EditText>(R.id.reportbusiness_et).setText("Closed today")
        report.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick(); Fixtures.idle()
        assertEquals("Minimum 20 characters", report.findViewById<TextView>(R.id.reportbusiness_status).text.toString())
        assertEquals(0, db.collection("businessFeedback").get().result.size())

        report.findViewById<EditText>(R.id.reportbusiness_et).setText("The shop no longer takes Nano at all")
        report.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick(); Fixtures.idle()
        val fb = db.collection("businessFeedback").get().result.documents.single()
        assertEquals("cafe-000123", fb.getString("businessID"))
        assertEquals("Nano Cafe", fb.getString("business"))
        assertEquals(me, fb.getString("userID"))
        assertEquals("alice", fb.getString("user"))
        assertEquals("The shop no longer takes Nano at all", fb.getString("feedback"))
    }

    // ---- J-CH1 ----

    @Test
    fun jCH1_readAndWriteTheCharityChat() {
        val hub = charityHub()
        assertEquals("Clean Water", text(hub, R.id.charityhub_header))
        waitFor("the chat state") { text(hub, R.id.charityhub_infolabel) == "This charity allows everyone to chat" }
        hub.findViewById<EditText>(R.id.charityhub_message_et).setText("Hello wells")
        click(hub, R.id.charityhub_sendmessage_btn)
        val msg = db.collection("spots").document(charityAccount).collection("messages").get().result.documents.single()
        assertEquals("Hello wells", msg.getString("message"))
        val list = hub.findViewById<RecyclerView>(R.id.charityhub_messagelist)
        waitFor("the message in the list") { list.adapter?.itemCount == 1 }
        assertEquals("", text(hub, R.id.charityhub_message_et))
    }

    @Test
    fun jCH1_anEndedCharityIsReadOnly() {
        val hub = charityHub(ends = now - 60)
        waitFor("the ended state") { text(hub, R.id.charityhub_infolabel) == "This charity has ended, thanks to all who donated!" }
        assertEquals("ENDED", text(hub, R.id.charityhub_bottom_donate_btn))
        assertEquals(View.INVISIBLE, hub.findViewById<View>(R.id.charityhub_message_et).visibility)
        tap(hub.findViewById(R.id.charityhub_bottom_donate_btn))
        assertEquals(null, shadowOf(app).latestPopupWindow?.takeIf { it.isShowing })
    }

    // ---- J-CH2 ----

    @Test
    fun jCH2_donateToTheCharity() {
        fundMe("1")
        val hub = charityHub()
        click(hub, R.id.charityhub_bottom_donate_btn)
        val pop = popup(R.id.popup_sendmoney_amount_et)
        assertEquals("Donate to Clean Water", pop.findViewById<TextView>(R.id.popup_sendmoney_header).text.toString())
        pop.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.005")
        pop.findViewById<Button>(R.id.popup_sendmoney_send).performClick(); Fixtures.idle()
        assertEquals("Amount too low, minimum 0.01 Nano", text(hub, R.id.charityhub_infolabel))

        click(hub, R.id.charityhub_bottom_donate_btn)
        val pop2 = popup(R.id.popup_sendmoney_amount_et)
        pop2.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.25")
        pop2.findViewById<Button>(R.id.popup_sendmoney_send).performClick(); Fixtures.idle()
        fingerprint()
        waitFor("the charity totals") { db.collection("charity").document("c1").get().result.getDouble("NANODonated") == 0.25 }
        val blocks = pendingTo(charityAccount)
        assertEquals(raw("0.25").toString(), blocks.getString(blocks.keys().next()))
        val donation = db.collection("donations").get().result.documents.single()
        assertEquals(0.25, donation.getDouble("amount")!!, 0.0)
        assertEquals(me, donation.getString("donor"))
        assertEquals("c1", donation.getString("charityID"))
        val donor = db.collection("charity").document("c1").collection("donors").document(me).get().result
        assertEquals(0.25, donor.getDouble("amountDonated")!!, 0.0)
        val charity = db.collection("charity").document("c1").get().result
        assertEquals(1L, (charity["donors"] as Number).toLong())
        assertEquals("Water Org", charity.getString("organization"))
        assertEquals("charity", db.collection("transactions").document(blocks.keys().next()).get().result.getString("category"))
    }

    // ---- J-CH3 ----

    @Test
    fun jCH3_seeTheTopDonors() {
        val hub = charityHub()
        click(hub, R.id.charityhub_bottom_stats_btn)
        popup(R.id.popup_top_donors_title, "This charity has no donors yet, but that could change soon!")
        shadowOf(app).latestPopupWindow!!.dismiss()

        val bob = Fixtures.account("E5".repeat(32))
        val donors = db.collection("charity").document("c1").collection("donors")
        donors.document(me).set(mapOf("donor" to me, "amountDonated" to 1.5, "nickname" to "alice", "locality" to ""))
        donors.document(bob).set(mapOf("donor" to bob, "amountDonated" to 4.0, "nickname" to "bob", "locality" to "")); Fixtures.idle()
        click(hub, R.id.charityhub_bottom_stats_btn)
        val pop = popup(R.id.popup_top_donors_title)
        val list = pop.findViewById<RecyclerView>(R.id.popup_top_donors_recycleview)
        waitFor("the donors") { list.adapter?.itemCount == 2 }
        pop.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        pop.layout(0, 0, 1000, 2000); Fixtures.idle()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        waitFor("the donor names") { rows.all { it.findViewById<TextView>(R.id.donorcell_username).text.isNotEmpty() } }
        assertEquals(listOf(bob, "alice"), rows.map { it.findViewById<TextView>(R.id.donorcell_username).text.toString() })
        assertEquals(listOf("4.0 Nano", "1.5 Nano"), rows.map { it.findViewById<TextView>(R.id.donorcell_amount).text.toString() })
    }

    // ---- J-CH9 ----

    @Test
    fun jCH9_openCharityInfo() {
        val hub = charityHub()
        click(hub, R.id.charityhub_bottom_info_btn)
        val info = launch(shadowOf(hub).nextStartedActivity)
        assertTrue(info is CharityInfoActivity)
        assertEquals("Clean Water", text(info, R.id.charityinfo_header))
        assertEquals("Run by Water Org", text(info, R.id.charityinfo_organizer))
        assertEquals("We dig wells", text(info, R.id.charityinfo_organizer_desc))
        assertEquals("A well for every village", text(info, R.id.charityinfo_description))
        assertEquals("0.0 Nano", text(info, R.id.charityinfo_amount_donated))
        assertEquals("100.0 Nano", text(info, R.id.charityinfo_amount_goal))
        assertTrue(text(info, R.id.charityinfo_timeleft).startsWith("This Charity ends on the "))
    }
}
