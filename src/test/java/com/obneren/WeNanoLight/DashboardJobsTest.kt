/*
 * Drives the dashboard, profile and advanced-settings screens under Robolectric, always entering
 * through the splash screen and following the intents each screen starts, so every test walks the
 * same route a user would. setUp starts StandIns, points Firebase storage at a temporary folder,
 * clears the current user and registers two users, bob and then the signed-in "me", and tearDown
 * stops StandIns after each test. The helpers chain together: dashboard() goes through the splash,
 * profile() through the dashboard, and settings() through the profile and a passed biometric
 * prompt. Checks read Firestore documents through doc(), view text and visibility, started
 * intents, Robolectric shadows, and balances asked of NanoNode directly.
 */
package com.obneren.WeNanoLight

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.maps.NanoSpotsMapsActivity
import java.math.BigInteger
import java.util.concurrent.TimeUnit
import nano.node.NanoNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The dashboard, profile and settings jobs, each from the app's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardJobsTest {

    /**
     * A fresh folder for every test; setUp puts a "storage" subfolder under it, and the
     * profile-picture test reads uploaded files back from that subfolder.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A getter, not a stored value, so each use asks Robolectric for the application of the test
     * that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Registered last with the default signIn, so this is the account whose dashboard, profile and
     * settings every test sees.
     */
    private lateinit var me: User
    /**
     * Registered without signing in; it serves as the other party in feed entries and as the
     * account passed to the charity fixture.
     */
    private lateinit var bob: User

    companion object {
        /**
         * Seed of the signed-in user; the backup test compares the clipboard against it after
         * upper-casing the clip, so the case the app copies in does not matter.
         */
        const val SEED = "A1B2C3D4E5F60718293A4B5C6D7E8F90A1B2C3D4E5F60718293A4B5C6D7E8F90"
        const val BOB_SEED = "0F1E2D3C4B5A69788796A5B4C3D2E1F00F1E2D3C4B5A69788796A5B4C3D2E1F0"
        /**
         * The last test funds "1" and waits until the node reports exactly this raw amount, so
         * this string is the raw value the node gives for that funding.
         */
        const val NANO = "1000000000000000000000000000000"
    }

    /**
     * Runs after every test, passed or failed, and stops what setUp started first.
     */
    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        // Started before anything else, so the registrations and every screen below run with it
        // already up.
        StandIns.start()
        // Set before any screen opens, so every upload in the test lands under the temporary
        // folder.
        System.setProperty("firebase.storage.dir", tmp.newFolder("storage").path)
        // UserManager.user outlives a single test in the same process, so it is cleared before the
        // new users are registered.
        UserManager.user = null
        // A device always has an Android ID; the splash stores it as the user's deviceID.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // Order matters: bob is registered without signing in, and alice is registered second and
        // signed in, so the session left at the end belongs to alice.
        bob = Fixtures.registerUser(BOB_SEED, "bob", signIn = false)
        me = Fixtures.registerUser(SEED, "alice")
    }

    // ---- helpers: the app's start, screens, waiting, the node ----

    /** Follows the next screen [from] started (the location permission prompt a screen may show first is left unanswered). */
    private fun <T : android.app.Activity> open(from: android.app.Activity, type: Class<T>): ActivityController<T> {
        // nextStartedActivity removes each intent it returns, so calling it again steps through
        // the queue in the order the intents were started.
        var intent = shadowOf(from).nextStartedActivity
        // Skips every permission-request intent in a row until another intent, or null when the
        // queue is empty, comes up.
        while (intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS") intent = shadowOf(from).nextStartedActivity
        // Fails with the expected class name when the screen started nothing, because a null
        // intent gives a null class name.
        assertEquals(type.name, intent?.component?.className)
        // setup() takes the screen through create, start and resume; idling afterwards lets the
        // work those steps posted finish before the caller reads any view.
        return Robolectric.buildActivity(type, intent).setup().also { Fixtures.idle() }
    }

    /**
     * peekNextStartedActivity only looks without consuming, so the splash's intent is still in the
     * queue when open() takes it.
     */
    private fun dashboardController(): ActivityController<DashboardActivity> {
        val splash = Robolectric.buildActivity(SplashscreenActivity::class.java).setup().get()
        waitFor("the splash to route") { shadowOf(splash).peekNextStartedActivity() != null }
        return open(splash, DashboardActivity::class.java)
    }

    private fun dashboard() = dashboardController().get()

    /**
     * Clicks the dashboard's profile button, then follows the intent that click started.
     */
    private fun profile() = open(dashboard().also { it.findViewById<View>(R.id.dashboard_gotoprofile_btn).performClick() }, ProfileActivity::class.java).get()

    /** The device's answer to the biometric/device-credential prompt the app is showing. */
    private fun answerPrompt(success: Boolean) {
        // The prompt appears only after posted work runs, so the helper waits for it instead of
        // reading it at once.
        waitFor("the prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // failCurrentSessionOnce leaves the same session open; the advanced-settings test relies
        // on this by succeeding on that prompt afterwards.
        if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() else ShadowBiometricPrompt.failCurrentSessionOnce()
        Fixtures.idle()
    }

    /**
     * Click, idle, answer the prompt, then follow: SettingsActivity is started only after a
     * successful answer, so open() must come last.
     */
    private fun settings(): SettingsActivity {
        val profile = profile()
        profile.findViewById<View>(R.id.profile_advancedsettings_btn).performClick()
        Fixtures.idle()
        answerPrompt(true)
        return open(profile, SettingsActivity::class.java).get()
    }

    private fun node(req: JSONObject) = NanoNode.handle(req)

    /**
     * optString falls back to "none" when the reply has no balance, so a wait comparing against a
     * raw amount keeps waiting until the account has one.
     */
    private fun balanceOnNode(seed: String) =
        node(JSONObject().put("action", "account_info").put("account", Fixtures.account(seed))).optString("balance", "none")

    /**
     * Every entry belongs to me and carries the note "note <id>", which the popup checks read
     * back; time is in seconds as a Double.
     */
    private fun activity(id: String, type: String, sender: String, receiver: String, title: String, amount: String, time: Double) =
        FirebaseHelper().addActivityToDB(Activity(id, "", me.accountID, type, sender, receiver, title, "note $id", amount, time,
            false, false, true, "", "", ""))

    // ---- the dashboard ----

    @Test
    fun seeBalanceFromTheNodeAndHideOrShowIt() {
        // The controller is kept so the test can drive the screen's lifecycle and not only read
        // its views.
        val controller = dashboardController()
        val d = controller.get()
        val balance = d.findViewById<TextView>(R.id.account_text)
        // Before any funding the account has nothing on the node, and the screen shows that as
        // "0.0 Nano".
        waitFor("the unopened account's balance") { balance.text.toString() == "0.0 Nano" }

        fund(me.accountID, "1.5", SEED)
        // The funded balance is expected only after this stop and restart cycle, so the test
        // relies on the screen reading the balance again on its way back to resumed.
        controller.pause().stop().restart().resume()
        waitFor("the balance of 1.5 Nano") { balance.text.toString() == "1.5 Nano" }
        assertEquals(View.VISIBLE, balance.visibility)

        // Hiding sets the balance text to GONE and not INVISIBLE; the next check asks for GONE.
        d.findViewById<View>(R.id.dashboard_hidebalance_btn).performClick()
        assertEquals(View.GONE, balance.visibility)
        // the choice is kept for the next start
        val again = dashboard()
        assertEquals(View.GONE, again.findViewById<View>(R.id.account_text).visibility)
        // Clicking the same button on the new dashboard shows the balance again and stores false
        // in sPrefs.
        again.findViewById<View>(R.id.dashboard_hidebalance_btn).performClick()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.account_text).visibility)
        assertFalse(WeNanoApp.sPrefs.hideBalance)
    }

    @Test
    fun setThenUpdateMyStatusOnTheDashboard() {
        val d = dashboard()
        val status = d.findViewById<EditText>(R.id.dashboard_status_et)
        val button = d.findViewById<TextView>(R.id.dashboard_updatestatus_btn)
        // With no status stored, the field is empty and only the hint tells the user so.
        assertEquals("You have not set a status", status.hint.toString())
        // The button stays hidden until the field gets focus, then shows "Set Status" for a first
        // save.
        assertEquals(View.GONE, button.visibility)
        status.requestFocus()
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals("Set Status", button.text.toString())
        status.setText("Selling coffee for Nano")
        // Saving writes the text to the people document, relabels the button "Update Status" and
        // hides it again.
        button.performClick()
        Fixtures.idle()
        assertEquals("Selling coffee for Nano", doc("people/${me.accountID}")["status"])
        assertEquals("Update Status", button.text.toString())
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun readTheActivityFeedAndOpenDetails() {
        // Seconds since the epoch as a Double, matching the time the feed entries take.
        val now = System.currentTimeMillis() / 1000.0
        // Eight entries with distinct times; newest first they run a4 (now), a3 (-100 s), a2, a1,
        // a5, a6, a7, a8 (-700 s), which is the title order asserted below.
        activity("a1", "transaction", bob.accountID, me.accountID, "Received from bob", "+1.5 Nano", now - 300)
        activity("a2", "transaction", me.accountID, bob.accountID, "Sent to bob", "-0.25 Nano", now - 200)
        activity("a3", "light", bob.accountID, me.accountID, "Became member of Corner", "", now - 100)
        activity("a4", "changeNowExchange", me.accountID, me.accountID, "Exchange started", "", now)
        activity("a5", "spot", "nano_fountain", me.accountID, "Payout from Fountain", "+0.1 Nano", now - 400)
        // A spots document keyed by the sender account, so the popup for a5 can show "Fountain"
        // and "View Spot".
        db.collection("spots").document("nano_fountain").set(mapOf("spotAccount" to "nano_fountain", "title" to "Fountain"))
        activity("a6", "business", "nano_cafe", me.accountID, "Tip from Nano Cafe", "+0.1 Nano", now - 500)
        // The business document is found through its tipAccount, which matches a6's sender
        // "nano_cafe".
        db.collection("business").document("cafe1").set(mapOf("ID" to "cafe1", "title" to "Nano Cafe", "tipAccount" to "nano_cafe"))
        activity("a7", "charity", "nano_well", me.accountID, "Payout from the well", "+0.1 Nano", now - 600)
        // A charity spot pointing at charity "c1"; the popup for a7 is expected to show "Clean
        // Water" and "View Charity".
        db.collection("spots").document("nano_well").set(mapOf("spotAccount" to "nano_well", "isCharity" to true, "charityID" to "c1"))
        Fixtures.charity(bob.accountID, now.toLong(), now.toLong() + 86400)
        // a business spot's payout: its account has no spots document
        activity("a8", "spot", "nano_businessspot", me.accountID, "Payout at Nano Cafe", "+0.1 Nano", now - 700)
        val d = dashboard()
        val list = d.findViewById<RecyclerView>(R.id.activities_list)
        // The feed loads asynchronously, so the test waits until all eight entries have reached
        // the adapter.
        waitFor("the feed") { list.adapter?.itemCount == 8 }
        // Measured and laid out by hand so the RecyclerView creates its row views; 4000 px leaves
        // room for all eight rows, so getChildAt(i) is row i.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.activity_title).text.toString() }
        assertEquals(listOf("Exchange started", "Became member of Corner", "Sent to bob", "Received from bob", "Payout from Fountain",
            "Tip from Nano Cafe", "Payout from the well", "Payout at Nano Cafe"), titles)
        // Row 3 is a1, the oldest of the four entries with time offsets under 400 s, so it shows
        // its "+1.5 Nano".
        assertEquals("+1.5 Nano", list.getChildAt(3).findViewById<TextView>(R.id.activity_amount).text.toString())

        fun popupAfterTap(row: Int): View {
            list.getChildAt(row).performClick(); Fixtures.idle()
            // The activity popup is a PopupWindow, so it is read from the application's shadow,
            // not from the activity's views.
            return shadowOf(app).latestPopupWindow.contentView
        }
        // the other party's name on the ref line; its buttons dismiss the popup and open their screen
        fun opens(pop: View, button: Int, to: Class<*>) = pop.findViewById<View>(button).performClick().let { shadowOf(d).nextStartedActivity }
            .also { assertEquals(to.name, it.component?.className) }
        // An incoming payment: the button label joins the amount and the other party, and the
        // context button opens bob's contact page.
        val incoming = popupAfterTap(3)
        assertEquals("Received from bob", (incoming.findViewById<TextView>(R.id.activitypopup_title)).text.toString())
        assertEquals("note a1", (incoming.findViewById<TextView>(R.id.activitypopup_message)).text.toString())
        assertEquals("💸 +1.5 Nano ⭢ bob", incoming.findViewById<TextView>(R.id.activitypopup_newtransaction_btn).text.toString())
        assertEquals("bob", text(incoming, R.id.activitypopup_ref))
        assertEquals("bob", opens(incoming, R.id.activitypopup_context_btn, ContactActivity::class.java).getParcelableExtra<Person>("person")!!.nickName)
        val outgoing = popupAfterTap(2)
        assertEquals("💸 -0.25 Nano ⭢ bob", outgoing.findViewById<TextView>(R.id.activitypopup_newtransaction_btn).text.toString())
        // For an outgoing payment the context button reads "View Profile", and the transaction
        // button opens the pay screen for bob.
        assertEquals("bob" to "View Profile", text(outgoing, R.id.activitypopup_ref) to text(outgoing, R.id.activitypopup_context_btn))
        assertEquals("bob", opens(outgoing, R.id.activitypopup_newtransaction_btn, PayActivity::class.java).getParcelableExtra<Person>("person")!!.nickName)
        // Checks a row whose other party is a spot, business or charity: the name on the ref line,
        // the button label, the image resource, and which screen the button opens.
        fun other(row: Int, name: String, label: String, to: Class<*>, image: Int) {
            list.getChildAt(row).performClick()
            val pop = Fixtures.popup(R.id.activitypopup_ref, name)
            assertEquals(label, text(pop, R.id.activitypopup_context_btn))
            // createdFromResId compares the drawable's resource id, so the right image counts, not
            // just any image.
            assertEquals(image, shadowOf(pop.findViewById<ImageView>(R.id.activitypopup_image).drawable).createdFromResId)
            opens(pop, R.id.activitypopup_context_btn, to)
        }
        other(4, "Fountain", "View Spot", SpothubActivity::class.java, R.drawable.active_spot)
        other(5, "Nano Cafe", "View Business", BusinessActivity::class.java, R.drawable.business_active)
        other(6, "Clean Water", "View Charity", CharityhubActivity::class.java, R.drawable.alien)
        // a8's sender has no spots document, so the title still shows but the context button stays
        // empty.
        val noSpot = popupAfterTap(7)
        assertEquals("Payout at Nano Cafe", noSpot.findViewById<TextView>(R.id.activitypopup_title).text.toString())
        assertEquals("", text(noSpot, R.id.activitypopup_context_btn))
        // A membership entry has no amount to pay, so the new-transaction button is GONE.
        val membership = popupAfterTap(1)
        assertEquals("Became member of Corner", membership.findViewById<TextView>(R.id.activitypopup_title).text.toString())
        assertEquals(View.GONE, membership.findViewById<View>(R.id.activitypopup_newtransaction_btn).visibility)
        // no class fills these two for this kind: no "Ref"/"Context" placeholder
        assertEquals("" to "", text(membership, R.id.activitypopup_ref) to text(membership, R.id.activitypopup_context_btn))
        // Closes the popup before the next tap on the list.
        membership.findViewById<View>(R.id.activitypopup_back_btn).performClick()

        // The exchange entry opens no popup; tapping it starts a VIEW intent whose URL ends with
        // the entry's id, "a4".
        list.getChildAt(0).performClick(); Fixtures.idle()
        val page = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://changenow.io/exchange/txs/a4", page.dataString)
    }

    @Test
    fun moveAroundFromTheDashboard() {
        val d = dashboard()
        // Each check consumes exactly one started intent, so no check can see an intent left over
        // from an earlier click.
        fun goes(button: Int, to: Class<*>) {
            d.findViewById<View>(button).performClick()
            assertEquals(to.name, shadowOf(d).nextStartedActivity?.component?.className)
        }
        goes(R.id.dashboard_gotoprofile_btn, ProfileActivity::class.java)
        goes(R.id.dashboard_wallet_btn, WalletActivity::class.java)
        goes(R.id.dashboard_people_btn, PeopleActivity::class.java)
        goes(R.id.dashboard_spotchat_btn, ChatlistActivity::class.java)
        goes(R.id.dashboard_map_btn, NanoSpotsMapsActivity::class.java)
        // This time the wallet screen is actually opened so its own buy button can be tried; it
        // leads to ExchangeActivity.
        d.findViewById<View>(R.id.dashboard_wallet_btn).performClick()
        val wallet = open(d, WalletActivity::class.java).get()
        wallet.findViewById<View>(R.id.wallet_buywithmoonpay_btn).performClick()
        assertEquals(ExchangeActivity::class.java.name, shadowOf(wallet).nextStartedActivity?.component?.className)

        // opened from the map, the map button goes back to it
        val fromMap = Robolectric.buildActivity(DashboardActivity::class.java,
            Intent(app, DashboardActivity::class.java).putExtra("FromMap", true)).setup().get()
        fromMap.findViewById<View>(R.id.dashboard_map_btn).performClick()
        assertTrue(fromMap.isFinishing)
    }

    @Test
    fun dashboardListensToItsFeedOnceAndStopsWhenLeft() {
        val controller = dashboardController()
        val d = controller.get()
        // An empty feed together with filled balance text marks the end of the first load, so the
        // later steps begin from a settled screen.
        waitFor("the first load") { d.adapter.itemCount == 0 && d.findViewById<TextView>(R.id.account_text).text.isNotEmpty() }
        // Goes round stop and restart once and comes back to resumed, then stops for good on the
        // next line.
        controller.pause().stop().restart().resume(); Fixtures.idle()
        controller.pause().stop(); Fixtures.idle()
        // Written while the dashboard is stopped; the feed is expected to stay empty, so the
        // listener must be removed on stop and not left attached.
        activity("late", "transaction", me.accountID, me.accountID, "While away", "", System.currentTimeMillis() / 1000.0)
        Fixtures.idle()
        assertTrue("a stopped dashboard still receives its feed", d.activities.isEmpty())
    }

    // ---- the profile ----

    @Test
    fun changeMyProfilePictureAndSeeItAgain() {
        val profile = profile()
        /** Picks a picture of one [colour] in the gallery the profile's button opens. */
        fun pick(colour: Int, name: String) {
            profile.findViewById<View>(R.id.profile_changeprofilepicture_btn).performClick()
            val chooser = shadowOf(profile).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            val picked = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_GET_CONTENT, picked.action)
            assertEquals("image/*", picked.type)
            val png = tmp.newFile(name)
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
                .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
            shadowOf(profile).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // Samples pixel (5,5) and compares each channel as above or below 200, so RED gives [true,
        // false, false]; small shifts from scaling or compression still match.
        fun shows(v: ImageView, colour: Int): Boolean {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)   // Picasso's dispatcher batches its results for 200 ms of the device's clock
            val p = (v.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.getPixel(5, 5) ?: return false
            return listOf(Color.red(p), Color.green(p), Color.blue(p)).map { it > 200 } == listOf(Color.red(colour), Color.green(colour), Color.blue(colour)).map { it > 200 }
        }

        pick(Color.RED, "me.png")
        // Waits until imageSmall holds a non-empty path, which shows the upload finished and the
        // record was written.
        waitFor("the person record") { doc("people/${me.accountID}")["imageSmall"] != "" }
        val person = doc("people/${me.accountID}")
        assertEquals("/people/${me.accountID}/big.png", person["imageBig"])
        assertEquals("/people/${me.accountID}/small.png", person["imageSmall"])
        assertEquals(false, person["useAvatar"])
        // The stored file lives under the storage folder at the same path the record names.
        val stored = java.io.File(System.getProperty("firebase.storage.dir"), "people/${me.accountID}/small.png")
        // The stored small picture is checked at its middle pixel (20,20): red above 200 and green
        // below 60.
        assertTrue(android.graphics.BitmapFactory.decodeFile(stored.path).getPixel(20, 20).let { Color.red(it) > 200 && Color.green(it) < 60 })

        // A new dashboard loads the picture from storage, not from the profile screen already
        // open.
        val again = dashboard().findViewById<ImageView>(R.id.dashboard_person_image)
        waitFor("the picture on the dashboard") { shows(again, Color.RED) }

        // A second picture replaces the first under the same path, with a download URL of its own: it is what shows.
        val small = com.google.firebase.storage.FirebaseStorage.getInstance().reference.child("people/${me.accountID}/small.png")
        // The first picture's URL is kept so the second upload can be shown to give a different
        // one.
        val firstUrl = small.downloadUrl.result
        pick(Color.BLUE, "me2.png")
        waitFor("the second upload") { android.graphics.BitmapFactory.decodeFile(stored.path)?.getPixel(20, 20)?.let { Color.blue(it) > 200 && Color.red(it) < 60 } == true }
        assertTrue(small.downloadUrl.result != firstUrl)
        // The profile screen already open must show the new picture, and so must a dashboard
        // started afterwards.
        waitFor("the new picture on the profile") { shows(profile.findViewById(R.id.profile_profileimage), Color.BLUE) }
        val later = dashboard().findViewById<ImageView>(R.id.dashboard_person_image)
        waitFor("the new picture on the dashboard") { shows(later, Color.BLUE) }
    }

    @Test
    fun pickAnAvatar() {
        val profile = profile()
        profile.findViewById<View>(R.id.profile_changeprofileimage_btn).performClick()
        val select = open(profile, SelectAvatarActivity::class.java).get()
        // With nothing chosen, Update only shows a status line and the screen stays open.
        select.findViewById<View>(R.id.selectavatar_update_btn).performClick()
        assertEquals("You have not selected a new avatar yet", text(select, R.id.selectavatar_status))
        assertFalse(select.isFinishing)

        // Laid out by hand, like the feed, so the grid has cells to click.
        val grid = select.findViewById<RecyclerView>(R.id.selectavatar_list)
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 2000)
        grid.getChildAt(0).performClick()
        select.findViewById<View>(R.id.selectavatar_update_btn).performClick()
        Fixtures.idle()
        assertTrue(select.isFinishing)
        val avatar = doc("people/${me.accountID}")["avatar"] as String
        // The avatar is stored as the upper-cased resource entry name of the first alien avatar,
        // the one in cell 0.
        assertEquals(app.resources.getResourceEntryName(com.obneren.WeNanoLight.Models.Avatar().alienAvatars[0]).uppercase(), avatar)
        assertEquals(true, doc("people/${me.accountID}")["useAvatar"])
    }

    @Test
    fun shareProfileAndLocationAndUpdateStatusOnTheProfile() {
        // Permission is granted before the profile opens, so the location switch can read the
        // simulated position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val profile = profile()
        // The same click is expected to store sharedProfile as false in the people document.
        profile.findViewById<View>(R.id.profile_sharedprofile_switch).performClick()
        Fixtures.idle()
        assertEquals(false, doc("people/${me.accountID}")["sharedProfile"])

        // The position is in place before sharing is switched on, so turning the switch on writes
        // this latitude and longitude.
        Fixtures.simulateLocation(59.91, 10.75)
        Fixtures.idle()
        profile.findViewById<View>(R.id.profile_sharedlocation_switch).performClick()
        Fixtures.idle()
        val person = doc("people/${me.accountID}")
        assertEquals(true, person["sharedLocation"])
        assertEquals(59.91, person["latitude"] as Double, 1e-9)
        assertEquals(10.75, person["longitude"] as Double, 1e-9)

        // The profile's status field follows the dashboard's rules: the button appears on focus,
        // saves, relabels to "Update Status" and hides.
        val status = profile.findViewById<EditText>(R.id.profile_status_et)
        status.requestFocus()
        val button = profile.findViewById<TextView>(R.id.profile_updatestatus_btn)
        assertEquals(View.VISIBLE, button.visibility)
        status.setText("On my way")
        button.performClick()
        Fixtures.idle()
        assertEquals("On my way", doc("people/${me.accountID}")["status"])
        assertEquals("Update Status", button.text.toString())
        assertEquals(View.GONE, button.visibility)
    }

    // ---- advanced settings ----

    @Test
    fun advancedSettingsOpenOnlyAfterThePrompt() {
        val profile = profile()
        profile.findViewById<View>(R.id.profile_advancedsettings_btn).performClick()
        Fixtures.idle()
        answerPrompt(false)
        // Takes every intent the profile has started until the queue is empty, so a settings
        // screen started at any point would show up.
        val started = generateSequence { shadowOf(profile).nextStartedActivity }.mapNotNull { it.component?.className }.toList()
        assertFalse(SettingsActivity::class.java.name in started)
        assertEquals("Authentication Failed", ShadowToast.getTextOfLatestToast())
        // The same prompt session can still succeed after the failure, and only then is the
        // settings screen started.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        Fixtures.idle()
        val settings = open(profile, SettingsActivity::class.java).get()
        // Before focus the quick-tip field shows the stored value followed by " Nano".
        assertEquals("${me.quickTipBaseValue} Nano", text(settings, R.id.settings_quicktip_et))
    }

    @Test
    fun backUpMySeedBehindThePrompt() {
        val settings = settings()
        val button = settings.findViewById<TextView>(R.id.settings_copy_seed_btn)
        // Copying the seed asks for the prompt again even inside settings.
        button.performClick(); Fixtures.idle()
        answerPrompt(true)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(SEED, clipboard.primaryClip!!.getItemAt(0).text.toString().uppercase())
        assertEquals("Seed copied to clipboard!", button.text.toString())
        // Three seconds on the looper's clock bring the button label back to "Backup Seed".
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals("Backup Seed", button.text.toString())
    }

    @Test
    fun setMyQuickTipBaseAmountAndEachCheckShowsItsMessage() {
        val settings = settings()
        val field = settings.findViewById<EditText>(R.id.settings_quicktip_et)
        val update = settings.findViewById<View>(R.id.settings_quicktipupdate_btn)
        field.requestFocus()
        assertEquals(View.VISIBLE, update.visibility)
        // On focus the " Nano" suffix is gone and only the bare number remains for editing.
        assertEquals("0.01", field.text.toString())
        field.text.insert(1, "5")   // a digit typed just after the leading 0: "05.01" drops only the 0
        assertEquals("5.01", field.text.toString())
        // The cursor ends after the last character of "5.01", position 4.
        assertEquals(4, field.selectionStart)
        // Each rejected input sets the field's error and writes nothing: "" has no amount, "1.2.3"
        // is no number, "2" is above 1 and "0.001" is below 0.01.
        for ((typed, message) in listOf("" to "No amount entered",
                "1.2.3" to "Quicktip base amount has to be minimum 0.01 Nano",
                "2" to "Quicktip base amount can not be higher than 1 Nano",
                "0.001" to "Quicktip base amount can not be lower than 0.01 Nano")) {
            field.setText(typed)
            update.performClick()
            assertEquals(typed, message, field.error?.toString())
        }
        // After all four rejections the users document still holds the starting 0.01.
        assertEquals(0.01, doc("users/${me.accountID}")["quickTipBaseValue"] as Double, 0.0)
        field.setText("0.5")
        update.performClick()
        Fixtures.idle()
        assertEquals(0.5, doc("users/${me.accountID}")["quickTipBaseValue"] as Double, 0.0)
        // Once saved, the field goes back to showing the value with " Nano" and the update button
        // hides.
        assertEquals("0.5 Nano", field.text.toString())
        assertEquals(View.GONE, update.visibility)
    }

    @Test
    fun requireAuthForQuickTipsAndLoadAllSpots() {
        val settings = settings()
        val auth = settings.findViewById<android.widget.CompoundButton>(R.id.settings_quicktipauth_switch)
        // The starting state is read first, so the check holds whichever way the switch begins.
        val before = auth.isChecked
        auth.performClick(); Fixtures.idle()
        assertEquals(!before, doc("users/${me.accountID}")["authForQuickTip"])
        // The same toggle must reach both the users document and the user held in UserManager.
        assertEquals(!before, UserManager.user!!.authForQuickTip)

        val spots = settings.findViewById<android.widget.CompoundButton>(R.id.settings_loadspots_switch)
        val all = WeNanoApp.sPrefs.loadAllSpots
        assertEquals(all, spots.isChecked)
        // Load-all-spots is a local preference: the click flips sPrefs without any database write.
        spots.performClick()
        assertEquals(!all, WeNanoApp.sPrefs.loadAllSpots)
    }

    @Test
    fun logOut() {
        val settings = settings()
        // A token must be present first, so clearing it below is a real change.
        assertTrue((doc("users/${me.accountID}")["FCMToken"] as String).isNotEmpty())
        settings.findViewById<View>(R.id.logout_btn).performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        // Logout first asks to confirm with a warning about backing up the seed; nothing is
        // cleared until the positive button is clicked.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Make sure you have backed up your seed"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Fixtures.idle()
        // Confirming empties the FCM token, signs out of Firebase, clears the user, seed and
        // account, starts StartActivity and finishes settings.
        assertEquals("", doc("users/${me.accountID}")["FCMToken"])
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(UserManager.user)
        assertNull(WeNanoApp.sPrefs.seed)
        assertEquals("", WeNanoApp.sPrefs.account)
        assertEquals(StartActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun supportAndLegalLinksAndVersion() {
        val settings = settings()
        assertEquals("Version: 1.0", text(settings, R.id.version))
        // Clicks a link and returns the one intent it started, consumed so the next call sees only
        // its own.
        fun opens(id: Int): Intent { settings.findViewById<View>(id).performClick(); return shadowOf(settings).nextStartedActivity }
        assertEquals(app.getString(R.string.link_discord), opens(R.id.discord_link).dataString)
        // The email link is wrapped in a chooser, so the real SENDTO intent is read from
        // EXTRA_INTENT.
        val mail = opens(R.id.email_link).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("support@app.example", mail.data!!.schemeSpecificPart)
        assertEquals("https://app.example/docs/privacypolicy.html", opens(R.id.privacy_link).dataString)
        assertEquals("https://app.example/docs/eula.html", opens(R.id.eula_link).dataString)
    }

    // ---- while the app is in the foreground ----

    @Test
    fun inTheForegroundLocationIsSharedAndPendingNanoIsReceived() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Location sharing is switched on in the people document before the dashboard opens, so
        // the foreground work should start sharing.
        db.collection("people").document(me.accountID).update(mapOf("sharedLocation" to true))
        dashboard()
        Fixtures.simulateLocation(48.2, 16.37)
        // Ten seconds of the main looper's clock give the location work time to write both the
        // coordinates and a locationProfile entry.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        val person = doc("people/${me.accountID}")
        assertEquals(48.2, person["latitude"] as Double, 1e-9)
        assertEquals(16.37, person["longitude"] as Double, 1e-9)
        assertTrue(db.collection("people/${me.accountID}/locationProfile").get().result.size() > 0)

        val raw = BigInteger(NANO)
        // Sends 1 Nano to me on the node, then writes a pendingBlocks document for that hash with
        // the raw amount and the genesis account as sender.
        val hash = fund(me.accountID, "1")
        db.collection("pendingBlocks").document(hash).set(mapOf("blockHash" to hash, "receiveAccount" to me.accountID,
            "senderAccount" to Fixtures.account(StandIns.GENESIS_SEED), "amount" to raw.toString(), "subType" to "send"))
        // The app must receive the pending block by itself; the wait ends once the node's balance
        // for SEED equals the raw amount.
        waitFor("the pending block to be received") { balanceOnNode(SEED) == raw.toString() }
    }
}
