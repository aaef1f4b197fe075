/*
 * Tests FirebaseHelper against the Firestore, Auth and Storage backends that StandIns starts in
 * setUp and stops after each test. Each test writes through the helper, or directly through
 * WeNanoApp.db, then reads the data back through the helper's callbacks or straight from the
 * database. The helper's completions run on the main looper, so every step idles it, through
 * Fixtures.idle or await, before asserting. setUp also clears UserManager.user and builds a new
 * helper, so no test inherits another's signed-in user.
 */
package com.obneren.WeNanoLight.Firebase

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.obneren.WeNanoLight.BusinessSpot
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Fixtures
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Models.Charity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Request
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.ProfileActivity
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.StandIns
import com.obneren.WeNanoLight.WeNanoApp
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URL
import java.time.Duration

/** The data layer: FirebaseHelper's reads, writes, queries and listeners on the Firestore, Auth and Storage stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FirebaseHelperTest {
    /**
     * A 64-hex-character seed; Fixtures.account derives a Nano account from it with key index 0,
     * so seedA and seedB give two different accounts.
     */
    private val seedA = "a1".repeat(32)
    private val seedB = "b2".repeat(32)
    /**
     * A getter, so WeNanoApp.db is read at each use rather than once when the test object is
     * built.
     */
    private val db get() = WeNanoApp.db
    /**
     * Built in setUp, after StandIns.start; using it before setUp throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fb: FirebaseHelper

    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        StandIns.start()
        // Tests that need a caller set it themselves, as at 112 and 152.
        UserManager.user = null
        fb = FirebaseHelper()
    }

    /** Runs a one-value FirebaseHelper call and hands back what its completion got once the main looper is idle. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T? {
        // Stays null if the completion has not run by the time the looper is idle; callers' !!
        // then fails the test. If the completion runs more than once, the last value wins.
        var got: T? = null
        call { got = it }
        Fixtures.idle()
        return got
    }

    /**
     * Only the account, nickname and sharing flag vary; the checks at 85–87 show which positions
     * hold status, country, avatarKey and timeRegistered.
     */
    private fun person(account: String, nick: String, shared: Boolean = true) = Person(account, nick, "hi", shared, false,
        LatLng(59.9, 10.7), 0, "", "NO", false, false, 1700000000.0, true, "alien", "", "")

    /**
     * Splits at the last slash, so "people/abc" is collection "people", document "abc". It reads
     * .result without idling, which throws if get() has not completed by then.
     */
    private fun doc(path: String) = db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().result

    @Test
    fun personAndSpotAreWrittenAndReadBack() {
        val account = Fixtures.account(seedA)
        fb.addPersonToDB(person(account, "Alice")) {}
        Fixtures.idle()
        val read = await<Person?> { fb.getPersonFromDB(account, it) }!!
        assertEquals(listOf("Alice", "hi", "NO", "alien"), listOf(read.nickName, read.status, read.country, read.avatarKey))
        assertEquals(LatLng(59.9, 10.7), read.location)
        assertEquals(1700000000.0, read.timeRegistered, 0.0)
        // Besides the nickname as given, the helper stores "Alice" lower-cased, which is the field
        // the search at 118 ranges over.
        assertEquals("alice", doc("people/$account")!!["nicknameLowerCased"])

        // The spot document as the backend writes it; the host's changes go through updateSpot.
        val spotAccount = Fixtures.account(seedB)
        // The location is written as two separate latitude and longitude fields, with no geoPoint.
        db.collection("spots").document(spotAccount).set(mapOf("spotAccount" to spotAccount, "title" to "Harbour",
            "hostedAccount" to account, "isPublic" to true, "active" to true, "minPayout" to 0.01, "timeEnds" to 2000000000,
            "locationLatitude" to 59.9, "locationLongitude" to 10.7, "distancePayout" to 50, "daysBetweenPayout" to 1))
        val spot = await<Spot> { fb.getSpot(spotAccount, it) }!!
        assertEquals(listOf("Harbour", account), listOf(spot.title, spot.hostAccount))
        // Written as the Int 50, but read back as the Long 50L.
        assertEquals(50L, spot.distancePayout)
        spot.minPayout = 0.05; spot.active = false; spot.daysBetweenPayout = 3.0
        fb.updateSpot(spot)
        Fixtures.idle()
        // A fresh read, so the checks below see what updateSpot stored, not the local object
        // changed at 98.
        val again = await<Spot> { fb.getSpot(spotAccount, it) }!!
        assertEquals(0.05, again.minPayout, 0.0)
        assertFalse(again.active)
        assertEquals(3.0, again.daysBetweenPayout, 0.0)
        assertEquals("Harbour", again.title)
        // The direct write at 92 had no geoPoint, so this GeoPoint appeared only after the
        // helper's reads and updateSpot.
        assertEquals(GeoPoint(59.9, 10.7), doc("spots/$spotAccount")!!["geoPoint"])
    }

    @Test
    fun searchedPeopleQueryFiltersOrdersAndLeavesOutTheCaller() {
        val me = Fixtures.registerUser(seedA, "Alex")
        UserManager.user = me
        // Gives accounts nano_test0 to nano_test4. "albert" is not shared and "bob" falls outside
        // the "al" range, so both must be left out.
        listOf("alma" to true, "alan" to true, "albert" to false, "bob" to true, "al" to true).forEachIndexed { i, (nick, shared) ->
            fb.addPersonToDB(person("nano_test$i", nick, shared)) {}
        }
        Fixtures.idle()
        // nicknameLowerCased >= "al" and < "al~", sharedProfile == true, limit 100: in name order, without the caller.
        val found = await<ArrayList<Person>> { fb.getSearchedPeople("al", it) }!!
        // "Alex" is registered as "alex", which lies in the range, yet the caller is left out.
        // "albert" fails sharedProfile and "bob" sorts after "al~". That leaves "al" < "alan" <
        // "alma".
        assertEquals(listOf("al", "alan", "alma"), found.map { it.nickName })
        // A prefix with no matches gives an empty list, not null.
        assertEquals(listOf<String>(), await<ArrayList<Person>> { fb.getSearchedPeople("zz", it) }!!.map { it.nickName })
    }

    @Test
    fun spotChatListenerFiresOnEachNewMessageNewestFirstUntilRemoved() {
        val spot = Fixtures.account(seedB)
        // A spot with only two fields is enough for getSpot to build the Spot that the listener
        // needs.
        db.collection("spots").document(spot).set(mapOf("spotAccount" to spot, "title" to "Harbour"))
        val seen = ArrayList<List<String>>()
        var registration: ListenerRegistration? = null
        // The listener is registered inside getSpot's completion. Each firing appends the texts of
        // all messages, and stores the registration so it can be removed at 142.
        fb.getSpot(spot) { s -> fb.listenToSpotMessages(s) { reg, messages -> registration = reg; seen.add(messages.map { it.message }) } }
        Fixtures.idle()
        // Registering fires once at once, with no messages.
        assertEquals(listOf(listOf<String>()), seen)

        fun message(id: String, text: String) = SpotMessage(id, spot, "acct", false, false, true, text, false, false, "", "",
            isPayoutRequest = false, sender = "acct", senderUserName = "Alice", timeSent = 0.0)
        fb.addSpotMessage(message("m1", "first"))
        // Moves the main looper's clock 2 s between the two sends, so they do not happen at the
        // same instant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        fb.addSpotMessage(message("m2", "second"))
        Fixtures.idle()
        assertEquals(listOf("second", "first"), seen.last())
        // Three firings: the empty first one plus one per message.
        assertEquals(3, seen.size)

        registration!!.remove()
        fb.addSpotMessage(message("m3", "third"))
        Fixtures.idle()
        // Still three, so m3, sent after remove(), reached no callback.
        assertEquals(3, seen.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profilePictureIsStoredAndFetchedByItsDownloadUrl() {
        val registered = Fixtures.registerUser(seedA, "Alice")
        // The profile screen works on UserManager.user, so the user is loaded from users/ first.
        UserManager.user = await<User?> { done -> fb.getUserFromDB(registered.accountID) { _, user -> done(user) } }!!
        val picture = File(System.getProperty("java.io.tmpdir"), "pick.png")
        // A 40×30 single-colour bitmap; its size is checked again after the round trip at 172.
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        profile.findViewById<View>(R.id.profile_changeprofilepicture_btn).performClick()
        val gallery = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.action)
        // Answers the chooser as the gallery would, with the file's URI as the picked image.
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        Fixtures.idle()

        val stored = doc("people/${registered.accountID}")!!
        assertEquals("/people/${registered.accountID}/big.png", stored["imageBig"])
        assertEquals("/people/${registered.accountID}/small.png", stored["imageSmall"])
        // Choosing a picture sets useAvatar to false next to the two stored paths.
        assertEquals(false, stored["useAvatar"])
        // As updateStyle does: the stored path gives a download URL, whose bytes are the picture.
        val url = FirebaseStorage.getInstance().reference.child(stored["imageBig"] as String).downloadUrl.result
        val fetched = URL(url.toString()).openStream().use { it.readBytes() }
        val image = BitmapFactory.decodeByteArray(fetched, 0, fetched.size)
        assertEquals(listOf(40, 30), listOf(image.width, image.height))
    }

    @Test
    fun signUpThenSignInRefusesAWrongPassword() {
        val email = AccountValidator.accountToEmail(Fixtures.account(seedA))
        // The same email and password derivation registerUser uses, so the account here matches
        // the app's sign-up.
        val password = CryptHelper().generatePassword(NanoHelper.toByteArray(seedA))
        val auth = FirebaseAuth.getInstance()
        val uid = auth.createUserWithEmailAndPassword(email, password).result.user!!.uid
        // A second sign-up with the same email fails.
        assertFalse(auth.createUserWithEmailAndPassword(email, password).isSuccessful)
        // Signing out means each loginWithEmail below starts with no current user.
        auth.signOut()

        val wrong = CryptHelper().generatePassword(NanoHelper.toByteArray(seedB))
        // A password derived from the other seed is refused, and no user is left signed in.
        assertEquals(false, await<Boolean> { UserManager.loginWithEmail(email, wrong, it) })
        assertNull(auth.currentUser)
        assertEquals(true, await<Boolean> { UserManager.loginWithEmail(email, password, it) })
        // The right password signs in the uid created at 180.
        assertEquals(uid, auth.currentUser!!.uid)
    }

    @Test
    fun mendedFieldsAndRulesReadBackAsWritten() {
        // usernameTaken: true when someone holds the name (in any case), false when it is free.
        val alice = Fixtures.registerUser(seedA, "Alice")
        // "ALICE" matches the registered "Alice", so the check ignores case.
        assertEquals(true, await<Boolean> { fb.usernameTaken("ALICE", it) })
        assertEquals(false, await<Boolean> { fb.usernameTaken("Bob", it) })

        // users/: suspended and pocketAccountIndex come back as written.
        fb.addUserToDB(alice.copy(suspended = true, pocketAccountIndex = 3)) {}
        Fixtures.idle()
        val user = await<User?> { done -> fb.getUserFromDB(alice.accountID) { _, u -> done(u) } }!!
        assertEquals(true to 3, user.suspended to user.pocketAccountIndex)

        // request/: timeSent is stored under the name it is read by.
        val bob = Fixtures.registerUser(seedB, "Bob", signIn = false)
        fb.addRequest(Request("r1", true, alice.person, bob.person, "Lunch", "", "", 2.5, false, false, false, false, 1700000123.0, 0.0))
        Fixtures.idle()
        // Read under the recipient's account (Bob) and the request ID.
        val request = await<Request?> { fb.getSpesificRequest(bob.accountID, "r1", it) }!!
        assertEquals(1700000123.0, request.timeSent, 0.0)
        assertEquals("Bob", request.to.nickName)

        // donations/: the amount field; the donor's running total adds up.
        db.collection("spots").document("nano_well").set(mapOf("spotAccount" to "nano_well", "isCharity" to true, "charityID" to "c1"))
        val spot = await<Spot> { fb.getSpot("nano_well", it) }!!
        val charity = Charity(charityID = "c1", title = "Wells")
        // The completion reports true once the donation is stored.
        assertEquals(true, await<Boolean> { fb.addDonationToCharity(spot, charity, alice.person, 1.5, it) })
        fb.addDonationToCharity(spot, charity, alice.person, 2.0) {}
        Fixtures.idle()
        val donations = db.collection("donations").whereEqualTo("charityID", "c1").get().result.documents
        assertEquals(setOf(1.5, 2.0), donations.map { it["amount"] }.toSet())
        var total = 0.0 to 0
        fb.getCharityAmount("c1") { sum, count -> total = sum to count }
        Fixtures.idle()
        // Two donations by Alice: the sum is 1.5 + 2.0 = 3.5, and the donor count stays at 1.
        assertEquals(3.5 to 1, total)

        // Chat rows name drawables the app has: a sender with no person record, a tip to a business.
        val tip = SpotMessage("t1", "nano_well", "nobody", true, false, true, "tip", true, false, "", "",
            isPayoutRequest = false, sender = "nobody", senderUserName = "X", timeSent = 0.0)
        // The receive-image step takes the message that the first step returned, so it sees the
        // sender image name already set.
        val named = await<SpotMessage> { fb.getImageToSpotMessage(tip, it) }!!.let { m -> await<SpotMessage> { fb.getReceiveImageToSpotMessage(m, it) }!! }
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // getIdentifier returns 0 for an unknown drawable; the name itself is the failure message.
        for (name in listOf(named.imageName, named.receiveImageName)) assertTrue(name, app.resources.getIdentifier(name, "drawable", app.packageName) != 0)
    }

    @Test
    fun businessPayoutWaitsFullDaysSinceTheLastPayout() {
        // Payouts carry a deviceID, and the one from "device-2" at 251 does not hold this device
        // back.
        WeNanoApp.sPrefs.deviceID = "device-1"
        val business = BusinessSpot(Fixtures.account(seedB), "b1", "u1", 10.0, 0.01, 0, 50L, 1, true, 0.0, false, true,
            "", 0.0, "word", true, 0.5)
        // got!! fails if checkBusinessPayoutStatus has not answered by the time the looper is
        // idle.
        fun status(): Triple<Boolean, String, Double> {
            var got: Triple<Boolean, String, Double>? = null
            fb.checkBusinessPayoutStatus(business) { ok, amount, wait -> got = Triple(ok, amount, wait) }
            Fixtures.idle()
            return got!!
        }
        // payoutTime is in epoch seconds, now minus secondsAgo; the amount is stored as the string
        // "0.5".
        fun payout(id: String, secondsAgo: Long, device: String = "device-1") = db.collection("spotPayOuts").document(id).set(mapOf(
            "deviceID" to device, "spotAccount" to business.spotAccount, "amount" to "0.5",
            "payoutTime" to System.currentTimeMillis() / 1000 - secondsAgo))

        // With no payouts at all: allowed, no amount, no wait.
        assertEquals(Triple(true, "", 0.0), status())
        payout("old", 5 * 86400)
        payout("other", 60, device = "device-2")
        // Still allowed: this device's payout is 5 days old, and the 60 s old one came from
        // another device.
        assertTrue(status().first)
        // 23h58m ago with one day between payouts: still waiting about two minutes.
        payout("recent", 86280)
        // 86400 − 86280 = 120 s still to wait. The amount comes back as the recent payout's "0.5";
        // the 1 s tolerance covers time passing between the write and the check.
        val (ok, amount, wait) = status()
        assertFalse(ok)
        assertEquals("0.5", amount)
        assertEquals(120.0, wait, 1.0)
    }
}
