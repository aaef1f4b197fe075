/*
 * Drives the spot hub's gallery under Robolectric: bob or alice shares pictures and videos into a
 * spot, and tests then pinch into the gallery, browse, tip, report or remove content, or share new
 * content through the camera and the DisplayContentActivity preview. setUp also resets
 * FirebaseStorage and grants the camera permission. shared writes a stored object plus a gallery
 * document, and optionally a chat message. pinchOut, openCamera and capture simulate the touch,
 * popup and activity result flow the hub expects. openCamera has to come after pinchOut, and
 * capture needs the IntentForResult that openCamera returned.
 */
package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.VideoView
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.launch
import com.obneren.WeNanoLight.Fixtures.next
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.raw
import com.obneren.WeNanoLight.Fixtures.rows
import com.obneren.WeNanoLight.Fixtures.signIn
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import java.io.File
import java.util.concurrent.TimeUnit
import nano.node.NanoNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystem

/** The spot hub's gallery: browse, view, tip, share (camera and DisplayContentActivity's preview) and report/remove spot media. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // pictures are decoded and encoded as on a device
class SpothubMediaJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var me: User
    private lateinit var bob: User
    private val lat = 59.91
    private val lng = 10.75

    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        StandIns.start()
        // Empties the stored objects so no file from another test shows up in the gallery.
        FirebaseStorage.reset()
        UserManager.user = null
        // Grants the camera as well as location, so the share flow goes straight to the camera.
        Fixtures.secureDevice(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        bob = Fixtures.registerUser("B2".repeat(32), "bob", signIn = false)
        me = Fixtures.registerUser("A1".repeat(32), "alice")
    }

    // ---- input: a spot made by spots/create, funded and activated; gallery content as the app stores it ----

    private fun spot(allowContent: Boolean = true, moderate: Boolean = false, host: User = bob, atLat: Double = lat) =
        Fixtures.spot(host, if (host == bob) "B2".repeat(32) else "A1".repeat(32), "A1".repeat(32), atLat, lng,
            allowContent = allowContent, moderate = moderate)

    /**
     * A 16 by 16 PNG filled with one color, which the tests check by sampling pixels.
     */
    private fun png(color: Int) = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** [from] has shared [type] content in the spot's gallery (stored object, approved gallery doc), and with [message] a "Tap to view" chat message. */
    private fun shared(from: User, spot: Spot, id: String, type: String, message: Boolean = false): SpotMedia {
        // Pictures are stored with a .png name and videos with .mp4.
        val ref = FirebaseStorage.getInstance().reference.child("spot/${spot.spotAccount}/$id" + if (type == "image") ".png" else ".mp4")
        // Videos are plain text bytes, which later checks read back as text.
        ref.putBytes(if (type == "image") png(Color.RED) else "video-bytes".toByteArray())
        val now = ShadowSystem.currentTimeMillis() / 1000.0
        // Shared an hour before the app's clock, at the device's position.
        val media = SpotMedia(id, ref.path, type, spot, from.person, "device-of-${from.nickName}", now - 3600, LatLng(lat, lng), 0, 0.0, 0, false, true, false)
        val fb = FirebaseHelper()
        fb.setMedia(media)
        // The chat message reuses the media id, so tapping it finds this gallery entry.
        if (message) fb.addSpotMessage(SpotMessage(id, spot.spotAccount, from.accountID, false, false, true, "Tap to view", false, true, type, id,
            false, "", false, false, from.accountID, from.nickName, 0.0, "", "", "", now, false, false, false, "", "", "", ""))
        Fixtures.idle()
        return media
    }

    private fun docs(path: String) = db.collection(path).get().result.documents

    // ---- the device ----

    private var dashboard: Activity? = null

    /** The app's start as the signed-in user, standing at (lat, lng); then the hub opened with the extras the chat list puts. */
    private fun hub(spot: Spot): SpothubActivity {
        val screen = dashboard ?: Fixtures.startApp()
        dashboard = screen
        Fixtures.simulateLocation(lat, lng)
        waitFor("a location fix") { WeNanoApp.currentLocationObject != null }
        return launch(Fixtures.hubIntent(screen, spot)) as SpothubActivity
    }

    /** Two fingers spread apart on the hub's overlay until it fades out (the hub's pinch into the gallery). */
    private fun pinchOut(hub: Activity) {
        // The overlay takes the pinch; the hub's gallery is entered when it fades.
        val overlay = hub.findViewById<View>(R.id.spothub_alpha_layer_view)
        val down = SystemClock.uptimeMillis()
        // Builds a two-finger event: both fingers on y 900, centred on x 540 and span apart.
        fun touch(action: Int, span: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2,
            Array(2) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(2) { i -> MotionEvent.PointerCoords().apply { x = 540f + (i * 2 - 1) * span / 2; y = 900f; pressure = 1f; size = 1f } },
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        var span = 300f
        // The second finger goes down at a 300 px span.
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), span))
        // Seventy moves, each widening the span by a factor that grows from 1.01 to 1.0445, so the
        // span ends about 6.5 times wider, near 1960 px.
        for (k in 0 until 70) { span *= 1.01f + k * 0.0005f; overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, span)) }
        // Lifting the second finger ends the pinch.
        overlay.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), span))
        Fixtures.idle()
    }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /** Share button → intro → rules → picture/video choice; returns the camera screen the hub started for a result. */
    private fun openCamera(hub: SpothubActivity, video: Boolean): org.robolectric.shadows.ShadowActivity.IntentForResult {
        hub.findViewById<View>(R.id.spothub_bottom_uploadcontent_btn).performClick()
        // The intro and rules popups have to be accepted in this order before the picture or video
        // choice.
        popup(R.id.popupalert_header, "Share Something?").findViewById<Button>(R.id.popupalert_mainbtn).performClick()
        popup(R.id.popupalert_header, "Rules").findViewById<Button>(R.id.popupalert_mainbtn).performClick()
        popup(R.id.confirmpopup_header, "Picture Or Video")
            .findViewById<Button>(if (video) R.id.confirmpopup_cancel_btn else R.id.confirmpopup_confirm_btn).performClick()
        // The hub starts the camera screen for a result rather than as a plain start.
        return shadowOf(hub).nextStartedActivityForResult
    }

    /** The camera screen runs; the device's camera app writes [bytes] to the file it was given (or is cancelled); its result goes back to the hub. */
    private fun capture(hub: SpothubActivity, started: org.robolectric.shadows.ShadowActivity.IntentForResult, bytes: ByteArray?) {
        // Builds the camera activity from the intent the hub started.
        val camera = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent).setup().get()
        // The camera screen in turn asks the device's camera app for a result, whose intent
        // carries the output Uri.
        val device = shadowOf(camera).nextStartedActivityForResult
        val out = device.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", out.scheme)   // a file Uri can't leave the app on Android 7 and later
        // With null bytes nothing is written, standing for a shot that was cancelled.
        bytes?.let { b -> app.contentResolver.openOutputStream(out)!!.use { it.write(b) } }
        shadowOf(camera).receiveResult(device.intent, if (bytes != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        assertTrue(camera.isFinishing)
        // The camera screen's result is handed to the hub as its activity result.
        shadowOf(hub).receiveResult(started.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        Fixtures.idle()
    }

    // ---- jobs ----

    @Test
    fun pinchIntoTheGallery_randomContent_andBackToTheChat() {
        val spot = spot()
        shared(bob, spot, "pic1", "image")
        shared(bob, spot, "vid1", "video")
        val hub = hub(spot)
        pinchOut(hub)
        assertEquals("Fountain Gallery", text(hub, R.id.spothub_header))
        // With content shared, the random content button is shown in the gallery.
        assertTrue(shown(hub, R.id.spothub_randomcontent_btn))
        waitFor("share enabled") { text(hub, R.id.spothub_bottom_uploadcontent_btn) == "Share" }
        val seen = HashSet<String>()
        // Two presses over one picture and one video; the test expects each to come up once.
        repeat(2) {
            hub.findViewById<View>(R.id.spothub_randomcontent_btn).performClick()
            Fixtures.idle()
            // The video view is shown for a video; otherwise the picture view is expected.
            if (shown(hub, R.id.spothub_background_video)) {
                seen += "video"
                assertTrue(text(hub, R.id.spothub_infolabel).startsWith("This video was shared by bob "))
                val path = shadowOf(hub.findViewById<VideoView>(R.id.spothub_background_video)).videoPath
                // The video plays from a local file holding the stored bytes.
                assertEquals("video-bytes", File(Uri.parse(path).path!!).readText())
            } else {
                seen += "image"
                assertTrue(shown(hub, R.id.spothub_background_image))
                assertTrue(text(hub, R.id.spothub_infolabel).startsWith("This picture was shared by bob "))
            }
        }
        assertEquals(setOf("image", "video"), seen)
        hub.findViewById<View>(R.id.spothub_close_btn).performClick()
        Fixtures.idle()
        assertEquals("Fountain", text(hub, R.id.spothub_header))
        assertTrue(shown(hub, R.id.spothub_messagelist))
    }

    @Test
    fun tapAPictureSharedInTheChat() {
        // Content sharing is off for this spot, yet a picture in the chat can still be viewed.
        val spot = spot(allowContent = false)
        shared(bob, spot, "pic1", "image", message = true)
        val hub = hub(spot)
        val row = rows(hub.findViewById(R.id.spothub_messagelist), 1)[0]
        row.performClick()
        val image = hub.findViewById<ImageView>(R.id.spothub_background_image)
        // Picasso's dispatcher batches its results for 200 ms of the device's clock.
        waitFor("the picture in the background") { ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS); image.drawable is android.graphics.drawable.BitmapDrawable }
        // The sampled pixel must be mostly red, as written by png(Color.RED).
        assertTrue(Color.red((image.drawable as android.graphics.drawable.BitmapDrawable).bitmap.getPixel(5, 5)) > 200)
        assertTrue(shown(hub, R.id.spothub_background_image))
        assertEquals(View.GONE, hub.findViewById<View>(R.id.spothub_background_video).visibility)
    }

    @Test
    fun tipTheOwnerOfAGalleryPicture() {
        val spot = spot()
        shared(bob, spot, "pic1", "image")
        fund(me.accountID, "3", "A1".repeat(32))
        val hub = hub(spot)
        pinchOut(hub)
        hub.findViewById<View>(R.id.spothub_tipcontent_btn).performClick()
        // The popup header names the owner and the media type.
        val pop = popup(R.id.popup_sendmoney_header, "Tip bobs image")
        pop.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setText("0.5")
        pop.findViewById<EditText>(R.id.popup_sendmoney_message_et).setText("Lovely fountain")
        pop.findViewById<Button>(R.id.popup_sendmoney_send).performClick()
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the tip in the chat") { docs("spots/${spot.spotAccount}/messages").any { it.getString("message") == "Lovely fountain" } }
        // The tip's message is the only message in the chat.
        val msg = docs("spots/${spot.spotAccount}/messages").single()
        // The message carries the payment and points at the media and its owner.
        assertEquals(listOf(true, true, "pic1", bob.accountID), listOf(msg.getBoolean("includesTransaction"), msg.getBoolean("isMedia"), msg.getString("mediaID"), msg.getString("receiverAccount")))
        val pending = NanoNode.handle(JSONObject().put("action", "pending").put("account", bob.accountID).put("threshold", "1")).getJSONObject("blocks")
        assertTrue(pending.toString(), pending.keys().asSequence().any { pending.getString(it) == raw("0.5").toString() })
        // The tip is also kept among the transactions, in the spot category.
        assertEquals("spot", docs("transactions").single { it.getString("note") == "Tipped to bob Media" }.getString("category"))
    }

    @Test
    fun shareAPictureFromTheCamera() {
        val spot = spot()
        val hub = hub(spot)
        pinchOut(hub)
        // An empty gallery invites the first share.
        assertEquals("This is the Gallery. Be the first one to share something now!", text(hub, R.id.spothub_infolabel))
        waitFor("share enabled") { text(hub, R.id.spothub_bottom_uploadcontent_btn) == "Share" }
        val started = openCamera(hub, video = false)
        // A picture choice starts the photo camera screen.
        assertEquals(CameraXActivity::class.java.name, started.intent.component!!.className)
        capture(hub, started, java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
        popup(R.id.popupalert_header, "Picture Shared")
        val media = docs("spots/${spot.spotAccount}/gallery").single()
        // Without moderation the picture is approved at once and not pending.
        assertEquals(listOf("image", me.accountID, true, false), listOf(media.getString("mediaType"), media.getString("ownerAccount"), media.getBoolean("approved"), media.getBoolean("pending")))
        // The gallery's url is a storage path, resolved against the folder FirebaseStorage writes
        // to.
        val stored = File(FirebaseStorage.folder(), media.getString("url")!!.trimStart('/'))
        // The stored file decodes to the blue picture the camera wrote.
        assertTrue(Color.blue(android.graphics.BitmapFactory.decodeFile(stored.path).getPixel(16, 16)) > 200)
        val msg = docs("spots/${spot.spotAccount}/messages").single()
        assertEquals(listOf("Tap to view", true, media.id), listOf(msg.getString("message"), msg.getBoolean("isMedia"), msg.getString("mediaID")))
        // back in the gallery: one upload a day
        waitFor("one a day") { text(hub, R.id.spothub_bottom_uploadcontent_text) == "One day between uploads" }
    }

    @Test
    fun recordAVideo_previewIt_andUploadIt() {
        val spot = spot()
        val hub = hub(spot)
        pinchOut(hub)
        waitFor("share enabled") { text(hub, R.id.spothub_bottom_uploadcontent_btn) == "Share" }
        val started = openCamera(hub, video = true)
        // A video choice starts the video camera screen.
        assertEquals(CameraXVideoActivity::class.java.name, started.intent.component!!.className)
        capture(hub, started, "a short clip".toByteArray())
        // After a video capture the hub opens the preview instead of uploading right away.
        val preview = next(hub)
        assertEquals(DisplayContentActivity::class.java, preview.javaClass)
        assertTrue(shown(preview, R.id.displaycontent_video))
        val path = shadowOf(preview.findViewById<VideoView>(R.id.displaycontent_video)).videoPath
        // The preview plays the captured clip from a local file.
        assertEquals("a short clip", File(Uri.parse(path).path!!).readText())
        preview.findViewById<View>(R.id.displaycontent_confirm_btn).performClick()
        Fixtures.idle()
        val media = docs("spots/${spot.spotAccount}/gallery").single()
        assertEquals(listOf("video", true), listOf(media.getString("mediaType"), media.getBoolean("approved")))
        assertEquals("a short clip", File(FirebaseStorage.folder(), media.getString("url")!!.trimStart('/')).readText())
        val msg = docs("spots/${spot.spotAccount}/messages").single()
        // The chat message marks the video with the type movie.
        assertEquals(listOf("Tap to view", "movie", media.id), listOf(msg.getString("message"), msg.getString("mediaType"), msg.getString("mediaID")))
        assertEquals("Your picture is now live and ready to be seen by users of this Spot", text(preview, R.id.spothub_infolabel))
        // Confirming uploads and closes the preview.
        assertTrue(preview.isFinishing)
    }

    @Test
    fun reportGalleryContent_andTheHostRemovesIt() {
        val spot = spot()
        shared(bob, spot, "pic1", "image")
        val hub = hub(spot)
        pinchOut(hub)
        hub.findViewById<View>(R.id.spothub_reportcontent_btn).performClick()
        val pop = popup(R.id.reportbusiness_header, "Report Content")
        // An empty report is refused on its length.
        pop.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick()
        assertEquals("Minimum 5 characters", text(pop, R.id.reportbusiness_status))
        pop.findViewById<EditText>(R.id.reportbusiness_et).setText("Not at this spot")
        pop.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick()
        Fixtures.idle()
        // A report lands in the spot's mod chat, not in a reports collection.
        val report = docs("spots/${spot.spotAccount}/modchatMessages").single()
        assertEquals("alice reported content with the following reason: Not at this spot", report.getString("message"))
        assertEquals("pic1", report.getString("mediaID"))

        // in my own spot I remove bob's picture instead
        val mine = spot(host = me)
        shared(bob, mine, "pic2", "image")
        // Gives bob's picture likes and tips, which the removal must keep.
        db.collection("spots").document(mine.spotAccount).collection("gallery").document("pic2").update(mapOf("likes" to 3L, "amountTipped" to 0.5)); Fixtures.idle()
        val myHub = hub(mine)
        pinchOut(myHub)
        myHub.findViewById<View>(R.id.spothub_reportcontent_btn).performClick()
        val remove = popup(R.id.reportbusiness_header, "Remove Content")
        remove.findViewById<EditText>(R.id.reportbusiness_et).setText("Off topic")
        remove.findViewById<Button>(R.id.reportbusiness_sendreport_btn).performClick()
        Fixtures.idle()
        val removed = doc("spots/${mine.spotAccount}/gallery/pic2")
        // Removal bans the content and withdraws its approval.
        assertEquals(listOf(true, false), listOf(removed.getBoolean("banned"), removed.getBoolean("approved")))
        assertEquals(listOf(3L, 0.5), listOf((removed.get("likes") as Number).toLong(), (removed.get("amountTipped") as Number).toDouble())) // the removal keeps what was liked and tipped
    }

    // ---- the checks these jobs rest on ----

    @Test
    fun sharing_needsRangeAndTheCamera_moderatedSpotsHoldIt_andACancelledCameraStoresNothing() {
        // 5 km away: no upload
        var hub = hub(spot(atLat = lat + 0.05))
        pinchOut(hub)
        assertEquals(listOf("No Upload", false, "out of range to upload content"), listOf(text(hub, R.id.spothub_bottom_uploadcontent_btn),
            hub.findViewById<View>(R.id.spothub_bottom_uploadcontent_btn).isEnabled, text(hub, R.id.spothub_bottom_uploadcontent_text)))

        // a moderated spot: the camera is asked for first, a cancelled shot stores nothing, a picture waits for approval
        val spot = spot(moderate = true)
        hub = hub(spot)
        pinchOut(hub)
        waitFor("share enabled") { text(hub, R.id.spothub_bottom_uploadcontent_btn) == "Share" }
        // With the camera denied, pressing share asks for it before opening any popups.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        hub.findViewById<View>(R.id.spothub_bottom_uploadcontent_btn).performClick()
        assertTrue(shadowOf(hub).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        // Grants the camera again so openCamera can go through the share popups.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A cancelled shot leaves no gallery entry.
        capture(hub, openCamera(hub, video = false), null)
        assertTrue(docs("spots/${spot.spotAccount}/gallery").isEmpty())
        // A green picture in a moderated spot.
        capture(hub, openCamera(hub, video = false), png(Color.GREEN))
        popup(R.id.popupalert_header, "Awaiting Approval")
        val media = docs("spots/${spot.spotAccount}/gallery").single()
        // The picture waits for approval rather than going live.
        assertEquals(listOf(true, false), listOf(media.getBoolean("pending"), media.getBoolean("approved")))
        // The mod chat is told that content needs approval.
        assertEquals("Content needs approval", docs("spots/${spot.spotAccount}/modchatMessages").single().getString("message"))
        // No chat message appears until the content is approved.
        assertTrue(docs("spots/${spot.spotAccount}/messages").isEmpty())
    }

    @Test
    fun tipping_ownContentIsRefused() {
        val spot = spot()
        // Alice shares, so the gallery's content is her own.
        shared(me, spot, "mine", "image")
        val hub = hub(spot)
        pinchOut(hub)
        // The tip button stays visible for own content; refusal comes on pressing it.
        assertTrue(shown(hub, R.id.spothub_tipcontent_btn))
        hub.findViewById<View>(R.id.spothub_tipcontent_btn).performClick()
        assertEquals("You can not tip your own content", text(hub, R.id.spothub_infolabel))
        // No tip popup opens for own content.
        assertTrue(shadowOf(app).latestPopupWindow?.isShowing != true)
    }
}
