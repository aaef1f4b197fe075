/*
 * Takes a spot through its life on the app's real screens under Robolectric with native graphics.
 * Each test starts StandIns, registers bob without signing him in, registers and signs in alice
 * (ME), and gives her 3 Nano. Spots are either built through spot(), which runs spots/create,
 * funds the spot, runs the pending check and activates it, or set up by long-pressing the map and
 * going through the setup screens. launch and next open each screen from the intent the previous
 * screen started and keep its controller, so a test can later cycle that activity's lifecycle.
 * click and type idle the looper after every action, waitFor polls for results that arrive later,
 * and the assertions read Firestore documents and node balances directly.
 */
package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.SupportMapFragment
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.balance
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.info
import com.obneren.WeNanoLight.Fixtures.nextIntent
import com.obneren.WeNanoLight.Fixtures.pendingAmounts
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.raw
import com.obneren.WeNanoLight.Fixtures.signIn
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Spot.SpotCreator
import com.obneren.WeNanoLight.maps.NanoSpotsMapsActivity
import java.math.BigInteger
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

/** A spot's life: set it up from the map, view, share, donate to, edit, refund and delete it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpotLifeJobsTest {
    /**
     * Getters, so every use reads the current test's application and Firestore instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Assigned in setUp before any test body runs.
     */
    private lateinit var me: User
    private lateinit var bob: User
    private val ME = "A1".repeat(32)
    private val BOB = "B2".repeat(32)
    /**
     * The device's position. locate() reports it, and openMap waits for the map camera to centre
     * on it.
     */
    private val here = LatLng(59.91, 10.75)

    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        StandIns.start()
        // UserManager.user is shared state, so it is cleared to keep a user from one test out of
        // the next.
        UserManager.user = null
        Fixtures.secureDevice(Manifest.permission.ACCESS_FINE_LOCATION)
        // bob is registered with signIn = false, and alice is registered after him, so alice is
        // the signed-in user when each test starts.
        bob = Fixtures.registerUser(BOB, "bob", signIn = false)
        me = Fixtures.registerUser(ME, "alice")
        // These 3 Nano are what the balance checks measure against: a 1 Nano setup leaves 2, a 0.5
        // donation leaves 2.5, and a 5 Nano setup is refused.
        fund(me.accountID, "3", ME)
    }

    // ---- the node and the data ----

    private fun now() = System.currentTimeMillis() / 1000   // the app's screens and the backend read this clock too

    /** A spot made by the backend's spots/create for [host], paid [nano] into from outside (received by the backend's
     *  spots/pending) and activated; it ends in 30 days. */
    private fun spot(title: String, host: User, nano: String = "1", global: Boolean = true, at: LatLng = LatLng(59.911, 10.751),
                     restriction: Boolean = false, change: Map<String, Any> = emptyMap()): Spot {
        // The current user is saved here and restored after creation, so building a spot for bob
        // does not change which user the test is acting as.
        val signedIn = UserManager.user
        UserManager.user = host
        // Any host other than bob signs in with ME's key.
        signIn(if (host == bob) BOB else ME)
        var address: String? = null
        SpotCreator(API(app)).create(title, 1.0, 0.1, 1, at.latitude, at.longitude, 100, 1, global, "Teleport",
            restriction, false, "", "", false, false, false, false, false, { address = it }, { throw AssertionError(it) })
        waitFor("spots/create") { address != null }
        // Auth always goes back to ME, not to whoever was signed in before.
        signIn(ME)
        UserManager.user = signedIn
        // A nano of "0" skips funding and the pending check and leaves the spot empty.
        if (nano != "0") {
            fund(address!!, nano)
            // Asks the backend to receive what is pending. The wait ends when the node balance
            // equals raw(nano) and the document's remainingAmount equals nano as a Double, for
            // example 1.23456 for "1.23456".
            ServerRequest(app).checkPendingServer(FirebaseHelper.getSpotInfoFromDB(doc("spots/$address")))
            waitFor("the spot to receive") { balance(address!!) == raw(nano) && doc("spots/$address")["remainingAmount"] == nano.toDouble() }
        }
        FirebaseHelper().activateSpot(address!!)
        // timeEnds becomes now plus 30 × 86400 = 2,592,000 seconds. Adding change afterwards lets
        // its entries replace this one, so a timeEnds of -100.0 makes a spot that has already
        // ended.
        db.collection("spots").document(address!!).update(mapOf<String, Any>("timeEnds" to (now() + 30 * 86400L).toDouble()) + change)
        Fixtures.idle()
        // The document is read again so the returned Spot holds the activation and the updates
        // above.
        return FirebaseHelper.getSpotInfoFromDB(doc("spots/$address"))
    }

    // ---- the device ----

    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    /**
     * Builds the activity class named by the intent's component and takes it through setup. The
     * controller is stored under the activity so a test can later pause and resume that same
     * instance.
     */
    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val c = Robolectric.buildActivity(type, intent).setup()
        controllers[c.get()] = c
        return c.get().also { Fixtures.idle() }
    }

    /**
     * Opens whatever screen from started last, as reported by nextIntent.
     */
    private fun next(from: Activity) = launch(nextIntent(from))
    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); Fixtures.idle() }
    private fun type(a: Activity, id: Int, text: String) { a.findViewById<EditText>(id).setText(text); Fixtures.idle() }
    /**
     * Null when the field shows no error.
     */
    private fun error(a: Activity, id: Int) = a.findViewById<EditText>(id).error?.toString()
    /**
     * The map is read from the SupportMapFragment with the given id. A screen that is not a
     * FragmentActivity fails the cast.
     */
    private fun map(a: Activity, id: Int = R.id.map): GoogleMap =
        ((a as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentById(id) as SupportMapFragment).googleMap

    /**
     * Used after every confirmation that spends money: waits for the biometric prompt to appear
     * and approves it.
     */
    private fun fingerprint() {
        waitFor("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Fixtures.idle()
    }

    /** The app's start as the signed-in user standing [here]: splash, dashboard, its map button, the map centred on me. */
    private fun openMap(): NanoSpotsMapsActivity {
        locate()
        // The app is started from its splash screen as a launcher would start it, not from the
        // dashboard.
        var screen = launch(Intent(Intent.ACTION_MAIN).setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".SplashscreenActivity"))
        // Follows started intents one screen at a time until the dashboard comes up.
        while (screen !is DashboardActivity) screen = next(screen)
        click(screen, R.id.dashboard_map_btn)
        val map = next(screen) as NanoSpotsMapsActivity
        locate()   // the device's next fix reaches the map's location listener
        // The map counts as centred only when zoom is exactly 15 and the camera target equals
        // here.
        waitFor("the map to centre on me") { map(map).cameraPosition.zoom == 15f && map(map).cameraPosition.target == here }
        return map
    }

    private fun locate() = Fixtures.simulateLocation(here.latitude, here.longitude)

    /** On the map: tap the spot's marker, then "Enter Spot". */
    private fun hub(map: NanoSpotsMapsActivity, title: String): SpothubActivity {
        // Markers appear only once the spots have loaded, so the test waits for the one with this
        // title before tapping it.
        waitFor("the marker $title") { map(map).markers.any { it.title == title } }
        map(map).performMarkerClick(map(map).markers.first { it.title == title }); Fixtures.idle()
        // The banner's button reads Enter Spot once the tapped spot is selected.
        waitFor("the banner") { text(map, R.id.payout_btn) == "Enter Spot" }
        click(map, R.id.payout_btn)
        return next(map) as SpothubActivity
    }

    /** A visitor: the hub's spot info button. */
    private fun spotInfo(title: String): SpotInfoActivity {
        // Opens a fresh map each time, so every call starts at the app's start screen.
        val hub = hub(openMap(), title)
        waitFor("the spot info button") { hub.findViewById<View>(R.id.spothub_spotinfo_btn).visibility == View.VISIBLE }
        click(hub, R.id.spothub_spotinfo_btn)
        return next(hub) as SpotInfoActivity
    }

    /** The host: the hub's admin button, the mod room's spot info, its edit button (a sign-in with the seed). */
    private fun editSpot(title: String): Pair<SpotInfoActivity, EditSpotActivity> {
        val hub = hub(openMap(), title)
        // The admin button is the host's way into the mod room. The wait ends only if the button
        // becomes visible.
        waitFor("the admin button") { hub.findViewById<View>(R.id.spothub_admin_btn).visibility == View.VISIBLE }
        click(hub, R.id.spothub_admin_btn)
        val room = next(hub)
        click(room, R.id.modroom_spotinfo_btn)
        val info = next(room) as SpotInfoActivity
        waitFor("the edit button") { info.findViewById<View>(R.id.spotinfo_editspot_btn).visibility == View.VISIBLE }
        click(info, R.id.spotinfo_editspot_btn)
        return info to next(info) as EditSpotActivity
    }

    /** Long-press [at] on the map at zoom 14, continue, and keep that place on the pick-location screen. */
    private fun setUpFromMap(map: NanoSpotsMapsActivity, at: LatLng): SetUpSpotActivity {
        // Zooms to 14 on here first. createAndFundASpotFromTheMapsLongPress checks that the setup
        // screen's map opens at zoom 14.
        map(map).performCameraGesture(here, 14f); Fixtures.idle()
        map(map).performLongClick(at); Fixtures.idle()
        popup(R.id.confirmpopup_header, "Set Up a WeNano Spot").findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()
        val pick = next(map)
        // The pick-location screen keeps the long-pressed place and goes straight on.
        click(pick, R.id.next_btn)
        return next(pick) as SetUpSpotActivity
    }

    /**
     * Fills, in order, name, start balance, payout amount, duration in months and range in meters.
     */
    private fun fill(a: Activity, name: String, start: String, payout: String, months: String, range: String) {
        type(a, R.id.spot_name_et, name); type(a, R.id.start_balance_et, start); type(a, R.id.payout_amount_et, payout)
        type(a, R.id.duration_et, months); type(a, R.id.range_et, range)
    }

    /**
     * Spots whose hostedAccount is ME's account, read straight from Firestore.
     */
    private fun mySpots() = db.collection("spots").whereEqualTo("hostedAccount", me.accountID).get().result.documents

    @Test
    fun createAndFundASpotFromTheMapsLongPress() {
        val map = openMap()
        val at = LatLng(59.915, 10.755)
        val setUp = setUpFromMap(map, at)
        // The setup screen shows one marker, at the long-pressed place.
        assertEquals(at, map(setUp).markers.single().position)
        assertEquals(14f, map(setUp).cameraPosition.zoom)
        fill(setUp, "Harbor", "1", "0.1", "2", "150")
        // The range circle follows the typed range of 150 m.
        assertEquals(150.0, map(setUp).circles.single().radius, 0.0)
        // Weekly payouts are stored as daysBetweenPayout 7.0.
        click(setUp, R.id.payout_frequency_every_week)
        click(setUp, R.id.save_btn)
        val confirm = popup(R.id.confirmpopup_description)
        assertEquals("Are you sure you want to pay 1 Nano to set up Harbor Spot?", text(confirm, R.id.confirmpopup_description))
        confirm.findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()
        fingerprint()
        val sent = popup(R.id.standardpopup_header, "Transaction Sent!")
        assertEquals("You have successfully setup the Harbor Spot. Thank you!", text(sent, R.id.standardpopup_description))

        val spot = mySpots().single()
        val account = spot.id
        assertEquals("Harbor", spot["title"]); assertEquals(0.1, spot["minPayout"]); assertEquals(150L, spot["distancePayout"])
        assertEquals(7.0, spot["daysBetweenPayout"]); assertEquals("Teleport", spot["chatLocalization"])
        assertEquals(at.latitude, spot["locationLatitude"] as Double, 1e-9)
        // A duration of 2 months becomes 60 × 86400 = 5,184,000 seconds from now, allowed to be 60
        // s off.
        assertEquals((now() + 60 * 86400L).toDouble(), (spot["timeEnds"] as Number).toDouble(), 60.0)
        assertEquals(true, spot["active"])
        // 3 − 1 = 2 Nano are left with ME.
        assertEquals(raw("2"), balance(me.accountID))
        // The spot's 1 Nano may be received already or still pending, so the check adds both.
        assertEquals(raw("1"), balance(account) + pendingAmounts(account).sumOf { BigInteger(it) })
        assertEquals("Harbor Spot added to the map!", db.collection("activities").whereEqualTo("receiver", account).get().result.documents.single()["title"])
        assertTrue(doc("people/${me.accountID}/spotSubscriptions/$account").exists())

        sent.findViewById<View>(R.id.standardpopup_secondary_btn).performClick()   // Back To Map
        // Back To Map closes the setup screen.
        assertTrue(setUp.isFinishing)
        map(map).performCameraGesture(here, 15f)
        waitFor("my spot on the map") { map(map).markers.any { it.title == "Harbor" } }
    }

    @Test
    fun setUpSpot_eachCheckShowsItsMessage() {
        val setUp = setUpFromMap(openMap(), LatLng(59.915, 10.755))
        // Every field is out of range: "Hi" has only 2 characters, 0.05 < 0.1, 0.001 < 0.01, 13 >
        // 12 and 5 < 10.
        fill(setUp, "Hi", "0.05", "0.001", "13", "5")
        click(setUp, R.id.save_btn)
        assertEquals("validation failed", text(setUp, R.id.spotsetup_status))
        assertEquals("Name must be 4 to 18 letters, digits or spaces", error(setUp, R.id.spot_name_et))
        assertEquals("Start balance must be at least 0.1 Nano", error(setUp, R.id.start_balance_et))
        assertEquals("Payout amount must be at least 0.01 Nano", error(setUp, R.id.payout_amount_et))
        assertEquals("Duration must be between 1 and 12", error(setUp, R.id.duration_et))
        assertEquals("Range must be between 10 and 10 000 meters", error(setUp, R.id.range_et))

        // 0.5 / 0.1 gives only 5 payouts, fewer than the ten required.
        fill(setUp, "Harbor", "0.5", "0.1", "12", "20000")   // 5 payouts only; range above 10 000
        click(setUp, R.id.save_btn)
        assertEquals("Start balance must cover at least ten payouts", error(setUp, R.id.start_balance_et))
        assertEquals("Range must be between 10 and 10 000 meters", error(setUp, R.id.range_et))

        click(setUp, R.id.spot_additional_security_content)   // content: 500 m and 0.1 Nano at most/least
        // 5 Nano cover 50 payouts, but 600 m is above the 500 m allowed for content spots.
        fill(setUp, "Harbor", "5", "0.1", "12", "600")
        click(setUp, R.id.save_btn)
        assertEquals("Max range of 500 meters for spots that require photo or video as verification", text(setUp, R.id.spotsetup_status))
        // 0.05 passes the general minimum of 0.01 but not the 0.1 needed for content spots.
        type(setUp, R.id.range_et, "500"); type(setUp, R.id.payout_amount_et, "0.05")
        click(setUp, R.id.save_btn)
        assertEquals("Min payout of 0.1 Nano for Spots that require photo or video as verification", text(setUp, R.id.spotsetup_status))

        type(setUp, R.id.payout_amount_et, "0.1")   // all good, but my 3 Nano do not cover 5
        click(setUp, R.id.save_btn)
        waitFor("the balance check") { text(setUp, R.id.spotsetup_status) == "Your balance is too low for this payment" }
        // Every refusal above leaves no spot behind.
        assertTrue(mySpots().isEmpty())
    }

    @Test
    fun setUpSpot_anAccountThatNeverReceivedIsToldItsBalanceIsTooLow() {
        // carol is registered last, so she is the signed-in user. Her account has never received
        // anything.
        Fixtures.registerUser("C3".repeat(32), "carol")   // signed in; nothing ever sent to her account
        val setUp = setUpFromMap(openMap(), LatLng(59.915, 10.755))
        fill(setUp, "Harbor", "1", "0.1", "1", "150")
        click(setUp, R.id.save_btn)
        waitFor("the balance check") { text(setUp, R.id.spotsetup_status) == "Your balance is too low for this payment" }
        // After the refusal the save button can be pressed again.
        assertTrue(setUp.findViewById<View>(R.id.save_btn).isClickable)
    }

    @Test
    fun customiseContentVerification() {
        val setUp = setUpFromMap(openMap(), LatLng(59.915, 10.755))
        click(setUp, R.id.spot_additional_security_content)
        // Picking content verification shows the customize option and disables daily payouts.
        assertEquals(View.VISIBLE, setUp.findViewById<View>(R.id.spot_additional_security_customize).visibility)
        assertFalse(setUp.findViewById<View>(R.id.payout_frequency_every_day).isEnabled)
        click(setUp, R.id.spot_additional_security_customize)
        val custom = popup(R.id.popup_customizeverification_et)
        // The video-only switch is what stores payoutContentType as Video.
        custom.findViewById<Switch>(R.id.popup_customizeverification_videoonly_switch).isChecked = true
        custom.findViewById<EditText>(R.id.popup_customizeverification_et).setText("Film the harbour crane")
        custom.findViewById<View>(R.id.popup_customizeverification_update_btn).performClick(); Fixtures.idle()
        assertEquals("You have set custom settings for visual verification", text(setUp, R.id.spot_additional_security_subdescription))

        fill(setUp, "Harbor", "1", "0.1", "1", "300")
        click(setUp, R.id.save_btn)
        popup(R.id.confirmpopup_description).findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()
        // The test waits for the spot document to appear instead of the sent popup.
        waitFor("the spot") { mySpots().isNotEmpty() }
        val spot = mySpots().single()
        assertEquals(true, spot["payoutRestriction"]); assertEquals(true, spot["payoutContentRequirement"])
        assertEquals("Video", spot["payoutContentType"]); assertEquals("Film the harbour crane", spot["verificationInstructions"])
        assertEquals(0.0, spot["daysBetweenPayout"])   // content spots pay out once
    }

    // ---- spot info: a visitor, then the host ----

    @Test
    fun viewASpotsDetails() {
        // bob hosts, so ME is a visitor. 1.23456 is shown rounded to four places as 1.2346.
        val spot = spot("Fountain", bob, "1.23456")
        // One payout record for the spot makes the payout count 1.
        db.collection("spotPayOuts").add(hashMapOf("spotAccount" to spot.spotAccount, "account" to "nano_1x", "payoutTime" to now())); Fixtures.idle()
        val info = spotInfo("Fountain")
        waitFor("the balance") { text(info, R.id.spotinfo_balance) == "1.2346 Nano" }
        assertEquals("Fountain", text(info, R.id.spotinfo_header))
        assertEquals("1", text(info, R.id.spotinfo_numberofpayouts))
        // timeEnds is in seconds, so it is multiplied by 1000 for Date. The expected text is
        // formatted with the default locale.
        val end = java.text.SimpleDateFormat("dd MMM yyyy").format(java.util.Date((spot.timeEnds * 1000).toLong()))
        assertEquals("This Spot pays out 0.1 Nano for every payout and ends on the $end", text(info, R.id.spotinfo_timeleft))
        // A visitor gets no edit button.
        assertEquals(View.GONE, info.findViewById<View>(R.id.spotinfo_editspot_btn).visibility)
        assertTrue(info.findViewById<View>(R.id.spotinfo_donate_btn).isEnabled)
    }

    @Test
    fun shareTheLink_localSpotsAreNotShareable() {
        val spot = spot("Fountain", bob)
        val info = spotInfo("Fountain")
        click(info, R.id.spotinfo_share_btn)
        val chooser = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The link's id is the first four and last four characters of the account after its nano_
        // prefix is removed, for example nano_1abc…wxyz gives 1abcwxyz.
        val id = spot.spotAccount.removePrefix("nano_").let { it.take(4) + it.takeLast(4) }
        assertEquals("Check out the Fountain WeNano Spot! https://links.example/s/$id", share.getStringExtra(Intent.EXTRA_TEXT))
        // the shared link opens the app on the spot's hub
        val hub = Fixtures.openLink("https://links.example/s/$id") as SpothubActivity
        assertEquals(spot.spotAccount, hub.intent.getParcelableExtra<com.obneren.WeNanoLight.Models.SpotChat>("spotChat")!!.spot.spotAccount)

        // The host makes it local; back on the screen the spot is read again.
        db.collection("spots").document(spot.spotAccount).update(mapOf("isGlobal" to false)); Fixtures.idle()
        // The lifecycle is cycled so the screen reads the spot again and sees isGlobal as false.
        controllers[info]!!.pause().stop().restart().start().resume(); Fixtures.idle()
        click(info, R.id.spotinfo_share_btn)
        assertEquals("Local Spots are not shareable", text(info, R.id.spotinfo_status))
        // No chooser is started for a local spot.
        assertEquals(null, shadowOf(info).nextStartedActivity)
    }

    @Test
    fun donateToTheSpot_eachCheckShowsItsMessage() {
        val spot = spot("Fountain", bob)
        val info = spotInfo("Fountain")
        // Types the amount and presses donate, using the same screen for every attempt.
        fun donate(amount: String) { type(info, R.id.spotinfo_amount_et, amount); click(info, R.id.spotinfo_donate_btn) }
        // Text that is not a number gets the minimum message, which is worded differently from the
        // one for a number that is too small.
        donate("abc")
        assertEquals("Amount has to be minimum 0.01 Nano", text(info, R.id.spotinfo_status))
        donate("0.001")
        assertEquals("Amount too low, minimum 0.01 Nano", text(info, R.id.spotinfo_status))
        // 5 Nano are more than the 3 ME holds, and that check comes back later, so the test waits
        // for it.
        donate("5")
        waitFor("the balance check") { text(info, R.id.spotinfo_status) == "Your balance is too low for this payment" }

        donate("0.5")
        val confirm = popup(R.id.confirmpopup_description)
        assertEquals("Do you want to send 0.5 Nano to Fountain?", text(confirm, R.id.confirmpopup_description))
        confirm.findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()
        fingerprint()
        val sent = popup(R.id.standardpopup_header, "Transaction Sent!")
        assertEquals("You have successfully sent 0.5 Nano to Fountain Spot", text(sent, R.id.standardpopup_description))
        // 3 − 0.5 = 2.5 Nano are left. The 0.5 is checked as pending on the spot's account.
        assertEquals(raw("2.5"), balance(me.accountID))
        assertTrue(pendingAmounts(spot.spotAccount).contains(raw("0.5").toString()))
        // The donation also posts a single message in the spot's chat, and its blockHash is the
        // key of the transaction document.
        val message = db.collection("spots/${spot.spotAccount}/messages").get().result.documents.single()
        assertEquals("Made a donation!", message["message"]); assertEquals(0.5, message["amount"])
        val tx = doc("transactions/${message["blockHash"]}")
        assertEquals(spot.spotAccount, tx["receiver"]); assertEquals("Spot", tx["category"])
    }

    @Test
    fun anAmountWithALeadingZeroDropsOnlyTheZero() {
        val spot = spot("Fountain", bob)
        UserManager.user = me
        // The screen is opened directly with the spot as an extra, skipping the map.
        val info = launch(Intent(app, SpotInfoActivity::class.java).putExtra("spot", spot))
        type(info, R.id.spotinfo_amount_et, "012")
        // Typing 012 leaves 12, so only the leading zero is dropped.
        assertEquals("12", text(info, R.id.spotinfo_amount_et))
    }

    @Test
    fun theHostEditsTheSpot() {
        // ME hosts this spot, so the admin and edit buttons are shown.
        spot("Harbor", me)
        val (info, edit) = editSpot("Harbor")
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.spotinfo_editspot_btn).visibility)
        assertEquals("Harbor", text(edit, R.id.spotedit_name_et))
        // The name cannot be edited.
        assertFalse(edit.findViewById<View>(R.id.spotedit_name_et).isEnabled)
        // These values are the ones spot() created with: 0.1 payout, 100 m range and 1 month.
        assertEquals("0.1", text(edit, R.id.spotedit_payout_amount_et))
        assertEquals("100", text(edit, R.id.spotedit_range_et))
        assertEquals("1", text(edit, R.id.spotedit_duration_et))
        assertTrue((edit.findViewById<View>(R.id.spotedit_additional_security_none) as android.widget.Checkable).isChecked)
    }

    // ---- edit spot: the host ----

    @Test
    fun updateTheSettingsAndExtendTheDuration() {
        // 2 Nano at the new 0.2 payout cover exactly 10 payouts, the least that passes the
        // ten-payout check.
        val spot = spot("Harbor", me, "2")
        val (_, edit) = editSpot("Harbor")
        // Changing the duration relabels the save button to Update Spot.
        type(edit, R.id.spotedit_duration_et, "3")
        assertEquals("Update Spot", text(edit, R.id.spotedit_save_btn))
        type(edit, R.id.spotedit_payout_amount_et, "0.2"); type(edit, R.id.spotedit_range_et, "250")
        click(edit, R.id.spotedit_payout_frequency_every_week); click(edit, R.id.spotedit_spotchat_localization_local)
        click(edit, R.id.spotedit_save_btn)
        val done = popup(R.id.popupalert_header, "Spot Updated")
        val d = doc("spots/${spot.spotAccount}")
        assertEquals(0.2, d["minPayout"]); assertEquals(250L, d["distancePayout"]); assertEquals(7.0, d["daysBetweenPayout"])
        assertEquals("Local", d["chatLocalization"])
        // 3 months become 90 × 86400 seconds from now, allowed to be 60 s off.
        assertEquals((now() + 90 * 86400L).toDouble(), (d["timeEnds"] as Number).toDouble(), 60.0)
        done.findViewById<View>(R.id.popupalert_mainbtn).performClick()
        assertTrue(edit.isFinishing)
    }

    @Test
    fun editSpot_eachCheckShowsItsMessage() {
        val spot = spot("Harbor", me, "0.5")
        UserManager.user = me
        val edit = launch(Intent(app, EditSpotActivity::class.java).putExtra("spot", spot)) as EditSpotActivity
        fun save() { click(edit, R.id.spotedit_save_btn) }
        // Both values are out of range: 13 months and 5 m.
        type(edit, R.id.spotedit_duration_et, "13"); type(edit, R.id.spotedit_range_et, "5")
        save()
        assertEquals("Duration must be between 1 and 12", error(edit, R.id.spotedit_duration_et))
        assertEquals("Range must be between 10 and 10000 meters", error(edit, R.id.spotedit_range_et))
        type(edit, R.id.spotedit_duration_et, "1"); type(edit, R.id.spotedit_range_et, "100")
        type(edit, R.id.spotedit_payout_amount_et, "0.1")   // 0.5 left covers 5 payouts only
        save()
        assertEquals("Start balance must cover at least ten payouts", error(edit, R.id.spotedit_start_balance_et))

        // 0.5 / 0.05 = 10 payouts passes the ten-payout check, so the content rules are the ones
        // tested next.
        type(edit, R.id.spotedit_payout_amount_et, "0.05")
        click(edit, R.id.spotedit_additional_security_content)
        type(edit, R.id.spotedit_range_et, "600")
        save()
        assertEquals("Max range of 500 meters for Spots that require photo or video as verification", text(edit, R.id.spotedit_status))
        type(edit, R.id.spotedit_range_et, "500")
        save()
        assertEquals("Minimum payout of 0.1 Nano for Spots that require photo or video as verification", text(edit, R.id.spotedit_status))
        assertEquals(0.1, doc("spots/${spot.spotAccount}")["minPayout"])   // nothing saved
    }

    @Test
    fun editSpot_unsavedEditsSurviveLeavingTheScreen() {
        val spot = spot("Harbor", me, "2")
        UserManager.user = me
        val edit = launch(Intent(app, EditSpotActivity::class.java).putExtra("spot", spot)) as EditSpotActivity
        type(edit, R.id.spotedit_range_et, "250")
        // Pause, stop and restart the same activity instance; the typed range must still be there
        // afterwards.
        controllers[edit]!!.pause().stop().restart().start().resume(); Fixtures.idle()
        assertEquals("250", text(edit, R.id.spotedit_range_et))
    }

    @Test
    fun getARefundOfAnEndedSpot() {
        // A timeEnds of -100.0 makes the spot end before the screens read it.
        val spot = spot("Harbor", me, "1", change = mapOf("timeEnds" to -100.0))
        val (info, edit) = editSpot("Harbor")
        assertEquals("This Spot has ended", text(info, R.id.spotinfo_timeleft))
        assertFalse(info.findViewById<View>(R.id.spotinfo_donate_btn).isEnabled)
        waitFor("the refund offer") { text(edit, R.id.spotedit_secondary_btn) == "Get Refund" }
        // The duration of an ended spot shows as 0.
        assertEquals("0", text(edit, R.id.spotedit_duration_et))
        click(edit, R.id.spotedit_secondary_btn)
        popup(R.id.popupalert_header, "Refund processing")
        // The refund reaches ME's account as 1 Nano pending, and the spot is marked inactive and
        // removed.
        waitFor("the refund") { pendingAmounts(me.accountID).contains(raw("1").toString()) }
        val d = doc("spots/${spot.spotAccount}")
        assertEquals(false, d["active"]); assertEquals(true, d["removed"])
        assertEquals(BigInteger.ZERO, balance(spot.spotAccount))
    }

    @Test
    fun deleteAnEmptySpot() {
        // 0.005 Nano is below the 0.1 payout, so with the spot ended, deleting it is offered
        // instead of a refund.
        val spot = spot("Harbor", me, "0.005", change = mapOf("timeEnds" to -100.0))
        val (_, edit) = editSpot("Harbor")
        waitFor("the delete offer") { text(edit, R.id.spotedit_secondary_btn) == "Delete Spot" }
        click(edit, R.id.spotedit_secondary_btn)
        popup(R.id.popupalert_header, "Spot Removed")
        val d = doc("spots/${spot.spotAccount}")
        assertEquals(false, d["active"]); assertEquals(true, d["removed"])
    }

    @Test
    fun editSpot_refundAndDeleteOffers() {
        fun open(spot: Spot) = launch(Intent(app, EditSpotActivity::class.java).putExtra("spot", spot)) as EditSpotActivity
        // The offer is the secondary button's text when the button is enabled, and an empty string
        // otherwise.
        fun offer(edit: EditSpotActivity) = edit.findViewById<View>(R.id.spotedit_secondary_btn).let { if (it.isEnabled) (it as TextView).text.toString() else "" }
        UserManager.user = me
        // A running spot with money: neither refund nor delete.
        val running = open(spot("Running", me, "1"))
        waitFor("no offer") { offer(running) == "" }
        // A running empty spot: delete, unless items are still listed in its market.
        val empty = spot("Empty", me, "0.005")
        val listed = spot("Listed", me, "0.005")
        // One active, unsold listing in the spot's market. The Listed spot must not offer deletion
        // while it exists.
        db.collection("marketItems").add(hashMapOf("spotID" to listed.spotAccount, "active" to true, "timeOfListing" to now().toDouble(), "sold" to false)); Fixtures.idle()
        val e = open(empty)
        waitFor("delete offered") { offer(e) == "Delete Spot" }
        assertEquals("The balance is below min payout, so you can decide to remove it from the map if you wish", text(e, R.id.spotedit_status))
        val l = open(listed)
        // No screen change confirms that the offer is absent, so the test idles for 1.5 s and then
        // checks.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) { Fixtures.idle(); Thread.sleep(20) }
        assertTrue(offer(l) != "Delete Spot")
        // A removed spot: nothing to do.
        val gone = open(spot("Gone", me, "1", change = mapOf("active" to false)))
        assertEquals("This Spot is no longer active", text(gone, R.id.spotedit_status))
        assertFalse(gone.findViewById<View>(R.id.spotedit_save_btn).isEnabled)
    }

    @Test
    fun changeTheContentVerificationSettings() {
        // restriction = true makes the edit screen start on basic verification.
        val spot = spot("Harbor", me, "2", restriction = true)
        val (_, edit) = editSpot("Harbor")
        assertTrue((edit.findViewById<View>(R.id.spotedit_additional_security_basic) as android.widget.Checkable).isChecked)
        click(edit, R.id.spotedit_additional_security_content)
        click(edit, R.id.spotedit_additional_security_customize)
        val custom = popup(R.id.popup_customizeverification_et)
        custom.findViewById<Switch>(R.id.popup_customizeverification_videoonly_switch).isChecked = true
        custom.findViewById<EditText>(R.id.popup_customizeverification_et).setText("Film the harbour crane")
        custom.findViewById<View>(R.id.popup_customizeverification_update_btn).performClick(); Fixtures.idle()
        assertEquals("You have set custom settings for visual verification", text(edit, R.id.spotedit_additional_security_subdescription))
        click(edit, R.id.spotedit_save_btn)
        popup(R.id.popupalert_header, "Spot Updated")
        val d = doc("spots/${spot.spotAccount}")
        // The edit screen stores the content type in lower case, video, while the setup screen
        // stores Video.
        assertEquals(true, d["payoutContentRequirement"]); assertEquals("video", d["payoutContentType"])
        assertEquals("Film the harbour crane", d["verificationInstructions"]); assertEquals(0.0, d["daysBetweenPayout"])
    }
}
