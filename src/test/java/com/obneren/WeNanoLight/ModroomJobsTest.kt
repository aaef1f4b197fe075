/*
 * Drives a spot's mod room as its host alice, and in one test as the moderator carol. Every test
 * reaches the room through the app's own path from the dashboard's chat list, so that list must
 * find the modchat entries written by setUp and paidSpot. Data is prepared directly through
 * FirebaseHelper inside asUser. asUser swaps in another user and device id and restores them
 * afterwards, so bob's and carol's writes carry their own accounts and devices. The checks read
 * Firestore documents, the node's pending blocks and the room's lists and popups. One test builds
 * a second spot, paid through the backend's spots/create, to run a fallback payout.
 */
package com.obneren.WeNanoLight

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.chip.Chip
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.launch
import com.obneren.WeNanoLight.Fixtures.next
import com.obneren.WeNanoLight.Fixtures.nextIntent
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.rows
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Spot.SpotCreator
import com.rotilho.jnano.commons.NanoHelper
import java.math.BigInteger
import nano.node.NanoNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The mod room, the host alice opening it from the chat list of a spot bob and carol subscribe to. */
@RunWith(RobolectricTestRunner::class)
class ModroomJobsTest {
    /**
     * Getters, so each use reaches the running test's application and Firestore instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * The Harbor spot's account, used as its document key and in the paths the checks read.
     */
    private val spot = "nano_1modroomspot"
    private lateinit var me: User
    private lateinit var bob: User
    private lateinit var carol: User

    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        StandIns.start()
        UserManager.user = null
        // bob and carol are registered without signing in, and alice last with a sign-in. The
        // device is alice's unless a test signs another user in.
        bob = Fixtures.registerUser("B2".repeat(32), "bob", signIn = false)
        carol = Fixtures.registerUser("C3".repeat(32), "carol", signIn = false)
        me = Fixtures.registerUser("A1".repeat(32), "alice")
        // The spot as the backend's spots/create writes it, hosted by alice.
        val now = System.currentTimeMillis() / 1000
        // The location 1.0, 2.0 matches the LatLng bob sends with his verification requests.
        // moderateContent is on and hasMarketplace is off.
        db.collection("spots").document(spot).set(hashMapOf<String, Any>("spotAccount" to spot, "title" to "Harbor", "address" to "",
            "hostedAccount" to me.accountID, "refundAccount" to me.accountID, "initialAmount" to 2.0, "remainingAmount" to 0.0,
            "minPayout" to 0.1, "nrOfPayouts" to 0, "totalPayedOut" to 0.0, "timeStarted" to now, "timeEnds" to now + 30 * 86400L,
            "locationLatitude" to 1.0, "locationLongitude" to 2.0, "geoPoint" to GeoPoint(1.0, 2.0), "distancePayout" to 100L,
            "daysBetweenPayout" to 1.0, "isPublic" to true, "active" to true, "removed" to false, "allowContributions" to false,
            "encryptedSeed" to "", "iv" to "", "lastAction" to now, "isGlobal" to false, "payoutRestriction" to true,
            "payoutContentRequirement" to false, "chatRestriction" to false, "allowContent" to false, "moderateContent" to true,
            "hasMarketplace" to false, "hasWeNanoMarket" to false, "chatLocalization" to "", "payoutContentType" to "",
            "verificationInstructions" to ""))
        // alice's own moderated-spot entry, which the chat list reads (the mod room writes it on the host's first visit).
        asUser(me) { it.addModerator(spotOf(), me.person) }
        // Distinct device ids matter, since a ban is stored under the banned user's device id, as
        // in spots/<spot>/bannedUsers/device-bob.
        asUser(bob, "device-bob") { it.subscribeToSpothub(spot) {} }
        asUser(carol, "device-carol") { it.subscribeToSpothub(spot) {} }
    }

    /**
     * Saves the current user and device id, swaps them for the block, and restores them only after
     * an idle. The block's writes therefore settle under that user before the device is alice's
     * again.
     */
    private fun asUser(user: User, device: String = "device0123456789", block: (FirebaseHelper) -> Unit) {
        val signedIn = UserManager.user
        val dev = WeNanoApp.sPrefs.deviceID
        UserManager.user = user
        WeNanoApp.sPrefs.deviceID = device
        block(FirebaseHelper())
        Fixtures.idle()
        UserManager.user = signedIn
        WeNanoApp.sPrefs.deviceID = dev
    }

    /**
     * getSpot answers through a callback, so the spot is waited for before it is returned.
     */
    private fun spotOf(): Spot { var s: Spot? = null; FirebaseHelper().getSpot(spot) { s = it }; waitFor("the spot") { s != null }; return s!! }

    /**
     * A plain text message with a random id, sent as the given user with his nickname. Its time is
     * in seconds, and the spot defaults to Harbor.
     */
    private fun message(from: User, text: String, at: String = spot) = SpotMessage(java.util.UUID.randomUUID().toString(), at,
        from.accountID, false, false, false, text, false, false, "", "", false, "", false, false, from.accountID, from.nickName, 0.0, "",
        "", "", System.currentTimeMillis() / 1000.0, false, false, false, "", "", "", "")

    /** A second spot alice hosts, made by the backend's spots/create, paid 1 Nano by genesis, the pay-in received by the backend. */
    private fun paidSpot(): Spot {
        // spots/create runs with alice as the current user, who is cleared again before the
        // moderator entry is written.
        UserManager.user = me
        var address: String? = null
        // The error callback throws, so a failed create fails the test instead of leaving waitFor
        // to time out.
        SpotCreator(API(app)).create("Fountain", 1.0, 0.1, 1, 1.0, 2.0, 100, 1, true, "Open",
            false, false, "", "", false, false, false, false, false, { address = it }, { throw AssertionError(it) })
        waitFor("spots/create") { address != null }
        fun node(action: String, key: String, value: String) = NanoNode.handle(JSONObject().put("action", action).put(key, value))
        // Sends 1 Nano to the new spot account, then activates the spot.
        fund(address!!, "1")
        FirebaseHelper().activateSpot(address!!)
        Fixtures.idle()
        // Reads the activated spot back from its document, so checkPendingServer gets the stored
        // fields.
        val paid = FirebaseHelper.getSpotInfoFromDB(doc("spots/$address"))
        ServerRequest(app).checkPendingServer(paid)
        // The pay-in counts as received once the node reports a balance of 10^30 raw, which is 1
        // Nano.
        waitFor("the pay-in received") { node("account_info", "account", address!!).optString("balance") == BigInteger.TEN.pow(30).toString() }
        UserManager.user = null
        // Writes alice's moderated-spot entry, so the chat list also shows this spot's modchat.
        asUser(me) { it.addModerator(paid, me.person) }
        return paid
    }

    // ---- the device ----

    /** Splash → dashboard → chat list → the spot's modchat → the mod room. */
    private fun modroom(chats: Int = 1, title: String = "Harbor"): SpothubModroomActivity = launch(modroomIntent(chats, title)) as SpothubModroomActivity

    /**
     * Returns the intent instead of launching it, so a test can step the activity's lifecycle
     * itself.
     */
    private fun modroomIntent(chats: Int = 1, title: String = "Harbor"): Intent {
        val screen = Fixtures.startApp()
        screen.findViewById<View>(R.id.dashboard_spotchat_btn).performClick()
        val list = next(screen)
        // chats is the number of rows the list must show, and the row titled "<title> modchat" is
        // tapped.
        rows(list.findViewById(R.id.chatlist_recycleview), chats).single { text(it, R.id.spotchat_title) == "$title modchat" }.performClick()
        return nextIntent(list)
    }

    /**
     * The names are sorted, so the checks do not depend on the list's order.
     */
    private fun users(room: Activity, button: Int, count: Int): List<String> {
        room.findViewById<View>(button).performClick()
        return rows(room.findViewById(R.id.modroom_spotuser_list), count).map { text(it, R.id.cell_spotuser_username) }.sorted()
    }

    // ---- the jobs ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // carol's picture is decoded as on a device
    fun chatWithTheModTeam() {
        // carol's message is written before the room opens, so it arrives with the first load.
        asUser(carol) { it.addModchatMessage(message(carol, "Please check the reports")) }
        Fixtures.profilePicture(carol, Color.RED)
        val room = modroom()
        assertEquals("Harbor Modroom", text(room.window.decorView, R.id.modroom_header))
        val list = room.findViewById<RecyclerView>(R.id.modroom_messagelist)
        assertEquals("Please check the reports", text(rows(list, 1)[0], R.id.spotmessagecell_message))
        // The picture loads after the text, so its red pixels are waited for.
        waitFor("carol's picture on her row") { Fixtures.shows(rows(list, 1)[0].findViewById(R.id.spotmessagecell_sender_image), Color.RED) }
        val et = room.findViewById<EditText>(R.id.modroom_message_et)
        // An empty field sends nothing, as the two-document count below shows.
        room.findViewById<View>(R.id.modroom_sendmessage_btn).performClick()   // empty: nothing sent
        et.setText("On it")
        room.findViewById<View>(R.id.modroom_sendmessage_btn).performClick()
        // The sent message is added below the existing one.
        assertEquals(listOf("Please check the reports", "On it"), rows(list, 2).map { text(it, R.id.spotmessagecell_message) })
        // The input is cleared after sending.
        assertEquals("", et.text.toString())
        // The stored message carries alice's account as its sender.
        val sent = db.collection("spots/$spot/modchatMessages").get().result.documents.single { it.getString("message") == "On it" }
        assertEquals(me.accountID, sent.getString("sender"))
        assertEquals(2, db.collection("spots/$spot/modchatMessages").get().result.size())
    }

    @Test
    fun theModChatLeftAgainAfterComingBack_stopsListening() {
        // Built from the intent so its lifecycle can be stepped by hand.
        val controller = Robolectric.buildActivity(SpothubModroomActivity::class.java, modroomIntent()).setup()
        Fixtures.idle()
        // One full stop and return, then a second stop. The listener must be removed at each stop,
        // not only the first.
        controller.pause().stop().restart().resume(); Fixtures.idle()
        controller.pause().stop(); Fixtures.idle()
        asUser(carol) { it.addModchatMessage(message(carol, "While away")) }
        // A message added while the room is stopped must not reach its list, so the list stays
        // empty.
        assertEquals("a stopped mod room still receives its messages", 0,
            controller.get().findViewById<RecyclerView>(R.id.modroom_messagelist).adapter!!.itemCount)
    }

    @Test
    fun browseUsersByTab() {
        val s = spotOf()
        // alice makes bob a member and carol a moderator verified for payout.
        asUser(me) { it.toggleMembership(s, bob.person, true, false, 0.0); it.addModerator(s, carol.person); it.togglePayoutVerification(s, carol.person, true) }
        // bob asks for payout verification from the spot's location.
        asUser(bob, "device-bob") { it.requestPayoutVerification(s, LatLng(1.0, 2.0), false, "", false) {} }
        val room = modroom()
        room.findViewById<Chip>(R.id.modroom_selection_subscribers).performClick()
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.modroom_spotuser_list).visibility)
        // The subscribers are bob and carol; alice is not subscribed.
        assertEquals(listOf("bob", "carol"), users(room, R.id.modroom_allsubscribers_btn, 2))
        assertEquals(listOf("bob"), users(room, R.id.modroom_viewmembers_btn, 1))
        // alice is among the moderators through the entry written in setUp.
        assertEquals(listOf("alice", "carol"), users(room, R.id.modroom_viewmods_btn, 2))
        assertEquals(listOf("bob"), users(room, R.id.modroom_bottom_verificationrequests_btn, 1))
        assertEquals(listOf("carol"), users(room, R.id.modroom_bottom_verifieduser_btn, 1))
        // The ban goes through the stored subscriber, which is looked up first.
        asUser(me) { fb -> fb.getSubscriber(s, bob.person) { sub -> fb.banUser(s, sub!!) } }
        Fixtures.idle()
        assertEquals(listOf("bob"), users(room, R.id.modroom_viewbans_btn, 1))
    }

    @Test
    fun actOnAUser_memberBanModerator() {
        val room = modroom()
        room.findViewById<Chip>(R.id.modroom_selection_subscribers).performClick()
        // Two subscriber tiles, bob's and carol's.
        val tiles = rows(room.findViewById(R.id.modroom_spotuser_list), 2)
        tiles.first { text(it, R.id.cell_spotuser_username) == "bob" }.performClick()
        val sel = popup(R.id.popup_selecteduser_header, "bob")
        assertEquals(View.VISIBLE, sel.findViewById<View>(R.id.popup_selecteduser_administrate_btn).visibility)
        sel.findViewById<View>(R.id.popup_selecteduser_administrate_btn).performClick()
        val adm = popup(R.id.popup_adminspotuser_header, "bob")
        // The labels first offer the actions for a plain subscriber.
        waitFor("the labels") { text(adm, R.id.popup_useradm_member_text) == "add as member" && text(adm, R.id.popup_useradm_moderator_text) == "set as moderator" }
        // Three taps: member, ban and moderator. Each label flips to its undo action once its
        // write is done.
        adm.findViewById<View>(R.id.popup_useradm_member_btn).performClick()
        adm.findViewById<View>(R.id.popup_useradm_ban_btn).performClick()
        adm.findViewById<View>(R.id.popup_useradm_moderator_btn).performClick()
        waitFor("the changes") { text(adm, R.id.popup_useradm_ban_text) == "remove ban" && text(adm, R.id.popup_useradm_member_text) == "remove as member" }
        assertEquals("remove as moderator", text(adm, R.id.popup_useradm_moderator_text))
        assertTrue(doc("spots/$spot/members/${bob.accountID}").exists())
        assertTrue(doc("people/${bob.accountID}/memberships/$spot").exists())
        // The ban is keyed by bob's device id and records his account.
        assertEquals(bob.accountID, doc("spots/$spot/bannedUsers/device-bob").getString("accountID"))
        assertTrue(doc("spots/$spot/moderators/${bob.accountID}").exists())
        assertEquals(true, doc("people/${bob.accountID}/moddedSpots/$spot").getBoolean("isModerator"))   // bob's chat list gets the modchat
        // a second tap on ban lifts it
        adm.findViewById<View>(R.id.popup_useradm_ban_btn).performClick()
        // After the unban the label reads "ban user" again, and the ban document for his device is
        // gone.
        waitFor("the unban") { text(adm, R.id.popup_useradm_ban_text) == "ban user" }
        assertFalse(doc("spots/$spot/bannedUsers/device-bob").exists())
    }

    @Test
    fun moderateReportedMessages_deleteAndRestore() {
        // bob posts the message and carol reports it as spam, both before the room opens.
        val msg = message(bob, "Buy cheap tokens here")
        asUser(bob, "device-bob") { it.addSpotMessage(msg) }
        asUser(carol, "device-carol") { it.addMessageReport(msg, "spam", false) }
        val room = modroom()
        room.findViewById<Chip>(R.id.modroom_selection_reports).performClick()
        val list = room.findViewById<RecyclerView>(R.id.modroom_reportedmessage_list)
        assertEquals(View.VISIBLE, list.visibility)
        rows(list, 1)[0].also { assertEquals("Buy cheap tokens here", text(it, R.id.spotcontentcell_message)) }.performClick()
        val pop = popup(R.id.popup_selectedcontent_header, "Moderate message")
        pop.findViewById<View>(R.id.popup_selectedcontent_deletemessage_btn).performClick()
        // Deleting marks the message as deleted but keeps its document, which is what lets keep
        // restore it.
        waitFor("the delete") { doc("spots/$spot/messages/${msg.ID}").getBoolean("deleted") == true }
        // The report's id joins the message id and the reporter's account.
        val report = doc("spots/$spot/reports/${msg.ID}${carol.accountID}")
        assertEquals(true, report.getBoolean("moderated"))
        assertEquals(msg.ID, report.getString("messageID"))
        assertEquals(carol.accountID, report.getString("accountID"))
        // carol's own copy of the report is marked moderated and holds the same report id.
        val mine = doc("people/${carol.accountID}/messageReports/${msg.ID}")
        assertEquals(true, mine.getBoolean("moderated"))
        assertEquals(msg.ID + carol.accountID, mine.getString("reportID"))
        // Only the reporter gets a report entry, not the sender.
        assertFalse(doc("people/${bob.accountID}/messageReports/${msg.ID}").exists())
        // the unmoderated tab is empty now; the moderated tab holds it, and keeping it restores the message
        room.findViewById<View>(R.id.modroom_unmoderated_btn).performClick()
        // Expects no rows on the unmoderated tab.
        rows(list, 0)
        room.findViewById<View>(R.id.modroom_moderated_btn).performClick()
        rows(list, 1)[0].performClick()
        popup(R.id.popup_selectedcontent_header, "Moderate message").findViewById<View>(R.id.popup_selectedcontent_keepmessage_btn).performClick()
        // Keeping sets deleted back to false, with the text unchanged.
        waitFor("the restore") { doc("spots/$spot/messages/${msg.ID}").getBoolean("deleted") == false }
        assertEquals("Buy cheap tokens here", doc("spots/$spot/messages/${msg.ID}").getString("message"))
    }

    @Test
    fun theReportsStillListWhenAReportedMessageIsGone() {
        val msg = message(bob, "Buy cheap tokens here")
        val gone = message(bob, "Removed since")
        asUser(bob, "device-bob") { it.addSpotMessage(msg); it.addSpotMessage(gone) }
        asUser(carol, "device-carol") { it.addMessageReport(msg, "spam", false); it.addMessageReport(gone, "spam", false) }
        // Deletes the second message's document after it was reported, so its report points at a
        // message that no longer exists.
        db.collection("spots/$spot/messages").document(gone.ID).delete()
        Fixtures.idle()
        val room = modroom()
        room.findViewById<Chip>(R.id.modroom_selection_reports).performClick()
        val list = room.findViewById<RecyclerView>(R.id.modroom_reportedmessage_list)
        // Only the report whose message exists is listed, and the room still loads.
        assertEquals("Buy cheap tokens here", text(rows(list, 1).single(), R.id.spotcontentcell_message))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // the picture is decoded as on a device (ImageDecoder from the picker's content uri)
    fun changeOrRemoveTheBackgroundImage() {
        val room = modroom()
        // The host sees the background-image button.
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.modroom_backgroundimage_btn).visibility)
        room.findViewById<View>(R.id.modroom_backgroundimage_btn).performClick()
        val pick = shadowOf(room).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // the picker hands back a picture the device holds
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            // An 8×8 PNG stored in MediaStore, read back by the room from its content uri.
            put(MediaStore.Images.Media.DISPLAY_NAME, "harbor.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") })!!
        app.contentResolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        var image = ""
        waitFor("the upload") { image = doc("spots/$spot").getString("spotImage") ?: ""; image != "" }
        // The stored path lies under the spot's folder, with or without a leading slash.
        assertTrue(image, image.startsWith("/spot/$spot/") || image.startsWith("spot/$spot/"))
        // with an image set, the button asks: change or remove
        room.findViewById<View>(R.id.modroom_backgroundimage_btn).performClick()
        // With an image set, the button opens a popup headed "Background Image".
        val ask = popup(R.id.confirmpopup_header, "Background Image")
        // The popup's cancel button removes the image, and the spot's other fields stay as they
        // were.
        ask.findViewById<View>(R.id.confirmpopup_cancel_btn).performClick()
        waitFor("the removal") { doc("spots/$spot").getString("spotImage") == "" }
        assertEquals("Harbor", doc("spots/$spot").getString("title"))
    }

    @Test
    fun openAFallbackPayoutRequestFromTheModChat_andApproveIt() {
        // The Fountain spot holds 1 Nano.
        val paid = paidSpot()
        // bob could not be verified and asks for a payout with a picture, written as VerifyLocationFallbackActivity writes it
        val asked = "Requesting payout and verification as fallback for not being able to verify device or location"
        // As bob on his device: the media document, a modchat message flagged as a payout request
        // that points at it, and the verification request.
        asUser(bob, "device-bob") { fb ->
            fb.setMedia(SpotMedia("media1", "/payoutRequests/fountain.jpg", "image", paid, bob.person, "device-bob",
                System.currentTimeMillis() / 1000.0, LatLng(1.0, 2.0), 0, 0.0, 0, true, false, false))
            fb.addModchatMessage(message(bob, asked, paid.spotAccount)
                .apply { isMedia = true; mediaType = "image"; mediaID = "media1"; isPayoutRequest = true })
            fb.requestPayoutVerification(paid, LatLng(1.0, 2.0), true, "media1", true) {}
        }
        // There are now two modchats, Harbor's and Fountain's.
        val room = modroom(chats = 2, title = "Fountain")
        val list = room.findViewById<RecyclerView>(R.id.modroom_messagelist)
        rows(list, 1)[0].also { assertEquals("bob shared a picture", text(it, R.id.spotmessagecell_transaction_description)) }.performClick()
        val approve = launch(nextIntent(room)) as ApprovePayoutActivity
        // The approve label appears once the spot's balance has loaded.
        waitFor("the spot's balance") { text(approve.window.decorView, R.id.approve_payout_approve_btn) == "Approve And Verify" }
        approve.findViewById<View>(R.id.approve_payout_approve_btn).performClick()
        val done = popup(R.id.popupalert_header, "Payed Out!")
        assertEquals("Fallback verification approved and payed out", text(done, R.id.popupalert_description))
        // bob's account has the spot's payout waiting on the node, and he is verified for later payouts
        val payout = db.collection("spotPayOuts").whereEqualTo("spotAccount", paid.spotAccount).get().result.documents.single()
        assertEquals(bob.accountID, payout.getString("account"))
        // The block pending to bob is 10^29 raw, which is 0.1 Nano, a tenth of the 1 Nano paid in.
        assertEquals(BigInteger.TEN.pow(29).toString(), Fixtures.pendingTo(bob.accountID).optString(payout.getString("payoutHash")))
        assertEquals(true, doc("spots/${paid.spotAccount}/verifiedForPayout/${bob.accountID}")["isVerified"])
        // Approval removes the verification request.
        assertFalse(doc("spots/${paid.spotAccount}/verificationRequest/${bob.accountID}").exists())
        done.findViewById<View>(R.id.popupalert_mainbtn).performClick()
        // Dismissing the popup finishes the approve screen.
        assertTrue(approve.isFinishing)
        // the mod chat shows the payout; tapping the request again tells it is gone
        val texts = rows(list, 2).map { text(it, R.id.spotmessagecell_transaction_message) }
        // The payout adds a second message to the mod chat.
        assertEquals(listOf(asked, "Fallback verification approved and payed out"), texts)
        // Tapping the original request again opens an AlertDialog instead of the approve screen.
        list.getChildAt(0).performClick()
        waitFor("the popup") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals("This request is no longer active, most like because it was payed out or rejected",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun moderatorRoom_noHostControls_andModeratorsCannotAdministrateEachOther() {
        // alice, as host, makes carol a moderator.
        asUser(me) { it.addModerator(spotOf(), carol.person) }
        // carol, made moderator by the host, signs in on this device
        com.google.firebase.auth.FirebaseAuth.getInstance().signInWithEmailAndPassword(
            com.obneren.WeNanoLight.Helpers.AccountValidator.accountToEmail(carol.accountID),
            com.obneren.WeNanoLight.Crypto.CryptHelper().generatePassword(com.rotilho.jnano.commons.NanoHelper.toByteArray("C3".repeat(32))))
        // The seed and account in prefs match the signed-in user, since the app's start reads
        // them.
        WeNanoApp.sPrefs.seed = com.rotilho.jnano.commons.NanoHelper.toByteArray("C3".repeat(32))
        WeNanoApp.sPrefs.account = carol.accountID
        val room = modroom(chats = 2)   // her spot chat and the modchat
        // A moderator gets neither the background-image button nor the edit-spot entry.
        assertEquals(View.INVISIBLE, room.findViewById<View>(R.id.modroom_backgroundimage_btn).visibility)
        assertEquals(View.GONE, room.findViewById<View>(R.id.modroom_bottom_editspot_text).visibility)
        room.findViewById<Chip>(R.id.modroom_selection_subscribers).performClick()
        // The subscriber list shows only bob.
        rows(room.findViewById(R.id.modroom_spotuser_list), 1).single().also { assertEquals("bob", text(it, R.id.cell_spotuser_username)) }.performClick()
        assertEquals(View.VISIBLE, popup(R.id.popup_selecteduser_header, "bob").findViewById<View>(R.id.popup_selecteduser_administrate_btn).visibility)
        // Closes the popup before the next tap.
        shadowOf(app).latestPopupWindow!!.dismiss()
        room.findViewById<View>(R.id.modroom_viewmods_btn).performClick()
        rows(room.findViewById(R.id.modroom_spotuser_list), 2).first { text(it, R.id.cell_spotuser_username) == "alice" }.performClick()
        // alice is a moderator too, so carol cannot administrate her.
        assertEquals(View.INVISIBLE, popup(R.id.popup_selecteduser_header, "alice").findViewById<View>(R.id.popup_selecteduser_administrate_btn).visibility)
    }

    @Test
    fun openSpotInfo() {
        val room = modroom()
        assertEquals("spot info", text(room.window.decorView, R.id.modroom_bottom_spotinfotext))
        room.findViewById<View>(R.id.modroom_spotinfo_btn).performClick()
        val info = nextIntent(room)
        assertEquals(SpotInfoActivity::class.java.name, info.component!!.className)
        // The spot is passed to the info screen as a parcelable extra named "spot".
        assertEquals("Harbor", info.getParcelableExtra<Spot>("spot")!!.title)
    }
}
