/*
 * Drives the map screen end to end under Robolectric, with every test reaching it from the splash
 * activity through the dashboard's map button. Before each test, setUp starts StandIns, registers
 * a user from SEED, grants fine location and simulates a fix at HERE. Tests then write Firestore
 * documents with putSpot, putBusiness or direct collection writes, open the map, and assert on its
 * markers, circles, banner text, popups and started intents. mapScreen keeps the map activity's
 * controller in mapController so a test can end that activity's lifecycle itself. Actions are
 * mostly followed by Fixtures.idle or a waitFor condition before the asserts run.
 */
package com.obneren.WeNanoLight.maps

import android.Manifest
import android.content.Intent
import android.location.LocationManager
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.SupportMapFragment
import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.Marker
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.BusinessActivity
import com.obneren.WeNanoLight.CharityhubActivity
import com.obneren.WeNanoLight.DashboardActivity
import com.obneren.WeNanoLight.NewSpotActivity
import com.obneren.WeNanoLight.Fixtures
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.SetUpSpotActivity
import com.obneren.WeNanoLight.SplashscreenActivity
import com.obneren.WeNanoLight.SpothubActivity
import com.obneren.WeNanoLight.StandIns
import com.obneren.WeNanoLight.WeNanoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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

/** The map jobs, each from the app's start: splash, dashboard, map. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapJobsTest {

    /**
     * A getter, so each access asks RuntimeEnvironment for the application again rather than
     * holding one from construction time.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Also a getter: every write and read in the tests goes through whatever
     * FirebaseFirestore.getInstance returns at that moment.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Set in setUp from Fixtures.registerUser; tests use its accountID for owned spots, payout
     * rows and per-user document paths such as heatMap/<accountID>.
     */
    private lateinit var me: User

    companion object {
        /**
         * Passed to Fixtures.registerUser to create the test user, and again to fund in the
         * promotion buy-in.
         */
        const val SEED = "A1B2C3D4E5F60718293A4B5C6D7E8F90A1B2C3D4E5F60718293A4B5C6D7E8F90"
        /**
         * The simulated device position. openMap waits for the camera to reach zoom 15 after a fix
         * here, and the distance asserts are measured from this point.
         */
        val HERE = LatLng(59.9100, 10.7500)
    }

    /**
     * Runs after every test, so StandIns.stop pairs with the StandIns.start at the top of setUp.
     */
    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        // Comes first, before any Firestore or user work in this method.
        StandIns.start()
        // Cleared so each test begins with no user set before registerUser runs;
        // reactivateMyPausedSpots sets it and clears it again itself.
        UserManager.user = null
        me = Fixtures.registerUser(SEED, "alice")
        // With the permission already granted, the map can register for location without a prompt;
        // openTheMapBeforeLocationIsAllowed_thenAllowIt revokes it to test the prompt path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fix()
    }

    /**
     * Used in setUp and again after the map opens, so a location listener the map registers late
     * still receives a position.
     */
    private fun fix() = Fixtures.simulateLocation(HERE.latitude, HERE.longitude)

    // ---- the app's start and the map ----

    private fun <T : android.app.Activity> open(from: android.app.Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so a later call sees the activity
        // started after this one.
        val intent = shadowOf(from).nextStartedActivity
        // Fails the test if nothing was started (the safe calls make the class name null) or if
        // another activity was started.
        assertEquals(type.name, intent?.component?.className)
        // setup() takes the activity through create, start and resume with the routed intent, so
        // the new screen sees the same extras the app passed.
        return Robolectric.buildActivity(type, intent).setup().get().also { Fixtures.idle() }
    }

    /** Splash → Dashboard → the dashboard's map button → the map (past the location prompt the dashboard may show). */
    private fun mapScreen(): NanoSpotsMapsActivity {
        val splash = Robolectric.buildActivity(SplashscreenActivity::class.java).setup().get()
        // Only peeks, leaving the intent in place so open can consume it and check its class.
        waitFor("the splash to route") { shadowOf(splash).peekNextStartedActivity() != null }
        val dashboard = open(splash, DashboardActivity::class.java)
        dashboard.findViewById<View>(R.id.dashboard_map_btn).performClick()
        // Skips started intents with no component, such as an implicit location prompt from the
        // dashboard. If the queue empties first, the sequence ends and first throws
        // NoSuchElementException.
        val intent = generateSequence { shadowOf(dashboard).nextStartedActivity }.first { it.component != null }
        assertEquals(NanoSpotsMapsActivity::class.java.name, intent.component?.className)
        // The controller is kept before setup so myPositionMerchantsAndBack can later pause, stop
        // and destroy this same activity.
        return Robolectric.buildActivity(NanoSpotsMapsActivity::class.java, intent).also { mapController = it }.setup().get().also { Fixtures.idle() }
    }

    /**
     * Null until mapScreen runs; only the lifecycle step in myPositionMerchantsAndBack reads it.
     */
    private var mapController: ActivityController<NanoSpotsMapsActivity>? = null

    /** The map, once it shows the user's place. */
    private fun openMap(): NanoSpotsMapsActivity {
        val map = mapScreen()
        fix()   // the device's next fix reaches the map's location listener
        // Zoom 15 is the level the map is expected to reach once it centres on the fix; until then
        // it is not known to show the user's place.
        waitFor("the map to centre on me") { map(map).cameraPosition.zoom == 15f }
        return map
    }

    /**
     * The cast fails if the fragment at R.id.map is missing or is not a SupportMapFragment.
     */
    private fun map(a: NanoSpotsMapsActivity): GoogleMap =
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap

    /**
     * Matches by exact title and returns the first hit, or null when no marker carries it; tests
     * use the null result to check that something is not drawn.
     */
    private fun marker(a: NanoSpotsMapsActivity, title: String): Marker? = map(a).markers.firstOrNull { it.title == title }

    /** A spot as the backend's spots/create writes it, already paid in (active). */
    private fun putSpot(account: String, title: String, at: LatLng, extra: Map<String, Any> = emptyMap()) {
        // Seconds since the epoch, the unit timeStarted and timeEnds use; timeEnds is 30 × 86400
        // s, that is 30 days later.
        val now = System.currentTimeMillis() / 1000
        // Map.plus lets extra replace default keys. For example, mapOf("isPublic" to false) makes
        // the hidden spot non-public while its other fields stay as here.
        db.collection("spots").document(account).set(hashMapOf<String, Any>("spotAccount" to account, "title" to title,
            "address" to "", "hostedAccount" to "nano_1host", "refundAccount" to "nano_1host", "initialAmount" to 1.0,
            "remainingAmount" to 1.0, "minPayout" to 0.1, "nrOfPayouts" to 0L, "totalPayedOut" to 0.0, "timeStarted" to now,
            "timeEnds" to now + 30 * 86400L, "locationLatitude" to at.latitude, "locationLongitude" to at.longitude,
            "distancePayout" to 100L, "daysBetweenPayout" to 1.0, "isPublic" to true, "active" to true, "removed" to false,
            "isGlobal" to true, "encryptedSeed" to "", "iv" to "") + extra)
        // Lets the write settle before the test opens the map or writes more documents.
        Fixtures.idle()
    }

    private fun putBusiness(id: String, title: String, at: LatLng, extra: Map<String, Any> = emptyMap()) {
        // The tip account is derived from StandIns.GENESIS_SEED through Fixtures.account; as in
        // putSpot, extra overrides any default key.
        db.collection("business").document(id).set(hashMapOf<String, Any>("ID" to id, "userID" to "u1", "title" to title,
            "shortDescription" to "Coffee and cake", "description" to "", "category" to "Cafe", "latitude" to at.latitude,
            "longitude" to at.longitude, "acceptsNano" to true, "isActive" to true, "isApproved" to true, "isOpen" to true,
            "tipAccount" to Fixtures.account(StandIns.GENESIS_SEED), "spotAccount" to "", "mainAccount" to "") + extra)
        Fixtures.idle()
    }

    @Test
    fun browseSpotsAndBusinessesAndReloadWhenTheCameraStops() {
        // Seen from HERE, this spot is about 0.001° north and 0.001° east, so about 111 m and 56
        // m, roughly 124 m in all.
        putSpot("nano_1near", "Near spot", LatLng(59.9110, 10.7510))
        // Far enough away to lie outside the first loaded area; it is the target of the later
        // camera move.
        putSpot("nano_1far", "Far spot", LatLng(48.8566, 2.3522))
        // Placed near HERE but non-public, so only visibility decides whether it shows.
        putSpot("nano_1hidden", "Hidden spot", LatLng(59.9120, 10.7520), mapOf("isPublic" to false))
        putBusiness("b1", "Nano Cafe", LatLng(59.9105, 10.7490))
        val map = openMap()
        waitFor("the near spot") { marker(map, "Near spot") != null }
        assertTrue(marker(map, "Nano Cafe") != null)
        // Not drawn because it lies outside the area shown around HERE.
        assertEquals(null, marker(map, "Far spot"))
        assertEquals(null, marker(map, "Hidden spot"))
        // With no marker tapped yet, the banner holds the default hint text.
        assertEquals(map.getString(R.string.click_any_map_icon_for_more_info), text(map, R.id.spot_name_text_view))

        // The user drags the map to Paris: the spots there load when the camera stops.
        map(map).performCameraGesture(LatLng(48.8566, 2.3522), 14f)
        // Markers for an area appear only after the camera gesture ends, so the test waits rather
        // than asserting right away.
        waitFor("the far spot") { marker(map, "Far spot") != null }
        // The near spot's marker is gone, so moving the map replaces the drawn spots rather than
        // adding to them.
        assertEquals(null, marker(map, "Near spot"))
    }

    @Test
    fun openTheMapBeforeLocationIsAllowed_thenAllowIt() {
        // Revokes the grant made in setUp, so the map starts without location access.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val map = mapScreen()   // it asks for location in onCreate and again in onStart, while the first prompt shows
        // The user allows it in the first prompt, whose answer comes back to the map.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Sends the permission answer through Activity's result dispatch with the
        // "@android:requestPermissions:" prefix, which the framework turns into
        // onRequestPermissionsResult. It uses request code 1 and one granted fine-location entry.
        shadowOf(map).internalCallDispatchActivityResult("@android:requestPermissions:", 1, android.app.Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED)))
        fix()   // the map's location listener, registered on that answer, gets the device's next fix
        // The check reads the app-wide WeNanoApp.currentLocationObject, not the camera.
        waitFor("my place") { WeNanoApp.currentLocationObject?.latitude == HERE.latitude }
    }

    private fun click(a: android.app.Activity, id: Int) { a.findViewById<View>(id).performClick(); Fixtures.idle() }
    /**
     * The !! throws if no popup has been shown since the app started.
     */
    private fun popup(): PopupWindow = shadowOf(app).latestPopupWindow!!
    private fun tap(a: NanoSpotsMapsActivity, title: String) {
        // Waits for the marker because spot markers load asynchronously after the map opens.
        waitFor("the marker $title") { marker(a, title) != null }
        map(a).performMarkerClick(marker(a, title)!!); Fixtures.idle()
    }

    @Test
    fun inspectASpotInTheBannerAndEnterItsHub() {
        putSpot("nano_1near", "Near spot", LatLng(59.9110, 10.7510))
        // About 11 m north and 6 m east of HERE, so roughly 12 m away and inside its 100 m payout
        // distance.
        putSpot("nano_1close", "Close spot", LatLng(59.9101, 10.7501))
        // charityID "c1" links this spot to the charity document written on the next line, which
        // supplies the banner's title and donated amount.
        putSpot("nano_1charity", "Charity spot", LatLng(59.9130, 10.7530), mapOf("isCharity" to true, "charityID" to "c1"))
        db.collection("charity").document("c1").set(hashMapOf("charityID" to "c1", "title" to "Clean Water",
            "shortDescription" to "Wells for all", "NANODonated" to 12.5, "isActive" to true)); Fixtures.idle()
        val map = openMap()

        tap(map, "Near spot")
        waitFor("the payout status") { text(map, R.id.distance_units) == "meters away" }
        assertEquals("Near spot", text(map, R.id.spot_name_text_view))
        // Shows the spot's minPayout of 0.1.
        assertEquals("0.1 Ñ", text(map, R.id.nano_text_view))
        // The 100 comes from distancePayout, which putSpot sets by default.
        assertEquals("You need to be within 100 meters to receive a payout", text(map, R.id.basicInfoLabel))
        val d = text(map, R.id.to_spot_distance).toInt()
        // The tolerance brackets the roughly 124 m computed for this spot from HERE.
        assertTrue("distance $d", d in 115..135)
        assertEquals(1, map(map).circles.size)   // the payout radius
        click(map, R.id.payout_btn)
        waitFor("the spot hub") { shadowOf(map).peekNextStartedActivity() != null }
        // Consumes the spot hub intent so the later charity check sees only the next started
        // activity.
        val hub = shadowOf(map).nextStartedActivity
        assertEquals(SpothubActivity::class.java.name, hub.component?.className)

        // Within range, but the spot's account holds nothing on the node: the live balance is too low.
        tap(map, "Close spot")
        // Within range, so the only remaining reason is the balance: the document says 1.0
        // remains, but the text reports the live balance as too low.
        waitFor("the balance check") { text(map, R.id.basicInfoLabel) == "The balance of this spot is too low for a payout" }
        assertEquals("0.0", text(map, R.id.to_spot_distance))

        tap(map, "Charity spot")
        waitFor("the charity") { text(map, R.id.payout_btn) == "Enter Charity" }
        assertEquals("Clean Water", text(map, R.id.spot_name_text_view))
        // Built from NANODonated 12.5 with no space before "Nano".
        assertEquals("12.5Nano", text(map, R.id.nano_text_view))
        click(map, R.id.payout_btn)
        waitFor("the charity hub") { shadowOf(map).peekNextStartedActivity() != null }
        assertEquals(CharityhubActivity::class.java.name, shadowOf(map).nextStartedActivity.component?.className)
    }

    @Test
    fun bannerForEndedAndAlreadyPaidSpots() {
        val now = System.currentTimeMillis() / 1000
        // Ended 60 s ago and hosted by this test's user, so it is the one ended spot expected to
        // stay visible.
        putSpot("nano_1mine", "My ended", LatLng(59.9102, 10.7502), mapOf("hostedAccount" to me.accountID, "timeEnds" to now - 60))
        putSpot("nano_1theirs", "Their ended", LatLng(59.9103, 10.7503), mapOf("timeEnds" to now - 60))
        putSpot("nano_1daily", "Daily spot", LatLng(59.9104, 10.7504))
        // daysBetweenPayout 0.0 marks a spot that pays out only once.
        putSpot("nano_1once", "Once spot", LatLng(59.9105, 10.7505), mapOf("daysBetweenPayout" to 0.0))
        // Each spot gets a payout row from two hours (7200 s) ago under the device ID string given
        // here.
        for (spot in listOf("nano_1daily", "nano_1once"))   // this device was paid out two hours ago
            db.collection("spotPayOuts").add(hashMapOf("spotAccount" to spot, "deviceID" to "device0123456789",
                "account" to me.accountID, "payoutTime" to now - 7200))
        Fixtures.idle()
        val map = openMap()

        tap(map, "My ended")   // an ended spot stays on the map for its owner only
        // Same ended state, but hosted by another account, so no marker is drawn.
        assertEquals(null, marker(map, "Their ended"))
        assertEquals("Ended", text(map, R.id.to_spot_distance))
        assertTrue(text(map, R.id.basicInfoLabel).startsWith("This Spot has expired"))

        tap(map, "Daily spot")
        waitFor("the wait") { text(map, R.id.distance_units) == "Next payout" }
        assertEquals("Minimum 1 days between every payout, come back later", text(map, R.id.basicInfoLabel))
        // A 1-day interval less the 2 hours since the last payout leaves 22 hours.
        assertEquals("22 hour(s)", text(map, R.id.to_spot_distance))

        tap(map, "Once spot")
        // With a one-time spot and an earlier payout, no later payout time exists.
        waitFor("the one-time rule") { text(map, R.id.to_spot_distance) == "Never" }
        assertEquals("This Spot pays out one time only, and you already have a payout from it", text(map, R.id.basicInfoLabel))
    }

    @Test
    fun viewABusinessAndSignUpForItsPromotion() {
        putBusiness("b1", "Nano Cafe", LatLng(59.9105, 10.7490))
        // Seconds as a Double; the promotion started 60 s ago and ends an hour from now, so it is
        // running.
        val now = System.currentTimeMillis() / 1000.0
        db.collection("businessPromo").document("p1").set(hashMapOf("promoID" to "p1", "businessID" to "b1", "title" to "Free coffee",
            "itemDescription" to "A cup of coffee", "itemCount" to 10L, "itemPrice" to 0.5, "timeStarts" to now - 60, "timeEnds" to now + 3600,
            "isActive" to true, "isRunning" to true, "isFinished" to false, "signUps" to 0L, "sold" to 0L)); Fixtures.idle()
        val map = openMap()

        tap(map, "Nano Cafe")
        waitFor("the business banner") { text(map, R.id.spot_name_text_view) == "Nano Cafe" }
        assertEquals("Coffee and cake", text(map, R.id.basicInfoLabel))
        assertEquals("Cafe", text(map, R.id.payout_text_view))
        assertEquals("View Business", text(map, R.id.payout_btn))
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.map_promo_btn).visibility)
        click(map, R.id.payout_btn)
        val view = shadowOf(map).nextStartedActivity
        assertEquals(BusinessActivity::class.java.name, view.component?.className)
        // The Business is passed as a Parcelable extra under "business".
        assertEquals("b1", (view.getParcelableExtra<com.obneren.WeNanoLight.Business>("business"))?.ID)
        // The cafe is about 56 m north-south and 56 m east-west from HERE, so about 79 m away.
        assertTrue(view.getDoubleExtra("distance", -1.0) in 50.0..100.0)

        // The promotion popup, then its action: sign up through the backend.
        click(map, R.id.map_promo_btn)
        waitFor("the promotion popup") { shadowOf(app).latestPopupWindow?.isShowing == true }
        val pv = popup().contentView
        assertEquals("Free coffee", pv.findViewById<TextView>(R.id.promoinfo_header).text.toString())
        assertEquals("0.5 Nano", pv.findViewById<TextView>(R.id.promoinfo_price_value).text.toString())
        pv.findViewById<View>(R.id.promo_action_btn).performClick()
        // The label changes to "Buy In!" only once sign-up is complete; the next line checks the
        // signups subdocument that sign-up writes.
        waitFor("the sign-up") { pv.findViewById<TextView>(R.id.promo_action_btn).text.toString() == "Buy In!" }
        assertEquals(true, doc("businessPromo/p1/signups/${me.accountID}")["signedUp"])

        // Buy in: 1 Nano reaches my wallet from elsewhere first; then confirm, pass the device's prompt, pay.
        fund(me.accountID, "1", SEED)
        // Makes biometric authentication available and the device and keyguard secure, so the
        // payment can raise its prompt on the following lines.
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowBiometricManager>(
            app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setIsKeyguardSecure(true)
        pv.findViewById<View>(R.id.promo_action_btn).performClick()
        waitFor("the confirmation") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        val confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Do you want to pay 0.5 Nano as part of this promotion?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); Fixtures.idle()
        waitFor("the prompt") { org.robolectric.shadows.ShadowBiometricPrompt.getCurrentPrompt() != null }
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The buy-in is complete only when the signups document shows boughtIn.
        waitFor("the buy-in") { doc("businessPromo/p1/signups/${me.accountID}")["boughtIn"] == true }
        assertEquals("Display QR!", pv.findViewById<TextView>(R.id.promo_action_btn).text.toString())
        // The promotion's sold count goes from 0 to 1.
        assertEquals(1L, (doc("businessPromo/p1")["sold"] as Number).toLong())

        // The QR shown, the delivery confirmed: the delivered popup draws the QR in the app's green on white.
        pv.findViewById<View>(R.id.promo_action_btn).performClick(); Fixtures.idle()
        // The first click shows the QR; this second click confirms delivery.
        pv.findViewById<View>(R.id.promo_action_btn).performClick()
        waitFor("the delivery") { pv.findViewById<TextView>(R.id.promo_action_btn).text.toString() == "Back To Map" }
        val qr = (pv.findViewById<android.widget.ImageView>(R.id.promoinfo_qrcode).drawable as android.graphics.drawable.BitmapDrawable).bitmap
        // Round-trips the colour through a 1×1 RGB_565 bitmap so the expected value carries the
        // same 5-6-5 rounding as a pixel stored in that format.
        val green = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.RGB_565)
            .apply { eraseColor(androidx.core.content.ContextCompat.getColor(app, R.color.LT_buttonTextOnlyGreen)) }.getPixel(0, 0)
        // Reads the distinct colours across the middle row; the row must hold exactly white and
        // that green, no more and no fewer.
        val row = (0 until qr.width).map { qr.getPixel(it, qr.height / 2) }.toSet()
        assertEquals(setOf(android.graphics.Color.WHITE, green), row)
    }

    @Test
    fun filterMapSpots() {
        putSpot("nano_1near", "Near spot", LatLng(59.9101, 10.7501))   // within its 100 m: payable
        // Within view but with nothing left, so unlike the near spot it cannot pay out.
        putSpot("nano_1empty", "Empty spot", LatLng(59.9120, 10.7520), mapOf("remainingAmount" to 0.0))
        val map = openMap()
        waitFor("both spots") { marker(map, "Near spot") != null && marker(map, "Empty spot") != null }

        click(map, R.id.filter_button)
        val pv = popup().contentView
        // The payable-spots switch is on by default.
        assertTrue(pv.findViewById<android.widget.Switch>(R.id.mapfilter_payablespots_switch).isChecked)
        pv.findViewById<View>(R.id.mapfilter_payablespots_switch).performClick()
        pv.findViewById<View>(R.id.mapfilter_close_btn).performClick()   // closing discards
        // The preference is still true, so a switch toggled and then closed does not save.
        assertTrue(WeNanoApp.sPrefs.getPayableSpots())

        click(map, R.id.filter_button)
        popup().contentView.findViewById<View>(R.id.mapfilter_payablespots_switch).performClick()
        // The same toggle followed by apply does save, which the next asserts confirm.
        popup().contentView.findViewById<View>(R.id.mapfilter_apply).performClick()
        Fixtures.idle()
        assertFalse(WeNanoApp.sPrefs.getPayableSpots())
        // With the switch off, the payable near spot disappears and the empty spot remains.
        waitFor("the payable spot to go") { marker(map, "Near spot") == null }
        assertNotNull(marker(map, "Empty spot"))
    }

    @Test
    fun myPositionMerchantsAndBack() {
        val map = openMap()
        // Moves the camera far from HERE first, so the button has to bring it back.
        map(map).performCameraGesture(LatLng(48.0, 2.0), 10f); Fixtures.idle()
        click(map, R.id.my_location_button)
        // A 1e-6 tolerance allows for floating error in the camera target.
        assertEquals(HERE.latitude, map(map).cameraPosition.target.latitude, 1e-6)
        assertEquals(HERE.longitude, map(map).cameraPosition.target.longitude, 1e-6)
        assertEquals(15f, map(map).cameraPosition.zoom)

        click(map, R.id.find_online_merchants)
        val site = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("https://usenano.org/", site.dataString)

        click(map, R.id.map_back_btn)
        val back = shadowOf(map).nextStartedActivity
        assertEquals(DashboardActivity::class.java.name, back.component?.className)
        assertTrue(back.getBooleanExtra("FromMap", false))
        // The back button starts the dashboard with FromMap but leaves the map running; only the
        // system back press finishes it.
        assertFalse(map.isFinishing)
        map.onBackPressed()
        assertTrue(map.isFinishing)
        assertEquals(DashboardActivity::class.java.name, shadowOf(map).nextStartedActivity.component?.className)
        // Once the map is gone, its location updates stop.
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // Counts the GPS location requests registered while the map is alive.
        val listening = gps.getLocationRequests(LocationManager.GPS_PROVIDER).size
        mapController!!.pause().stop().destroy()
        // Destroying the map drops exactly one GPS request, the one it held.
        assertEquals(listening - 1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun longPressPickThePlace_andSetUpANewSpot() {
        val map = openMap()
        val at = LatLng(59.915, 10.755)
        // At zoom 8 a long press is ignored; at zoom 14 below it shows the setup popup.
        map(map).performCameraGesture(HERE, 8f); Fixtures.idle()
        map(map).performLongClick(at); Fixtures.idle()
        // ?.isShowing != true treats a missing popup the same as a closed one.
        assertTrue(shadowOf(app).latestPopupWindow?.isShowing != true)   // too far out: nothing

        map(map).performCameraGesture(HERE, 14f); Fixtures.idle()
        map(map).performLongClick(at); Fixtures.idle()
        val pv = popup().contentView
        assertEquals("Set Up a WeNano Spot", pv.findViewById<TextView>(R.id.confirmpopup_header).text.toString())
        pv.findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()

        // The pick-location screen opens there; the marker follows the camera, "next" sets the spot up at the new place.
        val pick = open(map, NewSpotActivity::class.java)
        val pickMap = (pick.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).googleMap
        waitFor("the marker") { pickMap.markers.size == 1 }
        // The pick screen opens at the pressed point and keeps the map's zoom of 14.
        assertEquals(at, pickMap.markers[0].position)
        assertEquals(14f, pickMap.cameraPosition.zoom)
        val moved = LatLng(59.917, 10.758)
        pickMap.performCameraGesture(moved, 16f); Fixtures.idle()
        // After the camera gesture, the single marker sits at the new camera target.
        assertEquals(moved, pickMap.markers[0].position)
        pick.findViewById<View>(R.id.next_btn).performClick()
        val setUp = shadowOf(pick).nextStartedActivity
        assertEquals(SetUpSpotActivity::class.java.name, setUp.component?.className)
        assertEquals(moved.latitude, setUp.getDoubleExtra("latitude", 0.0), 1e-9)
        assertEquals(moved.longitude, setUp.getDoubleExtra("longitude", 0.0), 1e-9)
        // The setup screen gets the final position and zoom, not the long-pressed point.
        assertEquals(16f, setUp.getFloatExtra("zoom", 0f))
    }

    @Test
    fun followTheIss() {
        val iss = "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu"
        // distancePayout 2000000 sets this spot's payout distance; its circle appears after the
        // marker tap further on.
        putSpot(iss, "The ISS", LatLng(10.0, 20.0), mapOf("distancePayout" to 2000000L))
        putSpot("nano_1near", "Near spot", LatLng(59.9110, 10.7510))
        val map = openMap()
        // The station is drawn under the marker title "iss", not its spot title.
        waitFor("the ISS") { marker(map, "iss") != null }
        // The ISS is drawn by itself, never among the spots, and does not keep the spots from being drawn.
        waitFor("the spots beside the ISS") { marker(map, "Near spot") != null }
        // The spot title never appears as a marker, so the station is not also drawn as a spot.
        assertEquals(null, marker(map, "The ISS"))
        assertEquals(10.0, marker(map, "iss")!!.position.latitude, 1e-9)

        // The station moves: the marker follows the document.
        db.collection("spots").document(iss).update(mapOf("locationLatitude" to 11.0, "locationLongitude" to 21.0)); Fixtures.idle()
        // The !! throws if the marker disappears while the test waits for its new position.
        waitFor("the ISS to move") { marker(map, "iss")!!.position.latitude == 11.0 }

        map(map).performMarkerClick(marker(map, "iss")!!); Fixtures.idle()
        waitFor("the ISS banner") { text(map, R.id.spot_name_text_view) == "The ISS" }
        assertEquals(1, map(map).circles.size)
        // The payout circle is centred on the updated latitude 11.0, not the original 10.0.
        assertEquals(11.0, map(map).circles[0].center.latitude, 1e-9)
    }

    @Test
    fun setMoveAndRemoveMyHeatZone() {
        val map = openMap()
        // A long press on the filter button switches heatmap mode on; the same press at the end
        // switches it off.
        map.findViewById<View>(R.id.filter_button).performLongClick(); Fixtures.idle()
        assertEquals("You are now in heatmap mode", text(map, R.id.spot_name_text_view))

        map(map).performLongClick(LatLng(59.92, 10.76)); Fixtures.idle()
        assertEquals("Set Zone or Set Up New Spot?", popup().contentView.findViewById<TextView>(R.id.standardpopup_header).text.toString())
        // The action button sets the zone, writing heatMap/<accountID> with the pressed position
        // and drawing one circle.
        popup().contentView.findViewById<View>(R.id.standardpopup_action_btn).performClick(); Fixtures.idle()
        val heat = doc("heatMap/${me.accountID}")
        assertEquals(true, heat["active"]); assertEquals(59.92, heat["latitude"] as Double, 1e-9)
        assertEquals(1, map(map).circles.size)

        // Move it
        map(map).performLongClick(LatLng(59.93, 10.77)); Fixtures.idle()
        popup().contentView.findViewById<View>(R.id.standardpopup_action_btn).performClick(); Fixtures.idle()
        assertEquals(59.93, doc("heatMap/${me.accountID}")["latitude"] as Double, 1e-9)
        // Moving the zone rewrites the same document and still leaves one circle, so no second
        // circle is added.
        assertEquals(1, map(map).circles.size)

        // Remove it: tap my zone
        map(map).performCircleClick(map(map).circles[0]); Fixtures.idle()
        assertEquals(false, doc("heatMap/${me.accountID}")["active"])
        assertEquals(0, map(map).circles.size)

        // Back out of heat mode: the default banner text returns
        map.findViewById<View>(R.id.filter_button).performLongClick(); Fixtures.idle()
        assertEquals(map.getString(R.string.click_any_map_icon_for_more_info), text(map, R.id.spot_name_text_view))
    }

    @Test
    fun reactivateMyPausedSpots() {
        // A spot made through the app's SpotCreator (the backend's spots/create), then paid into from outside the app.
        com.obneren.WeNanoLight.Models.UserManager.user = me
        var address: String? = null
        // The success callback records the new spot address; the failure callback fails the test
        // with the error text.
        com.obneren.WeNanoLight.Spot.SpotCreator(com.obneren.WeNanoLight.API.API(app)).create("My paused", 1.0, 0.1, 1, 59.911, 10.751, 100, 1, true, "Teleport",
            false, false, "", "", false, false, false, false, false, { address = it }, { fail(it.toString()) })
        waitFor("the spot") { address != null }
        UserManager.user = null
        // A newly created spot starts with nothing remaining, compared exactly with a delta of 0.
        assertEquals(0.0, doc("spots/$address")["remainingAmount"] as Double, 0.0)
        // Funding the new address from outside the app returns a hash, which must not be null.
        val hash = fund(address!!, "1")
        assertNotNull(hash)

        val map = openMap()
        // The test waits until the spot document shows remainingAmount 1.0, the amount just sent.
        waitFor("the pending funds to be received") { (doc("spots/$address")["remainingAmount"] as Number).toDouble() == 1.0 }
        // Ten payouts' worth again: the spot is active, and it shows when the spots load as the camera stops.
        assertEquals(true, doc("spots/$address")["active"])
        // The spot shows only after a camera gesture stops, which triggers a fresh spot load.
        map(map).performCameraGesture(HERE, 15f)
        waitFor("the spot on the map") { marker(map, "My paused") != null }
    }

}
