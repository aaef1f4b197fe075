/*
 * Robolectric tests that drive the business and charity screens as the signed-in user and check
 * two things: what each screen shows, and the Firestore documents, pending blocks, activities and
 * stored files the app writes in response. Each test first seeds documents in the shapes the app's
 * parsers read. It then opens a screen through openLink or a started intent, acts on views and
 * asserts. setUp runs before every test: it starts StandIns, secures the device and registers two
 * users, and only the second registration signs in. The helpers share db, the account fields and
 * the now clock. Between an action and an assertion, Fixtures.idle or waitFor lets the app's
 * asynchronous work settle.
 */
package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.info
import com.obneren.WeNanoLight.Fixtures.launch
import com.obneren.WeNanoLight.Fixtures.openLink
import com.obneren.WeNanoLight.Fixtures.pendingTo
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.raw
import com.obneren.WeNanoLight.Fixtures.rows
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

/** Business and charity jobs, reached from links as a signed-in user. */
@RunWith(RobolectricTestRunner::class)
class BusinessCharityJobsTest {
    /**
     * Seed of the signed-in user. It is kept as a field because setUp registers with it and fund
     * receives it next to me.
     */
    private val mySeed = "B7".repeat(32)
    /**
     * Account of the signed-in user, as Fixtures.account derives it from mySeed. Assertions expect
     * it as donor, report author, media owner and payout receiver.
     */
    private val me = Fixtures.account(mySeed)
    /**
     * The business's tip account and also charityHub's default host. With the default host, the
     * signed-in user is only a viewer of the charity; tests pass host = me to make them its host.
     */
    private val tipAccount = Fixtures.account("C3".repeat(32))
    /**
     * The charity spot's account, used three ways: as its document id under spots, as the key in
     * the hub's link and as the receiver of donations.
     */
    private val charityAccount = Fixtures.account("D4".repeat(32))
    private val db = FirebaseFirestore.getInstance()
    private val app = RuntimeEnvironment.getApplication()
    /** The clock the charity screens compare with (their System.currentTimeMillis(), as the ended checks show), in seconds. */
    private val now get() = System.currentTimeMillis() / 1000
    /**
     * Assigned in setUp before each test. The user is registered without signing in, so it only
     * serves as a message author and as the target of the user popups.
     */
    private lateinit var bob: User

    /**
     * Runs after every test, whether it passed or failed, so the next test's setUp can start
     * StandIns again.
     */
    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        // Started before anything writes to db or registers users.
        StandIns.start()
        // the device: location granted, a screen lock and an enrolled fingerprint
        Fixtures.secureDevice(Manifest.permission.ACCESS_FINE_LOCATION)
        // The order matters: this registration keeps the current session, and the next one, which
        // uses signIn's default, leaves the owner of mySeed signed in. Every assertion that
        // expects me as the acting user depends on that.
        bob = Fixtures.registerUser("F6".repeat(32), "bob", signIn = false)
        Fixtures.registerUser(mySeed, "alice")
    }

    // --- device ---

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); Fixtures.idle() }

    /** A finger tap (down, up): unlike performClick, it respects a view that is not clickable. */
    private fun tap(v: View) {
        // Both events share down time t, and the up event is stamped 50 ms later. The point (1, 1)
        // lies inside any laid-out view, so the pair reads as a short tap.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0)); Fixtures.idle()
    }

    private fun fingerprint() {
        // The prompt only appears after the app's own checks have run. Authenticating before it
        // exists would have no session to complete, so the helper waits for it first.
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    /**
     * The path is split at its last slash. For example, "spots/X/gallery/m1" becomes collection
     * "spots/X/gallery" and document "m1". set replaces the whole document rather than merging
     * into it.
     */
    private fun put(path: String, data: Map<String, Any>) {
        db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).set(data); Fixtures.idle()
    }

    // --- data, as the app's parsers read it ---

    private fun putBusiness(extra: Map<String, Any> = emptyMap()) = put("business/cafe-000123", mapOf("ID" to "cafe-000123",
        "userID" to "u1", "title" to "Nano Cafe", "shortDescription" to "Coffee and cake", "description" to "Fresh coffee every day",
        "website" to "https://nanocafe.example", "category" to "Cafe", "latitude" to 59.91, "longitude" to 10.75,
        "acceptsNano" to true, "acceptsTip" to true, "isActive" to true, "isApproved" to true, "isOpen" to true,
        "isSpotOpen" to false, "tipAccount" to tipAccount, "spotAccount" to "", "mainAccount" to "") + extra)

    /**
     * putBusiness adds its extra map with +, so keys in extra replace the defaults; the payout
     * test sets isSpotOpen and spotAccount this way. The cast fails the test if the link opens any
     * activity other than BusinessActivity.
     */
    private fun business(): BusinessActivity { putBusiness(); return openLink("https://s.wena.no/b/cafe-000123") as BusinessActivity }

    /**
     * By default the charity ends 30 × 86400 = 2,592,000 seconds from now. host sets both
     * hostedAccount and refundAccount. The charity map goes to Fixtures.charity, and spot is
     * merged over the spot defaults here.
     */
    private fun charityHub(ends: Long = now + 30 * 86400L, host: String = tipAccount, charity: Map<String, Any> = emptyMap(),
                           spot: Map<String, Any> = emptyMap()): CharityhubActivity {
        // The times are in seconds, matching now. isGlobal is true by default, which is the case
        // where shareTheCharitysLink expects a link to be shared. charityID "c1" is the key the
        // tests read the charity back under.
        put("spots/$charityAccount", mapOf("spotAccount" to charityAccount, "title" to "Clean Water", "address" to "",
            "hostedAccount" to host, "refundAccount" to host, "initialAmount" to 1.0, "remainingAmount" to 1.0,
            "minPayout" to 0.1, "nrOfPayouts" to 0L, "totalPayedOut" to 0.0, "timeStarted" to now, "timeEnds" to ends,
            "locationLatitude" to 59.91, "locationLongitude" to 10.75, "distancePayout" to 100L, "daysBetweenPayout" to 1.0,
            "isPublic" to true, "active" to true, "removed" to false, "isGlobal" to true, "encryptedSeed" to "", "iv" to "",
            "chatLocalization" to "Teleport", "isCharity" to true, "charityID" to "c1") + spot)
        // The charity document is written before the link is opened, so the hub finds both the
        // spot and its charity when it starts.
        Fixtures.charity(host, now, ends, charity)
        // The hub is reached through the spot's account, not through the charity id.
        return openLink("https://s.wena.no/s/$charityAccount") as CharityhubActivity
    }

    /**
     * Swaps the signed-in user and the device id, runs block with a FirebaseHelper created after
     * the swap, then restores both values. Fixtures.idle runs before the restore, so the queued
     * writes finish while the other identity is still set.
     */
    private fun asUser(user: User, device: String, block: (FirebaseHelper) -> Unit) {
        val signedIn = UserManager.user
        val dev = WeNanoApp.sPrefs.deviceID
        UserManager.user = user
        WeNanoApp.sPrefs.deviceID = device
        block(FirebaseHelper()); Fixtures.idle()
        UserManager.user = signedIn
        WeNanoApp.sPrefs.deviceID = dev
    }

    /** [from] writes [text] in the charity chat as CharityhubActivity.sendBasicMessage writes it, at the app's time. */
    private fun post(from: User, text: String): SpotMessage {
        // The random UUID gives every call its own message id; reportAMessage builds its report
        // path from that id. The sender and nickname come from from, and the time is now as a
        // Double, in the same seconds as the charity's times.
        val m = SpotMessage(java.util.UUID.randomUUID().toString(), charityAccount, from.accountID, false, true, false, text, false, false, "", "",
            false, "", false, false, from.accountID, from.nickName, 0.0, "", "", "", now.toDouble(), false, false, false, "", "", "", "")
        // The device id "device-bob" is the one theHostAdministratesAUser later expects as the key
        // of the ban document.
        asUser(from, "device-bob") { it.addSpotMessage(m) }
        return m
    }

    /** A picture the charity's host shared, approved, as the gallery holds it. */
    private fun putMedia(id: String, description: String) = put("spots/$charityAccount/gallery/$id", mapOf("ID" to id,
        "url" to "spot/$charityAccount/charity/$id.png", "mediaType" to "image", "description" to description, "spotAccount" to charityAccount,
        "ownerAccount" to me, "deviceID" to "device0123456789", "timeUploaded" to now.toDouble(), "latitude" to 59.91, "longitude" to 10.75,
        "likes" to 0L, "amountTipped" to 0.0, "reports" to 0L, "pending" to false, "approved" to true, "banned" to false))

    /**
     * The info screen is not launched automatically, so the helper takes the intent the hub
     * started and launches it itself.
     */
    private fun charityInfo(hub: CharityhubActivity): CharityInfoActivity {
        click(hub, R.id.charityhub_bottom_info_btn)
        return launch(shadowOf(hub).nextStartedActivity) as CharityInfoActivity
    }

    /** The host's hub's media button, relabelled, opens the share screen. */
    private fun shareScreen(hub: CharityhubActivity): ShareContentActivity {
        // Until the label reads this, the media button takes the viewer's path and enters gallery
        // mode (as browseTheCharitysMedia shows) instead of starting the share screen.
        waitFor("the host's media button") { text(hub, R.id.charityhub_bottom_mediatext) == "post media update" }
        click(hub, R.id.charityhub_bottom_media_btn)
        return launch(shadowOf(hub).nextStartedActivity) as ShareContentActivity
    }

    /** Picture or video, then "Library" in the source popup: the chooser the screen starts. */
    private fun pickFromLibrary(share: Activity, button: Int): Intent {
        // The popup's confirm button is the library choice. The result must be a chooser, and the
        // returned intent is the one receiveResult answers.
        click(share, button)
        popup(R.id.confirmpopup_header, "Library or Camera?").findViewById<Button>(R.id.confirmpopup_confirm_btn).performClick()
        return shadowOf(share).nextStartedActivityForResult.intent.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
    }

    @Test
    fun viewABusinessAndOpenItsWebsite() {
        val b = business()
        assertEquals("Nano Cafe", text(b, R.id.business_header))
        assertEquals("Coffee and cake", text(b, R.id.business_shortdescription))
        assertEquals("Fresh coffee every day", text(b, R.id.business_description))
        assertEquals("Cafe", text(b, R.id.business_category))
        // The business was stored with acceptsNano true, and the screen shows that as "Yes".
        assertEquals("Yes", text(b, R.id.business_acceptsnano))
        // isSpotOpen is false in the default business, so the payout section shows its closed
        // text.
        assertEquals("The business has not enabled payouts at the moment", text(b, R.id.business_payout_description))
        // The website opens as ACTION_VIEW, with the stored address unchanged as its data.
        click(b, R.id.business_website)
        val web = shadowOf(b).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://nanocafe.example", web.dataString)
    }

    @Test
    fun tipTheBusinessDirectly() {
        // The account is funded before the screen opens, so the send later in the test has a
        // balance to draw on.
        fund(me, "1", mySeed)
        val b = business()
        click(b, R.id.business_tipbusiness_btn)
        // An empty amount field is refused before any popup appears.
        assertEquals("You have not entered an amount", text(b, R.id.business_status))
        // 0.001 is below the 0.01 minimum the status text names, so no confirmation is shown.
        b.findViewById<EditText>(R.id.business_tipamount_et).setText("0.001")
        click(b, R.id.business_tipbusiness_btn)
        assertEquals("Minimum 0.01 Nano tip", text(b, R.id.business_status))

        b.findViewById<EditText>(R.id.business_tipamount_et).setText("0.25")
        b.findViewById<EditText>(R.id.business_tipmessage_et).setText("Great coffee")
        click(b, R.id.business_tipbusiness_btn)
        // With 0.25 and a note entered, the button shows a confirmation popup naming the
        // business's title.
        val confirm = popup(R.id.confirmpopup_description)
        assertEquals("Do you want to send 0.25 Nano to Nano Cafe?", confirm.findViewById<TextView>(R.id.confirmpopup_description).text.toString())
        confirm.findViewById<Button>(R.id.confirmpopup_confirm_btn).performClick()
        // The transfer only goes ahead after the fingerprint prompt succeeds.
        fingerprint()
        val sent = popup(R.id.standardpopup_header, "Transaction Sent!")
        assertEquals("You have successfully sent 0.25 Nano to Tipped Nano Cafe", sent.findViewById<TextView>(R.id.standardpopup_description).text.toString())

        // pendingTo returns an object keyed by block hash whose values are raw amounts. Exactly
        // one block means exactly one send.
        val blocks = pendingTo(tipAccount)
        assertEquals(1, blocks.length())
        assertEquals(raw("0.25").toString(), blocks.getString(blocks.keys().next()))
        // The transaction record is keyed by the same block hash and carries the business category
        // and the typed note.
        val tx = db.collection("transactions").document(blocks.keys().next()).get().result
        assertEquals("business", tx.getString("category"))
        assertEquals("Great coffee", tx.getString("note"))
        val acts = db.collection("activities").get().result.documents
        // Exactly one activity exists, and it belongs to the sender.
        assertEquals(listOf(me to "Tipped Nano Cafe"), acts.map { it.getString("account") to it.getString("title") })
    }

    @Test
    fun businessPayoutWithTheSecretWordThenCooldown() {
        // The business's spot: an account the backend holds the seed of, funded, its funds taken in by the backend.
        val (spot, seed, iv) = servers.Backend.newSpotAccount()
        // No seed is passed here, unlike the user's funding. The next steps have the backend take
        // the funds in.
        fund(spot, "2")
        put("spots/$spot", mapOf("spotAccount" to spot, "title" to "Nano Cafe Spot", "encryptedSeed" to seed, "iv" to iv, "active" to true))
        // The spot document is parsed the way the app parses it, and the server request is asked
        // to check that account's pending funds.
        ServerRequest(app).checkPendingServer(FirebaseHelper.getSpotInfoFromDB(db.collection("spots").document(spot).get().result))
        // The wait ends once the account info no longer reports an error, that is, once the
        // account has been opened.
        waitFor("the spot's account opened") { !info(spot).has("error") }
        // payoutPercentage 0.05 of the 2 Nano funded gives the 0.1 Nano payout the description
        // states. distancePayout 100 and daysBetweenPayout 1 set the range and the cooldown.
        put("businessSpot/$spot", mapOf("spotAccount" to spot, "businessID" to "cafe-000123", "userID" to "u1", "active" to true,
            "secretWord" to "espresso", "distancePayout" to 100L, "daysBetweenPayout" to 1L, "fixedPayout" to false, "payoutPercentage" to 0.05,
            "encryptedSeed" to seed, "iv" to iv))
        // The business document now points at the spot and marks payouts as open.
        putBusiness(mapOf("isSpotOpen" to true, "spotAccount" to spot))
        // The device: its id as the sign-in stored it, location shared, standing at the cafe.
        WeNanoApp.sPrefs.deviceID = "device0123456789"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val at = Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.91; longitude = 10.75; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(at)

        val b = openLink("https://s.wena.no/b/cafe-000123") as BusinessActivity
        // The payout text is filled in asynchronously, after the spot and the location have been
        // read.
        waitFor("payouts open") { text(b, R.id.business_payout_description).startsWith("This business is open") }
        assertEquals("This business is open for payouts. Your payout will be 0.1 Nano. Ask the business for the secret payout word!",
            text(b, R.id.business_payout_description))

        // "latte" is not the stored word, so the payout is refused. The refusal text the screen
        // shows ends in a space.
        b.findViewById<EditText>(R.id.business_secretword_et).setText("latte")
        click(b, R.id.business_payout_btn)
        waitFor("the refusal") { text(b, R.id.business_payoutstatus).startsWith("Payout failed") }
        assertEquals("Payout failed: Wrong secret word ", text(b, R.id.business_payoutstatus))

        b.findViewById<EditText>(R.id.business_secretword_et).setText("espresso")
        click(b, R.id.business_payout_btn)
        // With "espresso", the payout completes and sends a 0.1 Nano block to the signed-in user.
        waitFor("the payout") { text(b, R.id.business_payoutstatus) == "Payout completed!" }
        val blocks = pendingTo(me)
        assertEquals(raw("0.1").toString(), blocks.getString(blocks.keys().next()))
        // After a payout, the cooldown text replaces the open text and the payout button is
        // disabled.
        waitFor("the cooldown") { text(b, R.id.business_payout_description).startsWith("You recently") }
        assertFalse(b.findViewById<View>(R.id.business_payout_btn).isEnabled)
    }

    @Test
    fun reportABusiness() {
        val b = business()
        click(b, R.id.business_reportbusiness_btn)
        // The popup is found by its send button.
        val report = popup(R.id.reportbusiness_sendreport_btn)
        report.findViewById<EditText>(R.id.reportbusiness_et).setText("Closed today")
        // "Closed today" has 12 characters, under the 20 the status demands, so no feedback
        // document is written.
        report.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick(); Fixtures.idle()
        assertEquals("Minimum 20 characters", report.findViewById<TextView>(R.id.reportbusiness_status).text.toString())
        assertEquals(0, db.collection("businessFeedback").get().result.size())

        // This text has 36 characters, so the report is stored with the business's id and title
        // and the user's account and nickname.
        report.findViewById<EditText>(R.id.reportbusiness_et).setText("The shop no longer takes Nano at all")
        report.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick(); Fixtures.idle()
        val fb = db.collection("businessFeedback").get().result.documents.single()
        assertEquals("cafe-000123", fb.getString("businessID"))
        assertEquals("Nano Cafe", fb.getString("business"))
        assertEquals(me, fb.getString("userID"))
        assertEquals("alice", fb.getString("user"))
        assertEquals("The shop no longer takes Nano at all", fb.getString("feedback"))
    }

    @Test
    fun readAndWriteTheCharityChat() {
        val hub = charityHub()
        assertEquals("Clean Water", text(hub, R.id.charityhub_header))
        // Sending is only tried once the hub has loaded the chat state; before that the label
        // reads differently.
        waitFor("the chat state") { text(hub, R.id.charityhub_infolabel) == "This charity allows everyone to chat" }
        hub.findViewById<EditText>(R.id.charityhub_message_et).setText("Hello wells")
        click(hub, R.id.charityhub_sendmessage_btn)
        // The message is written directly under the spot's messages collection, and single()
        // requires exactly one.
        val msg = db.collection("spots").document(charityAccount).collection("messages").get().result.documents.single()
        assertEquals("Hello wells", msg.getString("message"))
        val list = hub.findViewById<RecyclerView>(R.id.charityhub_messagelist)
        // The list fills through its listener, so the test waits for the adapter rather than
        // reading it at once.
        waitFor("the message in the list") { list.adapter?.itemCount == 1 }
        assertEquals("", text(hub, R.id.charityhub_message_et))
    }

    @Test
    fun anEndedCharityIsReadOnly() {
        // An end 60 seconds before now makes the charity ended as soon as it opens.
        val hub = charityHub(ends = now - 60)
        waitFor("the ended state") { text(hub, R.id.charityhub_infolabel) == "This charity has ended, thanks to all who donated!" }
        // Ending relabels the donate button and hides the message field.
        assertEquals("ENDED", text(hub, R.id.charityhub_bottom_donate_btn))
        assertEquals(View.INVISIBLE, hub.findViewById<View>(R.id.charityhub_message_et).visibility)
        // A real tap is used because it respects a button that is not clickable. No popup may be
        // showing after it.
        tap(hub.findViewById(R.id.charityhub_bottom_donate_btn))
        assertEquals(null, shadowOf(app).latestPopupWindow?.takeIf { it.isShowing })
    }

    @Test
    fun donateToTheCharity() {
        // The account is funded before the hub opens, so the donation in the second half of the
        // test can be signed.
        fund(me, "1", mySeed)
        val hub = charityHub()
        click(hub, R.id.charityhub_bottom_donate_btn)
        val pop = popup(R.id.popup_sendmoney_amount_et)
        assertEquals("Donate to Clean Water", pop.findViewById<TextView>(R.id.popup_sendmoney_header).text.toString())
        // 0.005 is under the 0.01 minimum. The refusal appears in the hub's info label, not in the
        // popup.
        pop.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.005")
        pop.findViewById<Button>(R.id.popup_sendmoney_send).performClick(); Fixtures.idle()
        assertEquals("Amount too low, minimum 0.01 Nano", text(hub, R.id.charityhub_infolabel))

        // The popup closes after a refusal, so the button opens a new one.
        click(hub, R.id.charityhub_bottom_donate_btn)
        val pop2 = popup(R.id.popup_sendmoney_amount_et)
        pop2.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.25004")   // the four decimals sent are the ones recorded
        pop2.findViewById<Button>(R.id.popup_sendmoney_send).performClick(); Fixtures.idle()
        fingerprint()
        // The charity's total is updated asynchronously after the fingerprint, so the test polls
        // it.
        waitFor("the charity totals") { db.collection("charity").document("c1").get().result.getDouble("NANODonated") == 0.25 }
        // The block sent to the charity account holds 0.25 in raw units.
        val blocks = pendingTo(charityAccount)
        assertEquals(raw("0.25").toString(), blocks.getString(blocks.keys().next()))
        val donation = db.collection("donations").get().result.documents.single()
        assertEquals(0.25, donation.getDouble("amount")!!, 0.0)
        assertEquals(me, donation.getString("donor"))
        assertEquals("c1", donation.getString("charityID"))
        // Each donor has a document keyed by account; its amount and the charity's donor count
        // both reflect this one donation.
        val donor = db.collection("charity").document("c1").collection("donors").document(me).get().result
        assertEquals(0.25, donor.getDouble("amountDonated")!!, 0.0)
        val charity = db.collection("charity").document("c1").get().result
        assertEquals(1L, (charity["donors"] as Number).toLong())
        // The organization written by Fixtures.charity is unchanged by the donation.
        assertEquals("Water Org", charity.getString("organization"))
        assertEquals("charity", db.collection("transactions").document(blocks.keys().next()).get().result.getString("category"))
    }

    @Test
    fun seeTheTopDonors() {
        val hub = charityHub()
        click(hub, R.id.charityhub_bottom_stats_btn)
        // With no donors, the popup's title carries the empty-state message instead of a heading.
        popup(R.id.popup_top_donors_title, "This charity has no donors yet, but that could change soon!")
        // The first popup is dismissed so that the next popup lookup finds the new window.
        shadowOf(app).latestPopupWindow!!.dismiss()

        // This local bob is an account string and shadows the bob field.
        val bob = Fixtures.account("E5".repeat(32))
        val donors = db.collection("charity").document("c1").collection("donors")
        // The amounts are 1.5 and 4.0, so the list is expected in descending order, bob's 4.0
        // before alice's 1.5.
        donors.document(me).set(mapOf("donor" to me, "amountDonated" to 1.5, "nickname" to "alice", "locality" to ""))
        donors.document(bob).set(mapOf("donor" to bob, "amountDonated" to 4.0, "nickname" to "bob", "locality" to "")); Fixtures.idle()
        click(hub, R.id.charityhub_bottom_stats_btn)
        val pop = popup(R.id.popup_top_donors_title)
        val list = pop.findViewById<RecyclerView>(R.id.popup_top_donors_recycleview)
        waitFor("the donors") { list.adapter?.itemCount == 2 }
        // The popup is measured and laid out at 1000 × 2000 so that the RecyclerView creates its
        // row views. Without a layout, childCount stays 0.
        pop.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        pop.layout(0, 0, 1000, 2000); Fixtures.idle()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Names are filled into the rows asynchronously, so the test waits until every row has
        // one.
        waitFor("the donor names") { rows.all { it.findViewById<TextView>(R.id.donorcell_username).text.isNotEmpty() } }
        // The first row is expected to show the account string, not the stored nickname "bob". The
        // signed-in user's row shows "alice".
        assertEquals(listOf(bob, "alice"), rows.map { it.findViewById<TextView>(R.id.donorcell_username).text.toString() })
        assertEquals(listOf("4.0 Nano", "1.5 Nano"), rows.map { it.findViewById<TextView>(R.id.donorcell_amount).text.toString() })
    }

    @Test
    fun openCharityInfo() {
        val hub = charityHub()
        click(hub, R.id.charityhub_bottom_info_btn)
        val info = launch(shadowOf(hub).nextStartedActivity)
        assertTrue(info is CharityInfoActivity)
        assertEquals("Clean Water", text(info, R.id.charityinfo_header))
        assertEquals("Run by Water Org", text(info, R.id.charityinfo_organizer))
        assertEquals("We dig wells", text(info, R.id.charityinfo_organizer_desc))
        assertEquals("A well for every village", text(info, R.id.charityinfo_description))
        // No donations were made in this test, so the donated amount reads 0.0 Nano. The goal
        // shows the amount the default charity fixture gives.
        assertEquals("0.0 Nano", text(info, R.id.charityinfo_amount_donated))
        assertEquals("100.0 Nano", text(info, R.id.charityinfo_amount_goal))
        // Only the prefix is checked, because the date depends on now.
        assertTrue(text(info, R.id.charityinfo_timeleft).startsWith("This Charity ends on the "))
    }

    @Test
    fun browseTheCharitysMedia() {
        val hub = charityHub()
        // The viewer's label must be showing before the click, or the host's share path would run
        // instead.
        waitFor("the viewer's media button") { text(hub, R.id.charityhub_bottom_mediatext) == "view media" }
        click(hub, R.id.charityhub_bottom_media_btn)
        // Gallery mode adds " Gallery" to the header and changes the button's label. With no
        // media, the content label shows the empty message.
        assertEquals("Clean Water Gallery", text(hub, R.id.charityhub_header))
        assertEquals("leave gallery mode", text(hub, R.id.charityhub_bottom_mediatext))
        assertEquals("This charity hasn't shared any media yet", text(hub, R.id.charityhub_contentlabel))
        // A second click leaves gallery mode and restores the plain header.
        click(hub, R.id.charityhub_bottom_media_btn)
        assertEquals("Clean Water", text(hub, R.id.charityhub_header))

        val captions = setOf("The first well is dug", "Water at the school")
        // Both pictures are written as approved while the hub is open, so its gallery listener
        // picks them up.
        putMedia("m1", "The first well is dug")
        putMedia("m2", "Water at the school")
        // The content label shows a caption as soon as media arrives, even outside gallery mode.
        // Which caption comes first is not fixed.
        waitFor("the media") { text(hub, R.id.charityhub_contentlabel) in captions }
        click(hub, R.id.charityhub_bottom_media_btn)
        // Gallery mode hides the message list.
        assertEquals(View.GONE, hub.findViewById<View>(R.id.charityhub_messagelist).visibility)
        val first = text(hub, R.id.charityhub_contentlabel)
        assertTrue(first in captions)
        // With two items, next moves from the first to the second and then wraps back to the
        // first. Previous from the first wraps to the second.
        click(hub, R.id.charityhub_bottom_next_btn)
        val second = text(hub, R.id.charityhub_contentlabel)
        assertEquals(captions - first, setOf(second))
        click(hub, R.id.charityhub_bottom_next_btn)
        assertEquals(first, text(hub, R.id.charityhub_contentlabel))
        click(hub, R.id.charityhub_bottom_previous_btn)
        assertEquals(second, text(hub, R.id.charityhub_contentlabel))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the picked picture is decoded as on a device (ImageDecoder)
    fun theHostPostsAPictureUpdate() {
        val hub = charityHub(host = me)
        // The device fix (59.92, 10.76) differs from the spot's position, so the stored latitude
        // shows that the media takes the device's location.
        val at = Location(LocationManager.GPS_PROVIDER).apply { latitude = 59.92; longitude = 10.76; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(at)
        // The share screen needs a location fix, so the test waits until the app holds one.
        waitFor("a location fix") { WeNanoApp.currentLocationObject != null }
        val share = shareScreen(hub)
        assertEquals("Charity Media Update", text(share, R.id.sharecontent_header))
        // Sharing stays disabled until a picture or video has been picked.
        assertFalse(share.findViewById<View>(R.id.sharecontent_share_btn).isEnabled)
        val pick = pickFromLibrary(share, R.id.sharecontent_picture_btn)
        // A MediaStore row with a real 8 × 8 PNG written into it, so the app can decode the picked
        // uri into an image.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "well.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") })!!
        app.contentResolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // This delivers the chooser's answer to the request the share screen started.
        shadowOf(share).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        share.findViewById<EditText>(R.id.sharecontent_description_et).setText("The first well is finished")
        click(share, R.id.sharecontent_share_btn)
        val done = popup(R.id.popupalert_header, "Update Posted")
        assertEquals("Picture update posted to charity!", text(done, R.id.popupalert_description))

        val media = db.collection("spots/$charityAccount/gallery").get().result.documents.single()
        assertEquals("image", media.getString("mediaType"))
        // trimStart drops a leading slash, if there is one, before the stored path is compared
        // with spot/<account>/charity/<id>.png.
        assertEquals("spot/$charityAccount/charity/${media.id}.png", media.getString("url")!!.trimStart('/'))
        assertEquals(59.92, media.getDouble("latitude")!!, 0.0)
        assertEquals(me, media.getString("ownerAccount"))
        // 1 shl 20 = 1,048,576 bytes is the read limit. A non-empty result shows that the file was
        // uploaded to that path.
        assertTrue(com.google.firebase.storage.FirebaseStorage.getInstance().reference.child(media.getString("url")!!).getBytes(1L shl 20).result.isNotEmpty())
        // The update also produces a chat message that carries the description, the media flag and
        // the gallery document's id.
        val msg = db.collection("spots/$charityAccount/messages").get().result.documents.single()
        assertEquals("The first well is finished", msg.getString("message"))
        assertEquals(true, msg.getBoolean("isMedia"))
        assertEquals(media.id, msg.getString("mediaID"))
        // The same message id is also written to spotchatMessages.
        assertTrue(db.collection("spotchatMessages").document(msg.id).get().result.exists())
        done.findViewById<Button>(R.id.popupalert_mainbtn).performClick()
        // The popup's main button closes the share screen.
        assertTrue(share.isFinishing)
        // the hub shows the update as the charity's media
        waitFor("the update in the hub") { text(hub, R.id.charityhub_contentlabel) == "The first well is finished" }
    }

    @Test
    fun aVideoUpdateWithoutText_afterACancelledPick() {
        val share = shareScreen(charityHub(host = me))
        // A cancelled pick leaves the screen with nothing to share, so its share button stays
        // disabled.
        shadowOf(share).receiveResult(pickFromLibrary(share, R.id.sharecontent_video_btn), Activity.RESULT_CANCELED, null)
        assertFalse(share.findViewById<View>(R.id.sharecontent_share_btn).isEnabled)

        // 256 bytes whose values run through 0..255; toByte turns 128..255 into negative bytes.
        // The file only needs to be non-empty and easy to compare.
        val clip = java.io.File(app.cacheDir, "well.mp4").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        // The video is picked from a file uri, not from MediaStore.
        shadowOf(share).receiveResult(pickFromLibrary(share, R.id.sharecontent_video_btn), Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        assertTrue(share.findViewById<View>(R.id.sharecontent_share_btn).isEnabled)
        // No description is entered, so the chat message uses the default video text.
        click(share, R.id.sharecontent_share_btn)
        popup(R.id.popupalert_header, "Content Shared")
        val media = db.collection("spots/$charityAccount/gallery").get().result.documents.single()
        assertEquals("video", media.getString("mediaType"))
        assertEquals(true, media.getBoolean("approved"))
        // The stored bytes must equal the file byte for byte.
        assertTrue(com.google.firebase.storage.FirebaseStorage.getInstance().reference.child(media.getString("url")!!).getBytes(1L shl 20).result
            .contentEquals(clip.readBytes()))
        val msg = db.collection("spots/$charityAccount/messages").get().result.documents.single()
        assertEquals("The charity posted a video update!", msg.getString("message"))
        assertEquals(media.id, msg.getString("mediaID"))
    }

    @Test
    fun subscribeMuteAndUnsubscribe() {
        val hub = charityHub()
        // The label flips as soon as the button is clicked. The documents are written
        // asynchronously, so the test waits for them.
        assertEquals("subscribe to charity", text(hub, R.id.charityhub_bottom_subscribetext))
        click(hub, R.id.charityhub_bottom_subscribe_btn)
        assertEquals("unsubscribe from charity", text(hub, R.id.charityhub_bottom_subscribetext))
        // One record sits under the user's subscriptions and one under the spot's subscribers,
        // keyed by the signed-in device id.
        val mine = "people/$me/spotSubscriptions/$charityAccount"
        val device = "spots/$charityAccount/subscribers/device0123456789"
        waitFor("subscribed") { doc(mine).getBoolean("subscribes") == true }
        assertEquals(me, doc(device).getString("accountID"))

        // Each click toggles muted in both records, first to true and then back to false.
        click(hub, R.id.charityhub_notification_btn)
        assertEquals(true, doc(mine).getBoolean("muted"))
        assertEquals(true, doc(device).getBoolean("muted"))
        click(hub, R.id.charityhub_notification_btn)
        assertEquals(false, doc(mine).getBoolean("muted"))

        // Unsubscribing keeps the user's record with subscribes false but deletes the device's
        // record.
        click(hub, R.id.charityhub_bottom_subscribe_btn)
        assertEquals("subscribe to charity", text(hub, R.id.charityhub_bottom_subscribetext))
        assertEquals(false, doc(mine).getBoolean("subscribes"))
        assertFalse(doc(device).exists())
    }

    @Test
    fun reportAMessage() {
        // The message is posted as bob before the hub opens, so the list holds exactly this one
        // row.
        val spam = post(bob, "Buy my stuff now")
        val hub = charityHub()
        val list = hub.findViewById<RecyclerView>(R.id.charityhub_messagelist)
        // For a viewer, a long click opens the report popup, which quotes the message and its
        // author.
        rows(list, 1)[0].performLongClick()
        val pop = popup(R.id.reportbusiness_header, "Report Message")
        assertEquals("If you wish to report the following message: Buy my stuff now from bob please explain why and submit it",
            text(pop, R.id.reportbusiness_description))
        // "spam" has 4 characters, under the 5 required, so no report is stored.
        pop.findViewById<EditText>(R.id.reportbusiness_et).setText("spam")
        pop.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick()
        assertEquals("Minimum 5 characters", text(pop, R.id.reportbusiness_status))
        // The report id is the message id with the reporter's account appended.
        assertFalse(doc("spots/$charityAccount/reports/${spam.ID}$me").exists())

        pop.findViewById<EditText>(R.id.reportbusiness_et).setText("This is spam")
        pop.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick(); Fixtures.idle()
        // The accepted report produces three records: the spot's report, unmoderated; one under
        // the reporter; and one moderator chat message.
        val report = doc("spots/$charityAccount/reports/${spam.ID}$me")
        assertEquals("This is spam", report.getString("report"))
        assertEquals(false, report.getBoolean("moderated"))
        assertEquals(charityAccount, doc("people/$me/messageReports/${spam.ID}").getString("spotAccount"))
        val toMods = db.collection("spots/$charityAccount/modchatMessages").get().result.documents.single()
        assertEquals("alice reported this post:Buy my stuff now with the following reason: This is spam", toMods.getString("message"))
        // The reported row shows its report marker.
        assertEquals(View.VISIBLE, rows(list, 1)[0].findViewById<View>(R.id.spotmessagecell_report_text).visibility)
    }

    @Test
    fun theHostRemovesAMessage() {
        val spam = post(bob, "Buy my stuff now")
        val hub = charityHub(host = me)
        val list = hub.findViewById<RecyclerView>(R.id.charityhub_messagelist)
        // Because the signed-in user is the host here, the same long click opens the remove popup
        // instead of the report popup.
        rows(list, 1)[0].performLongClick()
        val pop = popup(R.id.reportbusiness_header, "Remove Message")
        pop.findViewById<EditText>(R.id.reportbusiness_et).setText("No selling here")
        pop.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick(); Fixtures.idle()
        // Removal marks the message deleted and records a moderated report, and it writes nothing
        // to the moderator chat.
        assertEquals(true, doc("spots/$charityAccount/messages/${spam.ID}").getBoolean("deleted"))
        assertEquals(true, doc("spots/$charityAccount/reports/${spam.ID}$me").getBoolean("moderated"))
        assertEquals(0, db.collection("spots/$charityAccount/modchatMessages").get().result.size())
        // The row's removed layer is shown asynchronously.
        waitFor("the removed layer") { rows(list, 1)[0].findViewById<View>(R.id.spotmessagecell_delete_text).visibility == View.VISIBLE }
    }

    @Test
    fun aUsersPopup_profilePrivateChatAndSendNano() {
        fund(me, "1", mySeed)
        post(bob, "Hello wells")
        val hub = charityHub()
        val list = hub.findViewById<RecyclerView>(R.id.charityhub_messagelist)
        // A plain click on a row opens the author's popup. Administrate is hidden because the
        // signed-in user is not the host.
        rows(list, 1)[0].performClick()
        val pop = popup(R.id.popup_selecteduser_header, "bob")
        assertEquals(View.INVISIBLE, pop.findViewById<View>(R.id.popup_selecteduser_administrate_btn).visibility)
        pop.findViewById<Button>(R.id.popup_selecteduser_profile_btn).performClick()
        // The profile button starts ContactActivity with the author as a Person extra.
        val profile = shadowOf(hub).nextStartedActivity
        assertEquals(ContactActivity::class.java.name, profile.component!!.className)
        assertEquals(bob.accountID, profile.getParcelableExtra<Person>("person")!!.account)
        pop.findViewById<Button>(R.id.popup_selecteduser_privatechat_btn).performClick()
        var chat: Intent? = null
        // The private chat is started asynchronously, so the test polls nextStartedActivity, which
        // also removes the intent it returns.
        waitFor("the private chat") { chat = shadowOf(hub).nextStartedActivity; chat != null }
        assertEquals(PrivateChatActivity::class.java.name, chat!!.component!!.className)
        assertEquals(bob.accountID, chat!!.getParcelableExtra<Person>("person")!!.account)

        // The row is clicked again because the user popup has to be opened anew for the send
        // button.
        rows(list, 1)[0].performClick()
        popup(R.id.popup_selecteduser_header, "bob").findViewById<Button>(R.id.popup_selecteduser_sendnano_btn).performClick()
        val send = popup(R.id.popup_sendmoney_header, "Send to bob")
        send.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.2")
        send.findViewById<Button>(R.id.popup_sendmoney_send).performClick(); Fixtures.idle()
        fingerprint()
        // Two messages are expected: bob's post and the payment message the send adds.
        waitFor("the payment in the chat") { db.collection("spots/$charityAccount/messages").get().result.size() == 2 }
        val blocks = pendingTo(bob.accountID)
        assertEquals(raw("0.2").toString(), blocks.getString(blocks.keys().next()))
        // The payment message records the amount and the hash of the block sent to bob.
        val paid = db.collection("spots/$charityAccount/messages").whereEqualTo("receiverAccount", bob.accountID).get().result.documents.single()
        assertEquals(0.2, paid.getDouble("amount")!!, 0.0)
        assertEquals(blocks.keys().next(), paid.getString("blockHash"))
        // The sender gets exactly one activity, titled with the receiver's nickname.
        assertEquals(listOf("Sent to bob"), db.collection("activities").whereEqualTo("account", me).get().result.documents.map { it.getString("title") })
    }

    @Test
    fun theHostAdministratesAUser() {
        // bob subscribes as himself on "device-bob", which is the device the ban document is keyed
        // by.
        asUser(bob, "device-bob") { it.subscribeToSpothub(charityAccount) {} }
        post(bob, "Hello host")
        val hub = charityHub(host = me)
        // With the host signed in, the user popup shows the administrate button.
        rows(hub.findViewById(R.id.charityhub_messagelist), 1)[0].performClick()
        val sel = popup(R.id.popup_selecteduser_header, "bob")
        assertEquals(View.VISIBLE, sel.findViewById<View>(R.id.popup_selecteduser_administrate_btn).visibility)
        sel.findViewById<Button>(R.id.popup_selecteduser_administrate_btn).performClick()
        val adm = popup(R.id.popup_adminspotuser_header, "bob")
        // The buttons are only pressed after the popup has loaded bob's state, shown by the
        // verification label.
        waitFor("the verification state") { text(adm, R.id.popup_useradm_verifyforpayout_text) == "verify for payout" }
        // Three toggles: member, ban and moderator. Their labels then switch to the removal
        // wording.
        adm.findViewById<View>(R.id.popup_useradm_member_btn).performClick()
        adm.findViewById<View>(R.id.popup_useradm_ban_btn).performClick()
        adm.findViewById<View>(R.id.popup_useradm_moderator_btn).performClick()
        waitFor("the changes") { text(adm, R.id.popup_useradm_member_text) == "remove as member" && text(adm, R.id.popup_useradm_ban_text) == "remove ban" }
        assertEquals("remove as moderator", text(adm, R.id.popup_useradm_moderator_text))
        assertTrue(doc("spots/$charityAccount/members/${bob.accountID}").exists())
        // Bans are keyed by device id, and members and moderators by account.
        assertEquals(bob.accountID, doc("spots/$charityAccount/bannedUsers/device-bob").getString("accountID"))
        assertTrue(doc("spots/$charityAccount/moderators/${bob.accountID}").exists())
        // Verification for payout is written as its own document.
        adm.findViewById<View>(R.id.popup_useradm_verifyforpayout_btn).performClick(); Fixtures.idle()
        assertEquals(true, doc("spots/$charityAccount/verifiedForPayout/${bob.accountID}").getBoolean("isVerified"))
        // bob receives one activity per change, four in all, compared as a set because their order
        // is not fixed.
        assertEquals(setOf("Became member of Clean Water", "Banned from Clean Water Spot", "Clean Water Spot moderator change",
            "Clean Water Spot verification change"),
            db.collection("activities").whereEqualTo("account", bob.accountID).get().result.documents.map { it.getString("title") }.toSet())
    }

    @Test
    fun theGoalInFiat_theEndAndNoGoal() {
        val ends = now + 30 * 86400L
        // The goal is given in a fiat currency, with 2.5 Nano already donated.
        val hub = charityHub(ends = ends, charity = mapOf("currency" to "EUR", "goalAmount" to 97.0, "NANODonated" to 2.5))
        var info = charityInfo(hub)
        assertEquals("2.5 Nano", text(info, R.id.charityinfo_amount_donated))
        assertEquals("100.0 Nano", text(info, R.id.charityinfo_amount_goal))   // 97 EUR at MoonPay's bid of 0.97 EUR
        // The date is formatted with "dd MMM yyyy" in the default locale, from the end time
        // converted to milliseconds.
        val day = java.text.SimpleDateFormat("dd MMM yyyy").format(java.util.Date(ends * 1000))
        assertEquals("This Charity ends on the $day", text(info, R.id.charityinfo_timeleft))

        // a currency MoonPay does not quote is taken as US dollars (1.05)
        db.collection("charity").document("c1").update(mapOf("currency" to "NOK", "goalAmount" to 105.0)); Fixtures.idle()
        // The info screen takes its charity from the hub, so the test waits until the hub's
        // listener has applied the update.
        waitFor("the hub's charity") { hub.charity.currency == "NOK" }
        assertEquals("100.0 Nano", text(charityInfo(hub), R.id.charityinfo_amount_goal))

        // no goal, ended, no websites
        db.collection("charity").document("c1").update(mapOf("goalAmount" to 0.0, "timeEnds" to (now - 60).toDouble(),
            "orgWebSite" to "", "charityWebsite" to "")); Fixtures.idle()
        // Here timeEnds is written as a Double in seconds; 60 seconds before now makes the charity
        // ended.
        waitFor("the hub's charity") { hub.charity.goalAmount == 0.0 }
        info = charityInfo(hub)
        assertEquals("No Goal", text(info, R.id.charityinfo_amount_goal))
        assertEquals("This Charity has ended", text(info, R.id.charityinfo_timeleft))
        // Empty website fields hide both website views.
        assertEquals(View.INVISIBLE, info.findViewById<View>(R.id.charityinfo_website_organization).visibility)
        assertEquals(View.INVISIBLE, info.findViewById<View>(R.id.charityinfo_website_charity).visibility)
    }

    @Test
    fun shareTheCharitysLink() {
        // The share id is the account without its "nano_" prefix, reduced to its first four and
        // last four characters; for example, "nano_1abcd…wxyz" gives "1abcwxyz".
        val id = charityAccount.removePrefix("nano_").let { it.take(4) + it.takeLast(4) }
        val info = charityInfo(charityHub())
        click(info, R.id.charityinfo_share_btn)
        // The chooser wraps an ACTION_SEND intent that carries the message with the link.
        val chooser = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Check out the Clean Water WeNano Charity! https://share.example/s/$id", send.getStringExtra(Intent.EXTRA_TEXT))
        // the shared link opens the app on the charity's hub
        assertEquals("c1", (openLink("https://share.example/s/$id") as CharityhubActivity).intent.getParcelableExtra<com.obneren.WeNanoLight.Models.Charity>("charity")!!.charityID)

        // the host's own wording; a charity that is not global shares nothing
        val mine = charityInfo(charityHub(host = me))
        // Because the signed-in user is the host of this hub, the message says "my" instead of
        // "the".
        click(mine, R.id.charityinfo_share_btn)
        assertEquals("Check out my Clean Water WeNano Charity! https://share.example/s/$id",
            shadowOf(mine).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // With isGlobal false, pressing share starts nothing.
        val local = charityInfo(charityHub(spot = mapOf("isGlobal" to false)))
        click(local, R.id.charityinfo_share_btn)
        assertEquals(null, shadowOf(local).nextStartedActivity)
    }

    @Test
    fun openTheOrganisationsAndTheCharitysWebsite() {
        val hub = charityHub()
        val info = charityInfo(hub)
        // The organisation's website view shows the address and opens it with ACTION_VIEW; the
        // charity's website opens the same way.
        assertEquals("https://water.example", text(info, R.id.charityinfo_website_organization))
        click(info, R.id.charityinfo_website_organization)
        assertEquals("https://water.example", shadowOf(info).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString)
        click(info, R.id.charityinfo_website_charity)
        assertEquals("https://wells.example", shadowOf(info).nextStartedActivity.dataString)

        // an address without its scheme opens nothing
        db.collection("charity").document("c1").update(mapOf("orgWebSite" to "water.example")); Fixtures.idle()
        // The info screen reads the hub's charity, so the test waits for the update before
        // reopening it.
        waitFor("the hub's charity") { hub.charity.orgWebSite == "water.example" }
        val again = charityInfo(hub)
        click(again, R.id.charityinfo_website_organization)
        assertEquals(null, shadowOf(again).nextStartedActivity)
    }

    @Test
    fun theHostEditsTheCharitysTexts() {
        val hub = charityHub(host = me)
        // The admin button only becomes visible once the hub has recognised the signed-in user as
        // host.
        waitFor("the host's admin button") { hub.findViewById<View>(R.id.charityhub_bottom_admin_btn).visibility == View.VISIBLE }
        click(hub, R.id.charityhub_bottom_admin_btn)
        val room = launch(shadowOf(hub).nextStartedActivity) as SpothubModroomActivity
        // The edit button's label becomes visible after the mod room has loaded the charity.
        waitFor("the edit button") { room.findViewById<View>(R.id.modroom_bottom_editcharity_text).visibility == View.VISIBLE }
        click(room, R.id.modroom_editcharity_btn)
        var intent: Intent? = null
        // The editor is started asynchronously, so the test polls for its intent.
        waitFor("the editor") { intent = shadowOf(room).nextStartedActivity; intent != null }
        val edit = launch(intent!!) as EditCharityActivity
        // The editor starts filled with the stored organization and description.
        assertEquals("Water Org", text(edit, R.id.editcharity_org_title_et))
        assertEquals("A well for every village", text(edit, R.id.editcharity_longdesc_et))
        edit.findViewById<EditText>(R.id.editcharity_org_title_et).setText("Wells United")
        edit.findViewById<EditText>(R.id.editcharity_title_et).setText("Clean Water Now")
        edit.findViewById<EditText>(R.id.editcharity_website_et).setText("https://wells.example/now")
        // Saving finishes the editor and writes the changed fields. The organisation description,
        // which was left alone, keeps its stored value.
        click(edit, R.id.editcharity_main_btn)
        assertTrue(edit.isFinishing)
        val c = doc("charity/c1")
        assertEquals("Wells United", c.getString("organization"))
        assertEquals("Clean Water Now", c.getString("title"))
        assertEquals("https://wells.example/now", c.getString("charityWebsite"))
        assertEquals("We dig wells", c.getString("orgDescription"))
        // The hub shows the new title through its listener on the charity document.
        waitFor("the hub's new title") { text(hub, R.id.charityhub_header) == "Clean Water Now" }
    }
}
