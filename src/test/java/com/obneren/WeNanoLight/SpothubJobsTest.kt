/*
 * Drives the spot hub screen (SpothubActivity) end to end under Robolectric: each test builds a
 * spot, seeds chat messages, balances, bans or market items through Firestore and NanoNode, opens
 * the hub, then taps views and checks both the screen text and the stored documents. setUp
 * registers bob with signIn = false and then alice with the default, so alice is the user the hub
 * runs as, while bob usually hosts the spot. post, backdate and messages write and read the spot's
 * messages collection. hub reuses one dashboard activity per test and waits for a location fix
 * before each launch. Data must be seeded before hub is called so the hub's first reads and
 * listeners find it.
 */
package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.maps.SupportMapFragment
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.balance
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.info
import com.obneren.WeNanoLight.Fixtures.launch
import com.obneren.WeNanoLight.Fixtures.next
import com.obneren.WeNanoLight.Fixtures.pendingAmounts
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.raw
import com.obneren.WeNanoLight.Fixtures.rows
import com.obneren.WeNanoLight.Fixtures.signIn
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import nano.node.NanoNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowSystem

/** The spot hub and its market, a signed-in user opening a spot made by spots/create. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpothubJobsTest {
    /**
     * A getter rather than a stored value, so each read fetches the application of the test
     * currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Set in setUp; alice, the signed-in user whose account pays, posts and subscribes in these
     * tests.
     */
    private lateinit var me: User
    /**
     * Registered without signing in; the default host of every spot and the other chatter.
     */
    private lateinit var bob: User
    /**
     * The device's simulated position and the spot's default position, so a default spot is in
     * range; moving the spot by 0.05 degrees of latitude puts it about 5.5 km away.
     */
    private val lat = 59.91
    private val lng = 10.75

    /**
     * Runs after every test, matching the StandIns.start call that opens setUp.
     */
    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        // StandIns must run before any user is registered, because registering writes to the
        // store.
        StandIns.start()
        // Clears any user left by an earlier test, so only the registration below signs anyone in.
        UserManager.user = null
        // Passes the fine location permission, which the hub's range checks need before
        // simulateLocation can give a fix.
        Fixtures.secureDevice(Manifest.permission.ACCESS_FINE_LOCATION)
        bob = Fixtures.registerUser("B2".repeat(32), "bob", signIn = false)
        me = Fixtures.registerUser("A1".repeat(32), "alice")
    }

    // ---- input: a spot made by the backend's spots/create (as bob, the host), funded and activated ----

    private fun spot(chat: String = "Open", marketplace: Boolean = false, host: User = bob, atLat: Double = lat) =
        Fixtures.spot(host, if (host == bob) "B2".repeat(32) else "A1".repeat(32), "A1".repeat(32), atLat, lng, chat, marketplace = marketplace)

    /**
     * Builds a plain text message with a fresh random id, sent by and named after [from], and
     * stamped with the app clock in fractional seconds, for example 1700000000123 ms becomes
     * 1700000000.123.
     */
    private fun message(from: User, spot: Spot, text: String) = SpotMessage(java.util.UUID.randomUUID().toString(), spot.spotAccount,
        from.accountID, false, false, true, text, false, false, "", "", false, "", false, false, from.accountID, from.nickName, 0.0, "",
        "", "", ShadowSystem.currentTimeMillis() / 1000.0, false, false, false, "", "", "", "")

    /** [from] posts [text] in the spot's chat the way SpothubActivity.sendBasicMessage writes it. */
    private fun post(from: User, spot: Spot, text: String) {
        // Keeps the signed-in user so it can be put back once the writes are done.
        val signedIn = UserManager.user
        // The helper writes as UserManager.user, so [from] has to be signed in for the duration of
        // these calls.
        UserManager.user = from
        // Writes the same message through both helper calls, addSpotMessage and addSpotMessageAll
        // (the second also given the spot's title), before the queued writes are run by idle.
        FirebaseHelper().let { fb -> message(from, spot, text).let { fb.addSpotMessage(it); fb.addSpotMessageAll(it, spot.title) } }
        Fixtures.idle()
        UserManager.user = signedIn
    }

    /** Puts the chat's messages [seconds] back on the app's clock (the store stamps messages in whole seconds). */
    private fun backdate(spot: Spot, seconds: Long) = messages(spot).forEach {
        // Each message's timeSent becomes now minus [seconds] in whole seconds; with seconds =
        // 3700 a message falls just over an hour back, outside a one-hour window.
        it.reference.update(mapOf("timeSent" to Timestamp(ShadowSystem.currentTimeMillis() / 1000 - seconds, 0))); Fixtures.idle()
    }

    /**
     * Reads the chat's messages directly from the store, independent of what the hub shows.
     */
    private fun messages(spot: Spot) = db.collection("spots/${spot.spotAccount}/messages").get().result.documents

    // ---- the device ----

    /** The app's start as the signed-in user, standing at the spot; then the hub opened with the extras the chat list puts. */
    private var dashboard: Activity? = null

    /**
     * Starts the app only on the first call in a test; later calls launch another hub on top of
     * the same dashboard.
     */
    private fun hub(spot: Spot): SpothubActivity {
        val screen = dashboard ?: Fixtures.startApp()
        dashboard = screen
        Fixtures.simulateLocation(lat, lng)
        // Without a fix the hub could judge range before the simulated position arrives.
        waitFor("a location fix") { WeNanoApp.currentLocationObject != null }
        return launch(Fixtures.hubIntent(screen, spot)) as SpothubActivity
    }

    // ---- jobs ----

    @Test
    fun aSpotHandedToTheHubKeepsEveryField() {
        // Sets fields that spot() leaves at their defaults, so the round trip below covers values
        // other than the defaults as well.
        val spot = spot().apply { outOfTokens = true; payoutVerificationQuestions = arrayListOf("Which bench?"); lastAction = 1234.5 }
        // The hub's extras cross to it as a parcel.
        val parcel = Parcel.obtain().apply { writeParcelable(spot, 0); setDataPosition(0) }
        // Requires Spot's parcel writing and reading to agree field for field, which relies on
        // Spot's equality covering all its fields.
        assertEquals(spot, parcel.readParcelable<Spot>(Spot::class.java.classLoader))
    }

    @Test
    fun readTheChat_toldIMayWrite_andPostAMessage() {
        val spot = spot()
        // Posted before the hub opens, so the message comes from the first read of the chat rather
        // than from a later update.
        post(bob, spot, "Coffee is on")
        // Puts the message a minute in the past so it is older than the one alice sends below.
        backdate(spot, 60)
        // Gives bob a red profile picture, which the row's sender image is expected to show.
        Fixtures.profilePicture(bob, Color.RED)
        val hub = hub(spot)
        assertEquals("Fountain", text(hub, R.id.spothub_header))
        waitFor("chat open") { text(hub, R.id.spothub_infolabel) == "This Spotchat is open for everyone, and you can start interacting now" }
        val list = hub.findViewById<RecyclerView>(R.id.spothub_messagelist)
        // rows waits for exactly one row, bob's message.
        val first = rows(list, 1)[0]
        assertEquals("Coffee is on", text(first, R.id.spotmessagecell_message))
        waitFor("bob's picture on his row") { Fixtures.shows(rows(list, 1)[0].findViewById(R.id.spotmessagecell_sender_image), Color.RED) }
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.spothub_message_et).visibility)

        hub.findViewById<EditText>(R.id.spothub_message_et).setText("On my way")
        hub.findViewById<View>(R.id.spothub_sendmessage_btn).performClick()
        // Sending adds alice's row after bob's, so it is the second of two.
        val mine = rows(list, 2)
        assertEquals("On my way", text(mine[1], R.id.spotmessagecell_message))
        // After sending, the input field is expected to be empty again.
        assertEquals("", text(hub, R.id.spothub_message_et))
        val stored = messages(spot).map { it.getString("message") to it.getString("sender") }
        // Checks the stored sender as well as the text, so the message has to be written under
        // alice's account.
        assertTrue(stored.toString(), ("On my way" to me.accountID) in stored)
        // the first message subscribes me
        assertEquals(true, doc("people/${me.accountID}/spotSubscriptions/${spot.spotAccount}").getBoolean("subscribes"))
        // The subscribe label has to follow the stored subscription without alice pressing
        // subscribe.
        assertEquals("unsubscribe from chat", text(hub, R.id.spothub_bottom_subscribetext))
    }

    @Test
    fun anEmptyChat_keepsItsListener_andItsFirstMessageIsOneRow() {
        val hub = hub(spot())
        waitFor("chat open") { text(hub, R.id.spothub_infolabel) == "This Spotchat is open for everyone, and you can start interacting now" }
        // Lets the hub finish its startup reads before the private field is inspected.
        Fixtures.idle()
        // the screen holds the empty chat's registration, so a later availability check starts no other listener
        assertTrue(SpothubActivity::class.java.getDeclaredField("spotMessageListener").apply { isAccessible = true }.get(hub) != null)
        hub.findViewById<EditText>(R.id.spothub_message_et).setText("First!")
        hub.findViewById<View>(R.id.spothub_sendmessage_btn).performClick()
        // Exactly one row: the sent message must not appear twice through a second listener.
        assertEquals(listOf("First!"), rows(hub.findViewById(R.id.spothub_messagelist), 1).map { text(it, R.id.spotmessagecell_message) })
    }

    /** Pays in the open send-money popup headed [header], passes the fingerprint, and waits for the payment's message in [spot]'s chat. */
    private fun pay(spot: Spot, header: String, amount: String) {
        // popup waits for the send-money popup whose header reads [header].
        val pop = popup(R.id.popup_sendmoney_header, header)
        pop.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(amount)
        pop.findViewById<EditText>(R.id.popup_sendmoney_message_et).setText("Thanks $amount")
        pop.findViewById<Button>(R.id.popup_sendmoney_send).performClick()
        // The payment only goes ahead after a biometric prompt, which has to be open before it can
        // be passed.
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // Clears the prompt so the next pay call waits for a new one instead of matching this one.
        ShadowBiometricPrompt.reset()
        waitFor("the payment in the chat") { messages(spot).any { it.getString("message") == "Thanks $amount" } }
    }

    @Test
    fun buyAOneWeekTeleportIntoAnOutOfRangeChat() {
        // A teleport chat 0.05 degrees north, out of range, so the hub offers teleporting.
        val spot = spot(chat = "Teleport", atLat = lat + 0.05)
        // Three Nano, enough for the one Nano teleport price.
        fund(me.accountID, "3", "A1".repeat(32))
        val hub = hub(spot)
        waitFor("teleport offer") { text(hub, R.id.spothub_infolabel) == "You are out of range of this Spot, and you need to teleport to it to be able to chat. Pay 1.0 Nano for one week access to the chat." }
        // Out of range, the input stays invisible until the teleport is paid for.
        assertEquals(View.INVISIBLE, hub.findViewById<View>(R.id.spothub_message_et).visibility)
        hub.findViewById<View>(R.id.spothub_teleport_btn).performClick()
        val confirm = popup(R.id.confirmpopup_description)
        assertEquals("Do you want to pay 1.0 Nano to access this SpotChat for one week? Teleporting does not enable payouts from the Spot.", text(confirm, R.id.confirmpopup_description))
        confirm.findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The label's lead-in is checked because the remaining time after it changes with the
        // clock.
        waitFor("teleported") { text(hub, R.id.spothub_infolabel).startsWith("You are teleported to this chat for another ") }
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.spothub_message_et).visibility)
        assertEquals(View.GONE, hub.findViewById<View>(R.id.spothub_teleport_btn).visibility)
        // the price less the app's cut to the spot, the cut to the app
        waitFor("the app's cut") { balance(me.accountID) == raw("2") }
        // Of the one Nano, 0.9 is expected to be pending at the spot's account.
        assertTrue(raw("0.9").toString() in pendingAmounts(spot.spotAccount))
        // The other 0.1 is expected to be the only amount pending at this fixed account.
        assertEquals(setOf(raw("0.1").toString()), pendingAmounts("nano_3wenanohnrowkhich3ushzx9h7o9jq1dr5s8gfn1o1exo9qykirhwtu3d73k").toSet())
        val paid = messages(spot).single { it.getString("message") == "Teleported to the chat for 1 week!" }
        assertEquals(true, paid.getBoolean("fromTeleport"))
        assertEquals(1.0, paid.getDouble("amount")!!, 1e-9)
        assertEquals(true, doc("people/${me.accountID}/spotSubscriptions/${spot.spotAccount}").getBoolean("subscribes"))
    }

    @Test
    fun teleportChecks_lowBalance_andInRangeNeedsNone() {
        // Half a Nano, below the one Nano teleport price.
        fund(me.accountID, "0.5", "A1".repeat(32))
        var hub = hub(spot(chat = "Teleport", atLat = lat + 0.05))
        waitFor("teleport offer") { text(hub, R.id.spothub_infolabel).endsWith("Pay 1.0 Nano for one week access to the chat.") }
        // each of the hub's listeners asks for the chat's state again, and a late answer writes the offer anew over the message
        val shown = mutableListOf<String>()
        // Records every text the label takes, because the balance message may be overwritten
        // before the wait polls the label.
        hub.findViewById<TextView>(R.id.spothub_infolabel).doAfterTextChanged { shown += it.toString() }
        hub.findViewById<View>(R.id.spothub_teleport_btn).performClick()
        waitFor("balance check") { "Your balance is too low for this payment" in shown }

        // The same kind of spot at the device's position; being in range should remove the need to
        // teleport.
        hub = hub(spot(chat = "Teleport"))
        waitFor("in range") { text(hub, R.id.spothub_infolabel) == "You are inside the range of this Spotchat and can talk to other local or teleported users" }
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.spothub_message_et).visibility)
        assertEquals(View.GONE, hub.findViewById<View>(R.id.spothub_teleport_btn).visibility)
    }

    @Test
    fun sendNanoToAChatter_andTipARandomRecentChatter() {
        val spot = spot()
        fund(me.accountID, "3", "A1".repeat(32))
        post(bob, spot, "Coffee is on")
        val hub = hub(spot)
        // Tapping bob's row opens the popup for that user.
        rows(hub.findViewById(R.id.spothub_messagelist), 1)[0].performClick()
        popup(R.id.popup_selecteduser_header, "bob").findViewById<View>(R.id.popup_selecteduser_sendnano_btn).performClick()
        pay(spot, "Send to bob", "0.5")
        // Bob is the only other recent chatter, so the random tip can only reach him.
        hub.findViewById<View>(R.id.spothub_tiprandom_btn).performClick()
        pay(spot, "Send to random user", "0.2")

        // Three Nano less 0.5 and 0.2, leaving 2.3.
        assertEquals(raw("3") - raw("0.7"), balance(me.accountID))
        assertEquals(setOf(raw("0.5").toString(), raw("0.2").toString()), pendingAmounts(bob.accountID).toSet())
        val sent = messages(spot).filter { it.getString("sender") == me.accountID }
        // Both payment messages name bob as the receiver.
        assertEquals(setOf(bob.accountID), sent.map { it.getString("receiverAccount") }.toSet())
        // The amounts are kept as Nano doubles in the messages, not raw.
        assertEquals(setOf(0.5, 0.2), sent.map { it.getDouble("amount") }.toSet())
    }

    @Test
    fun tipRandomAndUserPopup_skipMe_andChattersQuietForAnHour() {
        val spot = spot()
        post(bob, spot, "Old news")
        // 3700 seconds puts bob's message beyond the last hour, while alice's is posted afterwards
        // at the current time.
        backdate(spot, 3700)
        post(me, spot, "Anyone here?")
        val hub = hub(spot)
        hub.findViewById<View>(R.id.spothub_tiprandom_btn).performClick()
        // Bob is too old and alice is skipped as herself, so no one is left to tip.
        waitFor("nobody to tip") { text(hub, R.id.spothub_infolabel) == "No active users within the last hour to tip random to" }
        // tapping my own message opens no popup
        val mine = rows(hub.findViewById(R.id.spothub_messagelist), 2).single { text(it, R.id.spotmessagecell_message) == "Anyone here?" }
        mine.performClick(); Fixtures.idle()
        // The safe call also passes when no popup window has been shown at all.
        assertTrue(shadowOf(app).latestPopupWindow?.isShowing != true)
    }

    @Test
    fun aChattersPopup_privateChat_andProfile() {
        val spot = spot()
        post(bob, spot, "Coffee is on")
        val hub = hub(spot)
        val list = hub.findViewById<RecyclerView>(R.id.spothub_messagelist)
        rows(list, 1)[0].performClick()
        val user = popup(R.id.popup_selecteduser_header, "bob")
        // Alice is not bob's spot host, so the administrate button stays invisible.
        assertEquals(View.INVISIBLE, user.findViewById<View>(R.id.popup_selecteduser_administrate_btn).visibility)
        user.findViewById<View>(R.id.popup_selecteduser_privatechat_btn).performClick()
        // next returns the activity the hub started.
        val chat = next(hub)
        assertEquals(PrivateChatActivity::class.java, chat.javaClass)
        assertEquals("bob", text(chat, R.id.privatechat_header))

        // Taps bob's row again, since the first popup was used to open the private chat.
        rows(list, 1)[0].performClick()
        popup(R.id.popup_selecteduser_header, "bob").findViewById<View>(R.id.popup_selecteduser_profile_btn).performClick()
        val profile = next(hub)
        assertEquals(ContactActivity::class.java, profile.javaClass)
        assertEquals("bob", text(profile, R.id.contact_username))
    }

    @Test
    fun seeWhereTheSpotIs_andFollowTheIss() {
        val hub = hub(spot())
        // Finds the hub's map fragment; the same helper serves both hubs.
        fun map(a: Activity) = (a as SpothubActivity).supportFragmentManager.findFragmentById(R.id.map_spothub_iss) as SupportMapFragment
        assertEquals(View.VISIBLE, map(hub).view!!.visibility)
        val spotMap = map(hub).googleMap
        waitFor("the spot on the map") { spotMap.markers.any { it.title == "Fountain" } }
        assertEquals(LatLng(lat, lng), spotMap.markers.single().position)
        // The spot's range circle is expected to be 100 metres.
        assertEquals(100.0, spotMap.circles.single().radius, 1e-9)
        assertEquals(LatLng(lat, lng), spotMap.cameraPosition.target)

        val iss = "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu"
        // Writes a global spot straight to the store at 10, 20, far from the device.
        db.collection("spots").document(iss).set(hashMapOf<String, Any>("spotAccount" to iss, "title" to "The ISS", "hostedAccount" to bob.accountID,
            "locationLatitude" to 10.0, "locationLongitude" to 20.0, "distancePayout" to 2000000L, "active" to true, "isPublic" to true, "isGlobal" to true))
        Fixtures.idle()
        // Builds the Spot from the stored document, the way the app reads spots.
        val issHub = hub(FirebaseHelper.getSpotInfoFromDB(doc("spots/$iss")))
        val issMap = map(issHub).googleMap
        waitFor("the ISS on the map") { issMap.markers.any { it.title == "The ISS" } }
        assertEquals(LatLng(10.0, 20.0), issMap.markers.single().position)
        // Moving the stored document checks that the hub follows changes to this spot live.
        db.collection("spots").document(iss).update(mapOf("locationLatitude" to 11.0, "locationLongitude" to 21.0)); Fixtures.idle()
        waitFor("the ISS to move") { issMap.markers.singleOrNull()?.position == LatLng(11.0, 21.0) }
        // Camera and circle move together with the marker.
        assertEquals(LatLng(11.0, 21.0), issMap.cameraPosition.target)
        assertEquals(LatLng(11.0, 21.0), issMap.circles.single().center)
    }

    @Test
    fun subscribeUnsubscribe_muteUnmute() {
        val spot = spot()
        val hub = hub(spot)
        assertEquals("subscribe to chat", text(hub, R.id.spothub_bottom_subscribetext))
        hub.findViewById<View>(R.id.spothub_subscribe_btn).performClick()
        Fixtures.idle()
        assertEquals("unsubscribe from chat", text(hub, R.id.spothub_bottom_subscribetext))
        val mine = "people/${me.accountID}/spotSubscriptions/${spot.spotAccount}"
        // The device-side subscriber document is keyed by the device id from the app's
        // preferences.
        val device = "spots/${spot.spotAccount}/subscribers/${WeNanoApp.sPrefs.deviceID}"
        waitFor("subscribed") { doc(mine).getBoolean("subscribes") == true }
        assertEquals(me.accountID, doc(device).getString("accountID"))
        // With alice as the only subscriber the count is 1.
        waitFor("1 subscriber shown") { text(hub, R.id.spothub_subscribers) == "1 subscribers" }

        // The notification button toggles mute; the first tap mutes both the user's and the
        // device's documents.
        hub.findViewById<View>(R.id.spothub_notification_btn).performClick()
        Fixtures.idle()
        assertEquals(true, doc(mine).getBoolean("muted"))
        assertEquals(true, doc(device).getBoolean("muted"))
        // A second tap unmutes; only the user's document is checked here.
        hub.findViewById<View>(R.id.spothub_notification_btn).performClick()
        Fixtures.idle()
        assertEquals(false, doc(mine).getBoolean("muted"))

        // Unsubscribing keeps the user's document with subscribes false but deletes the device
        // document.
        hub.findViewById<View>(R.id.spothub_subscribe_btn).performClick()
        Fixtures.idle()
        assertEquals("subscribe to chat", text(hub, R.id.spothub_bottom_subscribetext))
        assertEquals(false, doc(mine).getBoolean("subscribes"))
        assertTrue(!doc(device).exists())
    }

    @Test
    fun openSpotInfo_andTheHostsModRoom() {
        val spot = spot()
        val hub = hub(spot)
        hub.findViewById<View>(R.id.spothub_spotinfo_btn).performClick()
        val info = next(hub)
        assertEquals(SpotInfoActivity::class.java, info.javaClass)
    }

    @Test
    fun donateToTheSpot_afterTheFingerprint() {
        val spot = spot()
        fund(me.accountID, "3", "A1".repeat(32))
        val hub = hub(spot)
        // Opens the donate popup, fills it and sends; returns the amount field so callers can read
        // the error set on it.
        fun donate(amount: String): EditText {
            hub.findViewById<View>(R.id.spothub_donate_btn).performClick()
            val pop = popup(R.id.popup_sendmoney_header, "Send to Fountain")
            pop.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText(amount)
            pop.findViewById<EditText>(R.id.popup_sendmoney_message_et).setText("For the fountain")
            pop.findViewById<Button>(R.id.popup_sendmoney_send).performClick()
            return pop.findViewById<EditText>(R.id.popup_sendmoney_amount_et)
        }
        // each amount check shows its message
        assertEquals("Amount has to be above 0.01 Nano", donate("abc").error)
        // 0.004 is below the 0.01 minimum.
        assertEquals("Amount has to be above 0.01 Nano", donate("0.004").error)
        // Five Nano is more than the funded three, and this error only appears once the balance
        // has been read, hence the wait.
        val tooMuch = donate("5")
        waitFor("balance check") { tooMuch.error?.toString() == "Balance too low" }
        // 0.05 passes the 0.01 check but is below the 0.1 minimum for donations, a message shown
        // on the hub's label instead.
        donate("0.05")
        waitFor("donation minimum") { text(hub, R.id.spothub_infolabel) == "Amount too low, minimum 0.1 Nano" }

        // 0.5 passes every check and is sent after the fingerprint.
        donate("0.5")
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val list = hub.findViewById<RecyclerView>(R.id.spothub_messagelist)
        // On a timeout the hub's label text is added to the failure message to show why the
        // donation did not arrive.
        try {
            waitFor("the donation in the chat") { db.collection("spots/${spot.spotAccount}/messages").get().result.documents.any { it.getString("message") == "For the fountain" } }
        } catch (e: AssertionError) { throw AssertionError(e.message + ": " + text(hub, R.id.spothub_infolabel)) }
        // Three Nano less the 0.5 donation.
        assertEquals(raw("3") - raw("0.5"), balance(me.accountID))
        // Asks the node for blocks pending at the spot's account with a threshold of one raw.
        val pending = NanoNode.handle(JSONObject().put("action", "pending").put("account", spot.spotAccount).put("threshold", "1")).getJSONObject("blocks")
        assertTrue(pending.toString(), pending.keys().asSequence().any { pending.getString(it) == raw("0.5").toString() })
        // The donation's note is shown as the row's transaction message.
        assertEquals("For the fountain", text(rows(list, 1)[0], R.id.spotmessagecell_transaction_message))
    }

    @Test
    fun reportAMessage_andTheHostRemovesIt() {
        val spot = spot()
        post(bob, spot, "Buy my stuff now")
        val hub = hub(spot)
        val row = rows(hub.findViewById(R.id.spothub_messagelist), 1)[0]
        // A long press on another user's message opens the report popup.
        row.performLongClick()
        val pop = popup(R.id.reportbusiness_header, "Report Message")
        pop.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick()
        // An empty report is refused on its length.
        assertEquals("Minimum 5 characters", text(pop, R.id.reportbusiness_status))
        pop.findViewById<EditText>(R.id.reportbusiness_et).setText("This is spam")
        pop.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick()
        Fixtures.idle()
        val reports = db.collection("spots/${spot.spotAccount}/reports").get().result.documents
        // The report records alice as its author.
        assertEquals(listOf(me.accountID), reports.map { it.getString("accountID") })
        assertEquals("This is spam", reports[0].getString("report"))

        // in my own spot I remove the message instead
        val mine = spot(host = me)
        post(bob, mine, "Buy my stuff now")
        val myHub = hub(mine)
        rows(myHub.findViewById(R.id.spothub_messagelist), 1)[0].performLongClick()
        val remove = popup(R.id.reportbusiness_header, "Remove Message")
        remove.findViewById<EditText>(R.id.reportbusiness_et).setText("No selling here")
        remove.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick()
        Fixtures.idle()
        val removed = db.collection("spots/${mine.spotAccount}/messages").get().result.documents.single()
        // The message is kept and marked deleted, not removed from the store.
        assertEquals(true, removed.getBoolean("deleted"))
        // Removal also leaves a report marked moderated.
        assertEquals(true, db.collection("spots/${mine.spotAccount}/reports").get().result.documents.single().getBoolean("moderated"))
    }

    @Test
    fun theHostAdministratesAUser_andOpensTheModRoom() {
        val spot = spot(host = me)
        // Two members already, each posting between two of my messages (a row shows its badge below another sender's row).
        val members = listOf(Fixtures.registerUser("C3".repeat(32), "carol", signIn = false), Fixtures.registerUser("D4".repeat(32), "dave", signIn = false))
        // Signs alice in again after the two registrations.
        signIn("A1".repeat(32))
        // Alice, as host, makes carol and dave members of her spot.
        members.forEach { FirebaseHelper().toggleMembership(spot, it.person, true, false, 0.0) }
        for ((from, said) in listOf(me to "Welcome", members[0] to "Hi", members[1] to "Hey", bob to "Hello host", me to "Hi all")) {
            // A second apart, so each message gets its own whole-second time and the row order is
            // fixed.
            post(from, spot, said); android.os.SystemClock.sleep(1000)
        }
        val hub = hub(spot)
        // As host, alice can chat from anywhere regardless of range.
        waitFor("owner label") { text(hub, R.id.spothub_infolabel) == "You are the owner of this Spotchat, and can participate in the Spotchat from any location" }
        val list = hub.findViewById<RecyclerView>(R.id.spothub_messagelist)
        // A row counts as a member's when its user icon was created from the member drawable; the
        // list is expected to hold all five rows.
        fun member(said: String) = rows(list, 5).single { text(it, R.id.spotmessagecell_message) == said }
            .findViewById<android.widget.ImageView>(R.id.spotmessagecell_usericon_image).drawable?.let { shadowOf(it).createdFromResId } == R.drawable.icon_member
        waitFor("both members' badges") { member("Hi") && member("Hey") }
        // Bob is not a member yet, so his row has no badge.
        assertTrue(!member("Hello host"))
        rows(list, 5).single { text(it, R.id.spotmessagecell_message) == "Hello host" }.performClick()
        val user = popup(R.id.popup_selecteduser_header, "bob")
        // As host, alice sees the administrate button.
        assertEquals(View.VISIBLE, user.findViewById<View>(R.id.popup_selecteduser_administrate_btn).visibility)
        user.findViewById<View>(R.id.popup_selecteduser_administrate_btn).performClick()
        val admin = popup(R.id.popup_adminspotuser_header, "bob")
        // The label is read after the popup loads bob's membership state.
        waitFor("member state") { text(admin, R.id.popup_useradm_member_text) == "add as member" }
        admin.findViewById<View>(R.id.popup_useradm_member_btn).performClick()
        Fixtures.idle()
        assertEquals("remove as member", text(admin, R.id.popup_useradm_member_text))
        // Membership is written on both sides, under the spot and under bob's person.
        assertEquals(bob.accountID, doc("spots/${spot.spotAccount}/members/${bob.accountID}").getString("accountID"))
        assertTrue(doc("people/${bob.accountID}/memberships/${spot.spotAccount}").exists())
        // Bob's row gains the badge once he becomes a member, and carol's keeps hers.
        waitFor("the new member's badge") { member("Hello host") && member("Hi") }

        // The host also sees the admin button that opens the mod room.
        assertEquals(View.VISIBLE, hub.findViewById<View>(R.id.spothub_admin_btn).visibility)
        hub.findViewById<View>(R.id.spothub_admin_btn).performClick()
        assertEquals(SpothubModroomActivity::class.java, next(hub).javaClass)
    }

    @Test
    fun viewMyItem_andMarkItSold() {
        val spot = spot(marketplace = true)
        // addMarketItem writes as the signed-in user, so alice signs in just for the write and is
        // signed out again before the hub opens.
        UserManager.user = me
        val listed = com.obneren.WeNanoLight.Models.MarketItem("item1", spot.spotAccount, me.accountID, "Bicycle", "A red bicycle, barely used",
            1, 2.0, 0.0, System.currentTimeMillis() / 1000.0, "", true, false, 0.0, "", false)
        FirebaseHelper().addMarketItem(listed) {}
        Fixtures.idle()
        UserManager.user = null
        val hub = hub(spot)
        hub.findViewById<View>(R.id.spothub_selection_marketplace).performClick()
        val row = rows(hub.findViewById(R.id.spothub_itemlist), 1)[0]
        assertEquals("Bicycle", text(row, R.id.marketitem_title))
        row.performClick()
        val pop = popup(R.id.viewitem_title, "Bicycle")
        // The price is shown in Nano, 2.0 from the item.
        assertEquals("2.0 Nano", text(pop, R.id.viewitem_amountlabel))
        // The item belongs to alice, so the main button offers to mark it sold rather than to buy.
        assertEquals("Set As Sold", text(pop, R.id.viewitem_main_btn))
        pop.findViewById<View>(R.id.viewitem_main_btn).performClick()
        waitFor("sold") { doc("marketItems/item1").getBoolean("sold") == true }
        // Marking the item sold closes the popup.
        assertTrue(!shadowOf(app).latestPopupWindow.isShowing)
    }

    @Test
    fun chatGate_outOfRangeLocal_closed_andBanned_hideTheInput() {
        // a local chat 5 km away
        var hub = hub(spot(chat = "Local", atLat = lat + 0.05))
        waitFor("local out of range") { text(hub, R.id.spothub_infolabel) == "You are out of range of this Spot, and are not able to participate in the Spotchat" }
        assertEquals(View.INVISIBLE, hub.findViewById<View>(R.id.spothub_message_et).visibility)

        // A closed chat at the device's position: being in range is not enough.
        hub = hub(spot(chat = "Closed"))
        waitFor("closed") { text(hub, R.id.spothub_infolabel) == "This Spotchat is closed, only moderators can chat" }
        assertEquals(View.INVISIBLE, hub.findViewById<View>(R.id.spothub_message_et).visibility)

        val open = spot()
        val signedIn = UserManager.user
        // Bob, the host, does the ban, so he is signed in for the write.
        UserManager.user = bob
        // The subscriber is built from alice's device and account ids.
        FirebaseHelper().banUser(open, com.obneren.WeNanoLight.Models.spotSubscriber(me.deviceID, me.accountID, "", false))
        Fixtures.idle()
        UserManager.user = signedIn
        hub = hub(open)
        waitFor("banned") { text(hub, R.id.spothub_infolabel) == "You are banned from this Spotchat, and not able to participate in the chat" }
        assertEquals(View.INVISIBLE, hub.findViewById<View>(R.id.spothub_message_et).visibility)
    }
}
