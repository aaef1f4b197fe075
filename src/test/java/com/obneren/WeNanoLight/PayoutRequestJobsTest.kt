package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.safetynet.SafetyNet as Device
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.launch
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.signIn
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Models.VerificationRequest
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A payout request with a picture or video from the spot hub (SendPayoutRequestActivity), and the fallback location proof (VerifyLocationFallbackActivity). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PayoutRequestJobsTest {
    /**
     * A getter, so each use fetches the application again instead of holding a reference across
     * tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var me: User
    private lateinit var bob: User
    /**
     * The spot is placed at these coordinates and hub() simulates the same fix, so alice stands
     * exactly at the spot. The gallery and request documents are expected to carry these values.
     */
    private val lat = 59.91
    private val lng = 10.75

    @Before
    fun setUp() {
        StandIns.start()
        // Clears any user left from a previous test before the two registrations below.
        UserManager.user = null
        // Integrity passes by default. Only tapPayout turns it off, and tearDown turns it back on.
        Device.basicIntegrity = true
        // Granting these permissions up front lets the location and camera screens proceed without
        // a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        // bob owns the spot and is registered without signing in. alice is registered last, and
        // the tests act as her.
        bob = Fixtures.registerUser("B2".repeat(32), "bob", signIn = false)
        me = Fixtures.registerUser("A1".repeat(32), "alice")
        // Recorded after registration, so tearDown can restore the device ID that the last test in
        // this file overwrites.
        device = WeNanoApp.sPrefs.deviceID
    }
    private var device = ""

    @After
    fun tearDown() { StandIns.stop(); Device.basicIntegrity = true; WeNanoApp.sPrefs.deviceID = device; servers.Phone.shouldVerify = policy }
    /**
     * Read when the test instance is built, which happens before setUp runs. This holds the policy
     * from before any test changes it.
     */
    private val policy = servers.Phone.shouldVerify

    // ---- input: bob's spot, made by the backend's spots/create, paid 1 Nano by genesis and activated ----

    private fun spot(restricted: Boolean, contentType: String = "", instructions: String = "") =
        Fixtures.spot(bob, "B2".repeat(32), "A1".repeat(32), lat, lng, restricted = restricted, contentType = contentType, instructions = instructions)

    /**
     * Reads the task's result directly, so the query is expected to have completed already.
     */
    private fun docs(path: String) = db.collection(path).get().result.documents

    /**
     * A 40 by 30 bitmap filled with blue, compressed as JPEG at quality 90, serves as the captured
     * picture.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Fixed bytes that the fake camera writes as the video. The tests compare the stored file with
     * them byte for byte.
     */
    private val movie = "\u0000\u0000\u0000\u0018ftypmp42 the fountain at noon".toByteArray()

    // ---- the device ----

    /** The screen of class [type] that [from] starts next (other starts passed over). */
    private fun started(from: Activity, type: Class<*>): Activity {
        // Stays null until a matching start is found, which makes waitFor keep polling.
        var intent: Intent? = null
        waitFor("${type.simpleName} started from ${from.javaClass.simpleName}") {
            // Drains the started intents in order until one targets type. Non-matching intents are
            // consumed and dropped, and the sequence ends when the shadow returns null.
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
            intent != null
        }
        return launch(intent!!)
    }

    /** The app's start as alice, standing at the spot; then the hub opened with the extras the chat list puts. */
    private fun hub(spot: Spot): SpothubActivity {
        // Starts the app the way the launcher would, by its main intent aimed at the splash screen
        // class.
        var screen = launch(Intent(Intent.ACTION_MAIN).setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".SplashscreenActivity"))
        // Follows each next started activity until the dashboard appears. first() throws if a
        // screen starts nothing.
        while (screen !is DashboardActivity) screen = launch(generateSequence { shadowOf(screen).nextStartedActivity }.first())
        Fixtures.simulateLocation(lat, lng)
        // The hub needs a location fix, so the simulated one must arrive first.
        waitFor("a location fix") { WeNanoApp.currentLocationObject != null }
        return launch(Fixtures.hubIntent(screen, spot)) as SpothubActivity
    }

    /**
     * Taps [button] on [screen]; its camera screen asks the device's camera app for a capture into a file,
     * the camera app writes [bytes] there (none: the user backs out), and the camera screen's result goes back.
     */
    private fun capture(screen: Activity, button: Int, bytes: ByteArray?): Uri? {
        // The click makes the screen start its own camera screen for a result.
        screen.findViewById<View>(button).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult
        val camera = launch(request.intent)
        // The camera screen in turn asks the device's camera app for a capture, passing the target
        // Uri as EXTRA_OUTPUT.
        val shot = shadowOf(camera).nextStartedActivityForResult
        val out = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // With null nothing is written, which acts as the user backing out.
        bytes?.let { b -> camera.contentResolver.openOutputStream(out)!!.use { it.write(b) } }
        // RESULT_OK is sent when bytes were written and RESULT_CANCELED otherwise. The camera
        // screen is expected to finish on receiving it.
        shadowOf(camera).receiveResult(shot.intent, if (bytes != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        assertTrue(camera.isFinishing)
        // The camera screen's own result code and data are passed back to the screen that started
        // it.
        shadowOf(screen).receiveResult(request.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        Fixtures.idle()
        // Returns the file Uri only for a real capture, so callers can compare it with the shared
        // stream.
        return out.takeIf { bytes != null }
    }

    /** In the hub: the verification button, the content notice, Continue (the backend's pre-check). */
    private fun askToVerify(hub: SpothubActivity) {
        // The button shows only after the hub is ready, so this waits for it to become visible.
        waitFor("the verification button") { hub.findViewById<View>(R.id.spothub_bottom_verification_btn).visibility == View.VISIBLE }
        hub.findViewById<View>(R.id.spothub_bottom_verification_btn).performClick()
        // The notice's main button is Continue. The backend pre-check runs after it, and then the
        // request screen starts or the hub shows an error.
        popup(R.id.popupalert_header, "Additional Verification").findViewById<Button>(R.id.popupalert_mainbtn).performClick()
    }

    /**
     * Maps a stored url to its local file. For example, "/spot/x/request/id.png" becomes
     * folder()/spot/x/request/id.png, with the leading slash removed so the path resolves under
     * the folder.
     */
    private fun stored(url: String) = File(FirebaseStorage.folder(), url.removePrefix("/"))

    @Test
    fun sendAPayoutRequestWithAPicture_andShareIt_theHostGetsTheRequest() {
        // A restricted spot with instructions. The instructions appear in the description checked
        // below.
        val spot = spot(restricted = true, instructions = "Hold up a newspaper")
        val hub = hub(spot)
        askToVerify(hub)
        val screen = started(hub, SendPayoutRequestActivity::class.java)
        assertEquals("The spot owner has some custom verification settings. Make sure you follow these to be able to get payouts: Hold up a newspaper",
            text(screen, R.id.uploadcontent_description))
        val confirm = screen.findViewById<Button>(R.id.uploadcontent_confirm_btn)
        // Confirm stays off until a capture succeeds.
        assertFalse(confirm.isEnabled)

        val picture = capture(screen, R.id.uploadcontent_picture_btn, jpeg())
        assertTrue(confirm.isEnabled)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.uploadcontent_picture).visibility)
        // Marking the request public makes Confirm offer sharing instead of the plain "Request
        // Sent" notice.
        screen.findViewById<Switch>(R.id.uploadcontent_ispublic_switch).isChecked = true
        confirm.performClick()
        val share = popup(R.id.confirmpopup_header, "Share?")
        assertEquals("Do you want to share the picture on your social platform of choice?", text(share, R.id.confirmpopup_description))
        share.findViewById<Button>(R.id.confirmpopup_confirm_btn).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        // The short code is built from the spot account without "nano_": its first four and last
        // four characters. For example, "nano_abcd…wxyz" gives "abcdwxyz".
        val code = spot.spotAccount.removePrefix("nano_").let { it.take(4) + it.takeLast(4) }
        assertEquals("I just visited the Fountain WeNano Spot! https://s.wena.no/s/$code", send.getStringExtra(Intent.EXTRA_TEXT))
        // The shared stream is the same file Uri that capture() wrote.
        assertEquals(picture, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("Return To Spot", confirm.text.toString())

        // What the host finds: the picture in storage, the gallery entry, the request, and a mod-chat message that opens it.
        val media = docs("spots/${spot.spotAccount}/gallery").single()
        // The gallery entry's document id also names the stored file.
        assertEquals("/spot/${spot.spotAccount}/request/${media.id}.png", media.getString("url"))
        assertEquals(listOf("image", me.accountID, true, false, lat), listOf(media["mediaType"], media["ownerAccount"], media["pending"], media["approved"], media["latitude"]))
        // The stored file starts with the JPEG start-of-image marker, the first two bytes that
        // jpeg() produced.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), stored(media.getString("url")!!).readBytes().copyOf(2))
        val request = doc("spots/${spot.spotAccount}/verificationRequest/${me.accountID}")
        assertEquals(listOf(true, media.id, false, lat, lng), listOf(request["includesContent"], request["contentID"], request["isFallback"], request["latitude"], request["longitude"]))
        val note = docs("spots/${spot.spotAccount}/modchatMessages").single()
        assertEquals(listOf("Requests to be verified for payouts", true, true, media.id, "image", me.accountID),
            listOf(note["message"], note["isPayoutRequest"], note["isMedia"], note["mediaID"], note["mediaType"], note["sender"]))
        // The mod-chat message also exists at the top level under the same id.
        assertTrue(doc("modchatMessages/${note.id}").exists())
        assertEquals("Requested a payout!", docs("spots/${spot.spotAccount}/messages").single { it["isPayoutRequest"] == true }["message"])
        // The lookups the mod room makes when the host taps that message (ModchatMessagesHandler).
        var found: Pair<SpotMedia, VerificationRequest?>? = null
        val fb = FirebaseHelper()
        // This mirrors the mod room's two lookups: the media by its id, then the request of that
        // media's owner. found is set only in the inner callback.
        fb.getSpotMedia(spot, note.getString("mediaID")!!) { m -> fb.getPayoutVerificationRequest(m!!.owner, spot) { found = m to it } }
        waitFor("the request, as the mod room reads it") { found != null }
        assertEquals(me.accountID, found!!.first.owner.account)
        assertEquals(media.id, found!!.second!!.contentID)
    }

    @Test
    fun payoutRequestChecks_videoOnlySpot_cancelledCapture_privateRequest_andOnePendingAtATime() {
        // A video-only spot with no instructions, which takes the screen's other branches.
        val spot = spot(restricted = true, contentType = "Video")
        val hub = hub(spot)
        askToVerify(hub)
        val screen = started(hub, SendPayoutRequestActivity::class.java)
        // A video-only spot hides the picture button; no custom instructions, no custom text.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.uploadcontent_picture_btn).visibility)
        assertFalse(text(screen, R.id.uploadcontent_description).startsWith("The spot owner has some custom"))
        // Backing out of the camera sends nothing and leaves Confirm off.
        val confirm = screen.findViewById<Button>(R.id.uploadcontent_confirm_btn)
        // A cancelled capture must leave Confirm disabled.
        capture(screen, R.id.uploadcontent_video_btn, null)
        assertFalse(confirm.isEnabled)
        // A video, not public: "Request Sent", and Close returns to the spot.
        capture(screen, R.id.uploadcontent_video_btn, movie)
        assertTrue(confirm.isEnabled)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.uploadcontent_video).visibility)
        confirm.performClick()
        val sent = popup(R.id.popupalert_header, "Request Sent")
        assertEquals("Your request has been sent and are now awaiting approval", text(sent, R.id.popupalert_description))
        val media = docs("spots/${spot.spotAccount}/gallery").single()
        assertEquals("video", media["mediaType"])
        assertArrayEquals(movie, stored(media.getString("url")!!).readBytes())
        // The mod-chat note records the type as "movie", while the gallery entry above records
        // "video".
        assertEquals("movie", docs("spots/${spot.spotAccount}/modchatMessages").single()["mediaType"])
        // A request that is not public leaves no payout message in the spot's public chat.
        assertTrue(docs("spots/${spot.spotAccount}/messages").none { it["isPayoutRequest"] == true })
        sent.findViewById<Button>(R.id.popupalert_mainbtn).performClick()
        assertTrue(screen.isFinishing)

        // Asking again while that request is pending: the backend refuses, and the hub says why.
        askToVerify(hub)
        waitFor("the refusal") { text(hub, R.id.spothub_infolabel).startsWith("You are not able") }
        assertEquals("You are not able to send a request with the following error: You already have a payout request pending", text(hub, R.id.spothub_infolabel))
        // Drains the hub's started intents. None may be the request screen, since the refusal
        // stops it.
        assertEquals(null, generateSequence { shadowOf(hub).nextStartedActivity }.firstOrNull { it.component?.className == SendPayoutRequestActivity::class.java.name })
    }

    /** The phone service asks for one verification, which [user] passed earlier. */
    private fun phoneVerifiedOnce(user: User) {
        // The phone service asks for one verification, and alice is added to its verified set.
        servers.Phone.shouldVerify = Consts.ONCE
        // Adds to the set under the lock of the servers.Phone object.
        synchronized(servers.Phone) { servers.Phone.verified.add(user.accountID) }
    }


    /** Taps payout on a device that fails SafetyNet's integrity check, with the clock running (the hub samples the location ten times), until [header] shows. */
    private fun tapPayout(hub: SpothubActivity, header: String): View {
        // A failing integrity check sends the payout tap down the fallback path.
        Device.basicIntegrity = false
        hub.findViewById<View>(R.id.spothub_bottom_payout_btn).performClick()
        // A deadline of sixty seconds of real time. Each loop advances the main looper's clock by
        // 250 ms and sleeps briefly so background work can progress.
        val end = System.currentTimeMillis() + 60000
        // Any missing link yields null, which never equals header, so the loop keeps going until
        // the latest popup is showing with that header.
        while (shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView?.findViewById<TextView>(R.id.popupalert_header)?.text?.toString() != header) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $header")
            Thread.sleep(20)
        }
        return popup(R.id.popupalert_header, header)
    }

    private fun fallbackScreen(spot: Spot): Pair<SpothubActivity, VerifyLocationFallbackActivity> {
        // The phone verification and Play services setup happen before the app starts.
        phoneVerifiedOnce(me)
        Fixtures.playServices()
        val hub = hub(spot)
        // With integrity failing, payout offers the fallback. Its main button opens the fallback
        // screen.
        tapPayout(hub, "Fallback verification").findViewById<Button>(R.id.popupalert_mainbtn).performClick()
        return hub to started(hub, VerifyLocationFallbackActivity::class.java) as VerifyLocationFallbackActivity
    }

    @Test
    fun verifyMyLocationWithAVideoInstead_theRequestAwaitsTheModerators() {
        val spot = spot(restricted = false)
        val (_, screen) = fallbackScreen(spot)
        val confirm = screen.findViewById<TextView>(R.id.verify_fallback_confirm_btn)
        assertFalse(confirm.isEnabled)
        capture(screen, R.id.verify_fallback_video_btn, movie)
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        val sent = popup(R.id.popupalert_header, "Request Sent")
        assertEquals("Your request has been sent and are now awaiting approval", text(sent, R.id.popupalert_description))

        val media = docs("spots/${spot.spotAccount}/gallery").single()
        assertEquals("/spot/${spot.spotAccount}/request/${media.id}.mp4", media.getString("url"))
        assertEquals(listOf("video", me.accountID, true), listOf(media["mediaType"], media["ownerAccount"], media["pending"]))
        assertArrayEquals(movie, stored(media.getString("url")!!).readBytes())
        val request = doc("spots/${spot.spotAccount}/verificationRequest/${me.accountID}")
        // Unlike the hub's request, this one is marked as a fallback.
        assertEquals(listOf(true, media.id, true, lat), listOf(request["includesContent"], request["contentID"], request["isFallback"], request["latitude"]))
        val note = docs("spots/${spot.spotAccount}/modchatMessages").single()
        assertEquals(listOf("Requesting payout and verification as fallback for not being able to verify device or location", true, media.id, "movie"),
            listOf(note["message"], note["isPayoutRequest"], note["mediaID"], note["mediaType"]))
        // Nothing is paid while the request awaits the moderators.
        assertTrue(docs("spotPayOuts").isEmpty())
        sent.findViewById<Button>(R.id.popupalert_mainbtn).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun fallbackChecks_cancelledCaptureSendsNothing_backCloses_andAPendingRequestIsNotOfferedAgain() {
        val spot = spot(restricted = false)
        val (_, screen) = fallbackScreen(spot)
        val confirm = screen.findViewById<TextView>(R.id.verify_fallback_confirm_btn)
        capture(screen, R.id.verify_fallback_picture_btn, null)
        assertFalse(confirm.isEnabled)
        // Back closes the screen without uploading, as the empty gallery below shows.
        screen.findViewById<View>(R.id.verify_fallback_back_btn).performClick()
        assertTrue(screen.isFinishing)
        assertTrue(docs("spots/${spot.spotAccount}/gallery").isEmpty())

        // A request from this device already waits: the fallback is not offered again.
        WeNanoApp.sPrefs.deviceID = UserManager.user!!.deviceID   // as RegisterActivity stores it, the user's device
        var done = false
        // Sends an earlier fallback request for this device directly through the helper. The
        // callback reports whether it went through.
        FirebaseHelper().requestPayoutVerification(spot, LatLng(lat, lng), true, "earlier", true) { done = it }
        waitFor("the earlier request") { done }
        // A fresh hub sees the earlier request and shows "Request Pending" instead of offering the
        // fallback.
        val pending = tapPayout(hub(spot), "Request Pending")
        assertTrue(text(pending, R.id.popupalert_description).startsWith("We are not able to verify your device or location, but you already have"))
        assertTrue(docs("spotPayOuts").isEmpty())
    }
}
