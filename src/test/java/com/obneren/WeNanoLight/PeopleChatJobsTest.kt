/*
 * Robolectric tests that drive the app from its dashboard through the people list, the chat list,
 * a private chat and a contact's profile. They then check both the screens and the Firestore
 * documents the app wrote. setUp starts StandIns, registers bob and then alice, and the tests act
 * as alice. asUser briefly swaps UserManager.user so that FirebaseHelper writes data as another
 * person, then restores alice before idling. Most tests first make alice and bob mutual contacts
 * through contacts(), then open screens in the order a user would tap them. Each screen is reached
 * through next() or nextIntent() on the screen before it.
 */
package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.balance
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.info
import com.obneren.WeNanoLight.Fixtures.launch
import com.obneren.WeNanoLight.Fixtures.next
import com.obneren.WeNanoLight.Fixtures.nextIntent
import com.obneren.WeNanoLight.Fixtures.pendingAmounts
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.raw
import com.obneren.WeNanoLight.Fixtures.rows
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.PrivateChat
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.rotilho.jnano.commons.NanoHelper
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem

/** The people and chat jobs, each from the app's start, alice and bob being contacts. */
@RunWith(RobolectricTestRunner::class)
class PeopleChatJobsTest {
    /**
     * These are getters, not stored values, so each access asks for the current application and
     * Firestore instance rather than one captured when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Each seed is a 64-character string made by repeating two characters. mySeed is used again by
     * fund and signBackIn, so it must stay the seed alice was registered with.
     */
    private val mySeed = "A1".repeat(32)
    private val bobSeed = "B2".repeat(32)
    /**
     * Both users are assigned in setUp before any test body runs, so the lateinit properties are
     * never read unset.
     */
    private lateinit var me: User
    private lateinit var bob: User

    /**
     * This stop pairs with StandIns.start at the top of setUp.
     */
    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        // StandIns must be started before anything below, because registration and every Firestore
        // call come after it.
        StandIns.start()
        // The signed-in user is cleared so that each test's registrations start from no one being
        // signed in.
        UserManager.user = null
        // A fixed ANDROID_ID gives the device the same identity in every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d")
        // The device has a screen lock and an enrolled fingerprint: the prompt is really shown.
        Fixtures.secureDevice()
        // bob is registered with signIn = false and before alice. alice is registered last with
        // the default signIn, so she is the user each test acts as.
        bob = Fixtures.registerUser(bobSeed, "bob", signIn = false)
        me = Fixtures.registerUser(mySeed, "alice")
    }

    // ---- input: contacts and chats written through the app's FirebaseHelper, as each user ----

    private fun asUser(user: User, block: (FirebaseHelper) -> Unit) {
        val signedIn = UserManager.user
        UserManager.user = user
        block(FirebaseHelper())
        UserManager.user = signedIn   // before the writes' listeners run: an open screen answers them as the signed-in user
        Fixtures.idle()
    }

    /**
     * By default both directions are written, which makes the two users mutual contacts. Each flag
     * adds one direction, and bob's add always runs first. For example, contacts(bobHasMe = true,
     * iHaveBob = false) leaves only bob listing alice.
     */
    private fun contacts(bobHasMe: Boolean = true, iHaveBob: Boolean = true) {
        if (bobHasMe) asUser(bob) { it.addContactToUser(me.accountID) }
        if (iHaveBob) asUser(me) { it.addContactToUser(bob.accountID) }
    }

    /**
     * The message gets a fresh random UUID as its id, the sender's account and nickname, the
     * receiver's account and nickname, the text and the time in seconds. Every other field is
     * false, empty or 0.0, and the sender's account fills two positions.
     */
    private fun message(from: User, to: User, text: String, time: Double) = SpotMessage(java.util.UUID.randomUUID().toString(), "",
        from.accountID, false, false, false, text, false, false, "", "", false, "", false, false, from.accountID, from.nickName, 0.0, "",
        to.accountID, to.nickName, time, false, false, false, "", "", "", "")

    /** [from] writes a private message the way PrivateChatActivity.sendBasicMessage writes it. */
    private fun privateMessage(from: User, to: User, text: String, time: Double = System.currentTimeMillis() / 1000.0) =
        asUser(from) { fb -> message(from, to, text, time).let { fb.addPrivateChatMessage(it); fb.addPrivateChatAll(it); fb.addPrivateChatReceiverMessage(it) } }

    // ---- the device: screens, lists, popups ----

    private fun dashboard(): Activity = Fixtures.startApp()

    /**
     * The button is clicked on a freshly started dashboard, and the screen that the click starts
     * is returned.
     */
    private fun open(button: Int): Activity = dashboard().let { it.findViewById<View>(button).performClick(); next(it) }

    /**
     * The cast fails at once if the button opened a different screen.
     */
    private fun people(): PeopleActivity = open(R.id.dashboard_people_btn) as PeopleActivity
    /**
     * Several tests call this and discard the result, relying only on the count passed along.
     */
    private fun peopleRows(p: PeopleActivity, count: Int) = rows(p.findViewById(R.id.people_list), count)

    /** Taps a person in the people list: the quick-tip sheet comes up. */
    private fun sheetFor(p: PeopleActivity, row: View): BottomSheetDialog {
        // The idle lets the click's dialog be created before the latest dialog is looked up. The
        // cast and the isShowing check then fail the test if the sheet is missing or hidden.
        row.performClick(); Fixtures.idle()
        return (ShadowDialog.getLatestDialog() as BottomSheetDialog).also { assertTrue(it.isShowing) }
    }

    /** People → bob → the sheet's profile button → bob's ContactActivity. */
    private fun bobsProfile(): ContactActivity {
        // bob must be the only row on the people screen's first tab, which holds when alice lists
        // him as a contact.
        val p = people()
        val sheet = sheetFor(p, peopleRows(p, 1)[0])
        sheet.findViewById<View>(R.id.quicktip_contactaction_btn)!!.performClick()
        return next(p) as ContactActivity
    }

    /** bob's profile → private chat. */
    private fun chatWithBob(): PrivateChatActivity = bobsProfile().let { it.findViewById<View>(R.id.contact_privatechat_btn).performClick(); next(it) as PrivateChatActivity }

    // ---- the chat list ----

    @Test
    fun seeMySubscribedSpotChatsAndModChats_andOpenThem() {
        val now = System.currentTimeMillis() / 1000
        // Two public, active spots are hosted by bob. Each starts now and ends 86400 seconds (one
        // day) later.
        for ((account, title) in listOf("nano_1corner" to "Corner", "nano_1harbor" to "Harbor")) {
            db.collection("spots").document(account).set(hashMapOf<String, Any>("spotAccount" to account, "title" to title,
                "hostedAccount" to bob.accountID, "initialAmount" to 1.0, "remainingAmount" to 1.0, "minPayout" to 0.1,
                "timeStarted" to now, "timeEnds" to now + 86400L, "locationLatitude" to 1.0, "locationLongitude" to 2.0,
                "distancePayout" to 100L, "daysBetweenPayout" to 1.0, "isPublic" to true, "active" to true))
        }
        // Corner gets a chat message from 60 seconds ago. Harbor gets only a modchat message from
        // 30 seconds ago.
        db.collection("spots/nano_1corner/messages").document("m1").set(mapOf("messageID" to "m1", "sender" to bob.accountID,
            "senderUserName" to "bob", "message" to "Coffee is on", "timeSent" to (now - 60).toDouble()))
        db.collection("spots/nano_1harbor/modchatMessages").document("m2").set(mapOf("messageID" to "m2", "sender" to bob.accountID,
            "senderUserName" to "bob", "message" to "Please check the reports", "timeSent" to (now - 30).toDouble()))
        // alice is recorded as Harbor's moderator on both sides: in the spot's moderators and in
        // her own moddedSpots. She is only subscribed to Corner.
        db.collection("spots/nano_1harbor/moderators").document(me.accountID).set(mapOf("accountID" to me.accountID))
        db.collection("people/${me.accountID}/moddedSpots").document("nano_1harbor").set(mapOf("spotAccount" to "nano_1harbor", "isModerator" to true))
        asUser(me) { it.subscribeToSpothub("nano_1corner") {} }

        val list = open(R.id.dashboard_spotchat_btn)
        assertEquals("Subscribed Spotchats", text(list.window.decorView, R.id.chatlist_header))
        // Harbor's modchat comes first. Its title is the spot title followed by " modchat", and
        // each last message is shown as "sender: text".
        val chats = rows(list.findViewById(R.id.chatlist_recycleview), 2)
        assertEquals("Harbor modchat", text(chats[0], R.id.spotchat_title))
        assertEquals("bob: Please check the reports", text(chats[0], R.id.spotchat_lastmessage))
        assertEquals("Corner", text(chats[1], R.id.spotchat_title))
        assertEquals("bob: Coffee is on", text(chats[1], R.id.spotchat_lastmessage))

        // Tapping a normal spot chat opens SpothubActivity, and its intent carries the SpotChat as
        // the "spotChat" parcel.
        chats[1].performClick()
        val hub = nextIntent(list)
        assertEquals(SpothubActivity::class.java.name, hub.component!!.className)
        assertEquals("Corner", hub.getParcelableExtra<SpotChat>("spotChat")!!.spot.title)
        // Tapping the modchat row opens SpothubModroomActivity instead, with isModchat set on the
        // parcel.
        chats[0].performClick()
        val modroom = nextIntent(list)
        assertEquals(SpothubModroomActivity::class.java.name, modroom.component!!.className)
        assertTrue(modroom.getParcelableExtra<SpotChat>("spotChat")!!.isModchat)
    }

    @Test
    fun seeMyPrivateChats_andOpenOne() {
        contacts()
        privateMessage(bob, me, "Hi alice")
        val list = open(R.id.dashboard_spotchat_btn)
        // The chip switches the same list to private chats and changes the header.
        list.findViewById<Chip>(R.id.chatlist_selection_privatechats).performClick()
        assertEquals("Private Chats", text(list.window.decorView, R.id.chatlist_header))
        // The row's title is the other person's name, and its last line is the newest message.
        val row = rows(list.findViewById(R.id.chatlist_recycleview), 1)[0]
        assertEquals("bob", text(row, R.id.spotchat_title))
        assertEquals("Hi alice", text(row, R.id.spotchat_lastmessage))

        row.performClick()
        // Tapping the row opens the chat itself, which already lists bob's message.
        val chat = next(list) as PrivateChatActivity
        assertEquals("bob", text(chat.window.decorView, R.id.privatechat_header))
        val messages = rows(chat.findViewById(R.id.privatechat_messagelist), 1)
        assertEquals("Hi alice", text(messages[0], R.id.spotmessagecell_message))
    }

    @Test
    fun privateChatList_newestFirst_mutedChatsMarked() {
        contacts()
        // carol is not one of alice's contacts, yet her message still gives her a row in the chat
        // list.
        val carol = register("C3".repeat(32), "carol")
        signBackIn()
        val now = System.currentTimeMillis() / 1000.0
        // carol's message is 7200 seconds old and bob's is 60 seconds old, so bob sorts first.
        privateMessage(carol, me, "Older news", now - 7200)
        privateMessage(bob, me, "Newer news", now - 60)
        // Only bob's chat is muted, so the muted mark shows on the first row and is gone on the
        // second.
        asUser(me) { it.updateMutePrivateChat(bob.person, true) }
        val list = open(R.id.dashboard_spotchat_btn)
        list.findViewById<Chip>(R.id.chatlist_selection_privatechats).performClick()
        val chats = rows(list.findViewById(R.id.chatlist_recycleview), 2)
        assertEquals(listOf("bob" to "Newer news", "carol" to "Older news"), chats.map { text(it, R.id.spotchat_title) to text(it, R.id.spotchat_lastmessage) })
        assertEquals(listOf(View.VISIBLE, View.GONE), chats.map { it.findViewById<View>(R.id.spotchat_muted).visibility })
        // back on the spot chats tab, with no subscriptions, nothing is listed
        list.findViewById<Chip>(R.id.chatlist_selection_spotchats).performClick()
        rows(list.findViewById(R.id.chatlist_recycleview), 0)
        assertEquals("Subscribed Spotchats", text(list.window.decorView, R.id.chatlist_header))
    }

    // ---- a private chat ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // bob's picture is decoded as on a device
    fun sendAndReadPrivateMessages() {
        contacts()
        // Sending five seconds before the app's clock places bob's message before alice's reply,
        // which gives the order ["Hi alice", "Hi bob"].
        privateMessage(bob, me, "Hi alice", ShadowSystem.currentTimeMillis() / 1000.0 - 5)   // the app's clock, which stamps my reply
        Fixtures.profilePicture(bob, Color.RED)
        val chat = chatWithBob()
        val input = chat.findViewById<EditText>(R.id.privatechat_message_et)
        // A visible input and a hidden info label mean the chat has loaded the mutual-contact
        // state, so sending is allowed.
        waitFor("the input for mutual contacts") { input.visibility == View.VISIBLE && chat.findViewById<View>(R.id.privatechat_infolabel).visibility == View.GONE }
        input.setText("Hi bob")
        chat.findViewById<View>(R.id.privatechat_sendmessage_btn).performClick()
        Fixtures.idle()
        // After sending, the input field is cleared.
        assertEquals("", input.text.toString())
        val messages = rows(chat.findViewById(R.id.privatechat_messagelist), 2)
        assertEquals(listOf("Hi alice", "Hi bob"), messages.map { text(it, R.id.spotmessagecell_message) })
        // The picture loads after the rows do, so the row is fetched again on each check rather
        // than reused.
        waitFor("bob's picture on his row") { Fixtures.shows(rows(chat.findViewById(R.id.privatechat_messagelist), 2)[0].findViewById(R.id.spotmessagecell_sender_image), Color.RED) }

        // bob's copy, the notification feed, and both chat summaries
        val theirs = db.collection("people/${bob.accountID}/privateChats/${me.accountID}/messages").get().result.documents.map { it["message"] }
        // bob's copy of the chat holds both messages, and the shared privateChatMessages
        // collection holds exactly one "Hi bob".
        assertEquals(setOf("Hi alice", "Hi bob"), theirs.toSet())
        assertEquals(1, db.collection("privateChatMessages").whereEqualTo("message", "Hi bob").get().result.size())
        // Both chat summaries show the last message and its sender, alice. userName in each
        // summary is the other party's name, as the next two asserts check.
        for (summary in listOf(doc("people/${me.accountID}/privateChats/${bob.accountID}"), doc("people/${bob.accountID}/privateChats/${me.accountID}"))) {
            assertEquals("Hi bob", summary["lastMessage"])
            assertEquals("alice", summary["messageUser"])
        }
        assertEquals("bob", doc("people/${me.accountID}/privateChats/${bob.accountID}")["userName"])
        assertEquals("alice", doc("people/${bob.accountID}/privateChats/${me.accountID}")["userName"])
    }

    @Test
    fun addOrRemoveThePersonAsContact_andOnlyMutualContactsChat() {
        // Only bob lists alice, so bob appears only on the search tab and the chat opens in its
        // not-contact state.
        contacts(bobHasMe = true, iHaveBob = false)
        val p = people()
        p.findViewById<Chip>(R.id.people_selection_search).performClick()
        val sheet = sheetFor(p, peopleRows(p, 1)[0])
        sheet.findViewById<View>(R.id.quicktip_contactaction_btn)!!.performClick()
        val profile = next(p)
        profile.findViewById<View>(R.id.contact_privatechat_btn).performClick()
        val chat = next(profile)
        val info = chat.findViewById<TextView>(R.id.privatechat_infolabel)
        val input = chat.findViewById<View>(R.id.privatechat_message_et)
        val add = chat.findViewById<View>(R.id.privatechat_bottom_contactadd_btn)
        val remove = chat.findViewById<View>(R.id.privatechat_bottom_contactremove_btn)
        // The add button appearing marks the not-contact state. The input is then INVISIBLE, not
        // GONE.
        waitFor("the not-contact state") { add.visibility == View.VISIBLE }
        assertEquals("You are not mutual contacts and can not have private chats", info.text.toString())
        assertEquals(View.INVISIBLE, input.visibility)

        // Adding bob makes both contact documents mutual and writes exactly one "contact" activity
        // for bob.
        add.performClick()
        waitFor("the input") { input.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, remove.visibility)
        assertEquals(true, doc("people/${me.accountID}/contacts/${bob.accountID}")["mutual"])
        assertEquals(true, doc("people/${bob.accountID}/contacts/${me.accountID}")["mutual"])
        assertEquals(1, db.collection("activities").whereEqualTo("type", "contact").whereEqualTo("receiver", bob.accountID).get().result.size())

        // Removing bob deletes alice's contact document. bob's own document stays, with mutual set
        // to false, and the add button comes back.
        remove.performClick()
        waitFor("the input hidden") { input.visibility == View.INVISIBLE }
        assertEquals("You are not mutual contacts and can not have private chats", info.text.toString())
        assertEquals(View.VISIBLE, add.visibility)
        assertFalse(doc("people/${me.accountID}/contacts/${bob.accountID}").exists())
        assertEquals(false, doc("people/${bob.accountID}/contacts/${me.accountID}")["mutual"])
    }

    @Test
    fun sendNanoToThePerson_eachAmountCheckShowsItsMessage() {
        contacts()
        // alice is funded with 2 Nano, which is the basis of the balance checks below.
        fund(me.accountID, "2", mySeed)
        val chat = chatWithBob()
        chat.findViewById<View>(R.id.privatechat_bottom_send_btn).performClick()
        val pop = popup(R.id.popup_sendmoney_amount_et)
        val amount = pop.findViewById<EditText>(R.id.popup_sendmoney_amount_et)
        // The error is cleared before each tap so that the error read back belongs to this tap.
        // The idle lets the check run before the error is read.
        fun tap(typed: String): String? { amount.setText(typed); amount.error = null; pop.findViewById<View>(R.id.popup_sendmoney_send).performClick(); Fixtures.idle(); return amount.error?.toString() }
        // A non-number and any amount not above 0.01 both give the same message.
        assertEquals("Amount has to be above 0.01 Nano", tap("abc"))
        assertEquals("Amount has to be above 0.01 Nano", tap("0.001"))
        // 5 is more than the 2 funded. This check finishes later than the click, so it is waited
        // for rather than read at once.
        tap("5")
        waitFor("the balance check") { amount.error?.toString() == "Balance too low" }

        pop.findViewById<EditText>(R.id.popup_sendmoney_message_et).setText("lunch")
        // A valid 1.5 with the note "lunch" reaches the device's biometric prompt. Only a
        // successful authentication lets the payment go through.
        tap("1.5")
        waitFor("the device's prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the payment message in the chat") {
            db.collection("people/${bob.accountID}/privateChats/${me.accountID}/messages").whereEqualTo("includesTransaction", true).get().result.size() == 1
        }
        // 2 funded minus 1.5 sent leaves 0.5. bob has exactly one pending amount of 1.5.
        assertEquals(raw("0.5"), balance(me.accountID))
        assertEquals(listOf(raw("1.5").toString()), pendingAmounts(bob.accountID))
        // There is exactly one transaction to bob, and it carries the note. alice's chat message
        // records the amount, and its blockHash equals that transaction's document id.
        val tx = db.collection("transactions").whereEqualTo("receiver", bob.accountID).get().result.documents.single()
        assertEquals("lunch", tx["note"])
        val mine = db.collection("people/${me.accountID}/privateChats/${bob.accountID}/messages").get().result.documents.single()
        assertEquals(1.5, mine["amount"] as Double, 0.0)
        assertEquals(tx.id, mine["blockHash"])
        val row = rows(chat.findViewById(R.id.privatechat_messagelist), 1)[0]
        assertEquals("alice sent 1.5 Nano to bob", text(row, R.id.spotmessagecell_transaction_description))
    }

    @Test
    fun muteTheChat_evenBeforeItsFirstMessage() {
        // No message is sent first, so the chat summary exists only because of the bell.
        contacts()
        val chat = chatWithBob()
        val bell = chat.findViewById<View>(R.id.privatechat_notification_btn)
        // The first tap writes muted = true on alice's summary of the chat, and the second tap
        // writes false.
        bell.performClick(); Fixtures.idle()
        assertEquals(true, doc("people/${me.accountID}/privateChats/${bob.accountID}")["muted"])
        bell.performClick(); Fixtures.idle()
        assertEquals(false, doc("people/${me.accountID}/privateChats/${bob.accountID}")["muted"])
    }

    @Test
    fun viewThePersonsProfile() {
        contacts()
        val chat = chatWithBob()
        // The profile button in the chat opens bob's profile, whose username reads "bob".
        chat.findViewById<View>(R.id.privatechat_bottom_profile_btn).performClick()
        val profile = next(chat)
        assertEquals("bob", text(profile.window.decorView, R.id.contact_username))
    }

    @Test
    fun privateChat_mutualGateStaysLive_emptyMessagesAreNotSent() {
        contacts()
        val chat = chatWithBob()
        val input = chat.findViewById<EditText>(R.id.privatechat_message_et)
        val info = chat.findViewById<TextView>(R.id.privatechat_infolabel)
        waitFor("the input for mutual contacts") { input.visibility == View.VISIBLE }
        // Sending with an empty input writes nothing at all: no shared message and no chat
        // summary.
        chat.findViewById<View>(R.id.privatechat_sendmessage_btn).performClick(); Fixtures.idle()
        assertEquals(0, db.collection("privateChatMessages").get().result.size())
        assertFalse(doc("people/${me.accountID}/privateChats/${bob.accountID}").exists())

        // bob removes me while the chat is open: the screen closes the input at once
        asUser(bob) { it.removeContactToUser(me.accountID) }
        waitFor("the input hidden") { input.visibility == View.INVISIBLE }
        assertEquals("You are not mutual contacts and can not have private chats", info.text.toString())
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.privatechat_bottom_contactremove_btn).visibility)
    }

    @Test
    fun privateChat_aTapOnAMessageAsANewOneArrives_doesNotCrash() {
        contacts()
        privateMessage(bob, me, "Hi alice")
        val chat = chatWithBob()
        // The row is captured before the second message arrives, so the tap lands on a view from
        // the list as it was before the rebuild.
        val row = rows(chat.findViewById(R.id.privatechat_messagelist), 1)[0]
        privateMessage(bob, me, "Are you there?")   // the list is rebuilt under the finger
        row.performClick()
        // The list afterwards holds both messages, which confirms the screen survived the tap.
        rows(chat.findViewById(R.id.privatechat_messagelist), 2)
    }

    @Test
    fun privateChat_leftAgainAfterComingBack_stopsListening() {
        contacts()
        val profile = bobsProfile()
        profile.findViewById<View>(R.id.contact_privatechat_btn).performClick()
        // The chat is built with a controller from the intent the profile started, so the test can
        // drive its lifecycle step by step.
        val controller = Robolectric.buildActivity(PrivateChatActivity::class.java, nextIntent(profile)).setup()
        Fixtures.idle()
        // One full stop-and-return cycle comes before the final stop. Listening must end after a
        // return as well as after the first stop.
        controller.pause().stop().restart().resume(); Fixtures.idle()
        controller.pause().stop(); Fixtures.idle()
        // The chat had no messages before, so an item count of 0 shows that nothing reached the
        // adapter while it was stopped.
        privateMessage(bob, me, "While away")
        assertEquals("a stopped chat still receives its messages", 0,
            controller.get().findViewById<RecyclerView>(R.id.privatechat_messagelist).adapter!!.itemCount)
    }

    // ---- a person's profile ----

    @Test
    fun viewProfileAndMyActivityHistoryWithThem() {
        contacts()
        val now = System.currentTimeMillis() / 1000.0
        // Two transaction activities are written as alice. a1 is from alice to bob. a2 is from
        // another account to alice and must not show on bob's profile.
        asUser(me) { fb ->
            fb.addActivityToDB(com.obneren.WeNanoLight.Models.Activity("a1", "", me.accountID, "transaction", me.accountID, bob.accountID,
                "Sent to bob", "lunch", "-1.5 Nano", now - 100, false, false, true, "", "", ""))
            fb.addActivityToDB(com.obneren.WeNanoLight.Models.Activity("a2", "", me.accountID, "transaction", "nano_1someoneelse", me.accountID,
                "Received from someone", "", "+1 Nano", now - 50, false, false, true, "", "", ""))
        }
        val profile = bobsProfile()
        val root = profile.window.decorView
        assertEquals("bob", text(root, R.id.contact_username))
        // The contact status loads after the screen opens, so it is waited for. Mutual contacts
        // give "Remove As Contact" on the toggle.
        waitFor("the contact status") { text(root, R.id.contact_status_text) == "You are mutual contacts" }
        assertEquals("Remove As Contact", text(root, R.id.contact_togglecontact_btn))
        // bob adding me is in our history too; the activity with someone else is not
        val history = rows(profile.findViewById(R.id.contact_activities_list), 2)
        assertEquals(listOf("bob added you as a contact", "Sent to bob"), history.map { text(it, R.id.activity_title) })

        // Tapping a1 opens its popup with the note. The other party's name is filled in later, and
        // the new-transaction button is visible.
        history[1].performClick()
        val pop = popup(R.id.activitypopup_title, "Sent to bob")
        assertEquals("lunch", text(pop, R.id.activitypopup_message))
        waitFor("the other party") { text(pop, R.id.activitypopup_ref) == "bob" }
        assertEquals(View.VISIBLE, pop.findViewById<View>(R.id.activitypopup_newtransaction_btn).visibility)
    }

    @Test
    fun addOrRemoveAsContact() {
        // Only alice lists bob, so the toggle offers removal while the status says they are not
        // mutual.
        contacts(bobHasMe = false, iHaveBob = true)
        val profile = bobsProfile()
        val root = profile.window.decorView
        val toggle = profile.findViewById<View>(R.id.contact_togglecontact_btn)
        waitFor("the contact state") { text(root, R.id.contact_togglecontact_btn) == "Remove As Contact" }
        assertEquals("You are not mutual contacts", text(root, R.id.contact_status_text))
        // Removing deletes alice's contact document, and the label changes to "Add As Contact".
        toggle.performClick(); Fixtures.idle()
        assertEquals("Add As Contact", text(root, R.id.contact_togglecontact_btn))
        assertFalse(doc("people/${me.accountID}/contacts/${bob.accountID}").exists())
        // Adding again writes a document whose account field is bob. The label then reads "Remove
        // From Contacts", which differs from the label shown on first load.
        toggle.performClick(); Fixtures.idle()
        assertEquals("Remove From Contacts", text(root, R.id.contact_togglecontact_btn))
        assertEquals(bob.accountID, doc("people/${me.accountID}/contacts/${bob.accountID}")["account"])
    }

    @Test
    fun payThePerson() {
        contacts()
        val profile = bobsProfile()
        // The payment button opens PayActivity with bob named in its header.
        profile.findViewById<View>(R.id.contact_payment_btn).performClick()
        val pay = next(profile)
        assertTrue(pay is PayActivity)
        assertEquals("Send To bob", text(pay.window.decorView, R.id.payuser_header))
    }

    @Test
    fun openAPrivateChat() {
        contacts()
        // alice's earlier message creates the summary that is carried to the chat screen.
        privateMessage(me, bob, "Earlier")
        val profile = bobsProfile()
        profile.findViewById<View>(R.id.contact_privatechat_btn).performClick()
        // The intent's "privateChat" parcel carries that summary's lastMessage. launch then starts
        // the chat from the same intent.
        val intent = nextIntent(profile)
        assertEquals("Earlier", intent.getParcelableExtra<PrivateChat>("privateChat")!!.lastMessage)
        val chat = launch(intent)
        assertEquals("bob", text(chat.window.decorView, R.id.privatechat_header))
    }

    // ---- people ----

    private fun register(seed: String, name: String, lat: Double? = null): User {
        // With lat given, the person shares a location at that latitude and longitude 10.0.
        // Without it, the profile is left as registered.
        val u = Fixtures.registerUser(seed, name, signIn = false)
        if (lat != null) db.collection("people").document(u.accountID).update(mapOf("sharedLocation" to true, "latitude" to lat, "longitude" to 10.0))
        return u
    }

    /** Registering others signed the device out: alice signs in again, as the app would. */
    private fun signBackIn() {
        // The email is derived from alice's account and the password from her seed bytes, so this
        // only works while mySeed is the seed she registered with.
        com.google.firebase.auth.FirebaseAuth.getInstance().signInWithEmailAndPassword(
            com.obneren.WeNanoLight.Helpers.AccountValidator.accountToEmail(me.accountID),
            com.obneren.WeNanoLight.Crypto.CryptHelper().generatePassword(NanoHelper.toByteArray(mySeed)))
    }

    @Test
    fun browseContactsEveryoneOrNearbyPeople() {
        contacts()
        // carol is at latitude 59.0 and dave at 0.0. bob is set below to 59.001, and all of them
        // are at longitude 10.0.
        register("C3".repeat(32), "carol", lat = 59.0)
        register("D4".repeat(32), "dave", lat = 0.0)
        signBackIn()
        // bob's location is written directly, after alice has signed back in.
        db.collection("people").document(bob.accountID).update(mapOf("sharedLocation" to true, "latitude" to 59.001, "longitude" to 10.0))
        // Location permission is granted and the position is set before the people screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Fixtures.simulateLocation(59.0, 10.0)
        val p = people()
        // The contacts tab lists only bob, and the search tab lists all three.
        assertEquals(listOf("bob"), peopleRows(p, 1).map { text(it, R.id.personcell_username) })
        p.findViewById<Chip>(R.id.people_selection_search).performClick()
        assertEquals(setOf("bob", "carol", "dave"), peopleRows(p, 3).map { text(it, R.id.personcell_username) }.toSet())
        p.findViewById<Chip>(R.id.people_selection_nearby).performClick()
        // From 59.0 north, bob is about 111 m away (0.001 degrees of latitude) and carol is at the
        // same spot. dave, 59 degrees south, is about 6500 km away and is left out.
        assertEquals(setOf("bob", "carol"), peopleRows(p, 2).map { text(it, R.id.personcell_username) }.toSet())
    }

    @Test
    fun searchPeopleByName() {
        contacts()
        register("C3".repeat(32), "carol")
        register("D4".repeat(32), "Cara")
        signBackIn()
        val p = people()
        peopleRows(p, 1)
        val search = p.findViewById<EditText>(R.id.people_search_et)
        // The query is uppercase but still matches "carol" and "Cara", so the search ignores case.
        search.setText("CA")
        p.findViewById<View>(R.id.people_search_btn).performClick()
        // Pressing search on the contacts tab filters only bob, so nothing is left.
        peopleRows(p, 0)                      // among my contacts no name has "ca"
        p.findViewById<Chip>(R.id.people_selection_search).performClick()
        // Switching to the search tab first shows all three. The typed text takes effect only when
        // search is pressed again.
        peopleRows(p, 3)
        p.findViewById<View>(R.id.people_search_btn).performClick()
        assertEquals(setOf("carol", "Cara"), peopleRows(p, 2).map { text(it, R.id.personcell_username) }.toSet())
    }

    @Test
    fun quickTipAPerson_behindThePromptWhenIAskedForIt() {
        contacts()
        fund(me.accountID, "3", mySeed)
        // The presets follow the base value of 0.1: 0.1, 0.25, 0.5, 0.75 and 1.0, which is the
        // base times 1, 2.5, 5, 7.5 and 10.
        db.collection("users").document(me.accountID).update(mapOf("quickTipBaseValue" to 0.1))
        val p = people()
        val row = peopleRows(p, 1)[0]
        var sheet = sheetFor(p, row)
        val presets = listOf(R.id.quicktip_minamount_btn, R.id.quicktip_minmed_btn, R.id.quicktip_medamount_btn, R.id.quicktip_medmax_btn, R.id.quicktip_maxamount_btn)
        assertEquals(listOf("0.1", "0.25", "0.5", "0.75", "1.0"), presets.map { sheet.findViewById<TextView>(it)!!.text.toString() })

        // The confirm popup is found by its description text, which names the amount. The result
        // is returned as a lambda because the "Quicktip Sent!" popup can appear only after any
        // prompt has been answered.
        fun tip(preset: Int, amount: String, note: String = ""): () -> String {
            sheet.findViewById<View>(preset)!!.performClick()
            val confirm = popup(R.id.quicktippopup_description, "Do you want to send $amount Nano to bob? Enter an optional message to go with your Quicktip")
            confirm.findViewById<EditText>(R.id.quicktippoup_et).setText(note)
            confirm.findViewById<Button>(R.id.quicktippopup_confirm_btn).performClick()
            return { text(popup(R.id.standardpopup_header, "Quicktip Sent!"), R.id.standardpopup_description) }
        }
        // The reset after success means that a later getCurrentPrompt sees no prompt unless a new
        // one is shown.
        fun answerPrompt() {
            waitFor("the device's prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            ShadowBiometricPrompt.reset()
        }
        // A fresh install counts as due for the prompt (every 10th tip): the device asks first
        val first = tip(R.id.quicktip_minmed_btn, "0.25", "thanks")
        answerPrompt()
        assertEquals("You have successfully sent 0.25 Nano to bob", first())
        // bob has one pending 0.25. The transaction carries the note "thanks", and alice's
        // activity for bob records "-0.25 Nano".
        assertEquals(listOf(raw("0.25").toString()), pendingAmounts(bob.accountID))
        assertEquals("thanks", db.collection("transactions").whereEqualTo("receiver", bob.accountID).get().result.documents.single()["note"])
        assertEquals("-0.25 Nano", db.collection("activities").whereEqualTo("receiver", bob.accountID).whereEqualTo("type", "transaction").get().result.documents.single()["amount"])

        // the next tip goes without a prompt
        sheet = sheetFor(p, row)
        // The second tip needs no prompt, so its success popup can be read at once.
        assertEquals("You have successfully sent 0.1 Nano to bob", tip(R.id.quicktip_minamount_btn, "0.1")())
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        // I asked for the prompt before every quick tip (the settings switch sets this on the signed-in user)
        UserManager.user!!.authForQuickTip = true
        sheet = sheetFor(p, row)
        val third = tip(R.id.quicktip_maxamount_btn, "1.0")
        waitFor("the device's prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // While the prompt is still open, bob has only the two earlier tips pending, which shows
        // the payment waits behind the prompt.
        assertEquals(2, pendingAmounts(bob.accountID).size)
        answerPrompt()
        assertEquals("You have successfully sent 1.0 Nano to bob", third())
        // 3 funded minus 0.25, 0.1 and 1.0 leaves 1.65.
        assertEquals(raw("1.65"), balance(me.accountID))
    }

    @Test
    fun payAnotherAmountOrViewTheProfile() {
        contacts()
        val p = people()
        val row = peopleRows(p, 1)[0]
        // "Other amount" in the sheet opens PayActivity for bob instead of sending a preset.
        sheetFor(p, row).findViewById<View>(R.id.quicktip_otheramount_btn)!!.performClick()
        val pay = next(p)
        assertTrue(pay is PayActivity)
        assertEquals("Send To bob", text(pay.window.decorView, R.id.payuser_header))
        // The same row opens a new sheet, whose profile button leads to bob's ContactActivity.
        sheetFor(p, row).findViewById<View>(R.id.quicktip_contactaction_btn)!!.performClick()
        val profile = next(p)
        assertTrue(profile is ContactActivity)
        assertEquals("bob", text(profile.window.decorView, R.id.contact_username))
    }
}
