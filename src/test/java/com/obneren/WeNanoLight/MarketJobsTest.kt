package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.launch
import com.obneren.WeNanoLight.Fixtures.next
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.rows
import com.obneren.WeNanoLight.Fixtures.signIn
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.rotilho.jnano.commons.NanoAmount
import java.io.File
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
import org.robolectric.shadows.ShadowBiometricPrompt

/** A spot's market: alice lists, updates and, as a moderator, removes listings at a spot with a marketplace. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the picked picture is decoded as on a device (ImageDecoder)
class MarketJobsTest {
    /**
     * A getter rather than a stored value, so each use reaches the application of the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var me: User
    private lateinit var bob: User
    /**
     * Both the spot's place and the place the device reports. market sends the device here, so a
     * spot made at other coordinates is out of range.
     */
    private val lat = 59.91
    private val lng = 10.75

    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        StandIns.start()
        // Clears any current user before the registrations.
        UserManager.user = null
        Fixtures.secureDevice(Manifest.permission.ACCESS_FINE_LOCATION)
        // bob is registered without signing in. alice is registered last and signed in, so she is
        // the device's user in every test.
        bob = Fixtures.registerUser("B2".repeat(32), "bob", signIn = false)
        me = Fixtures.registerUser("A1".repeat(32), "alice")
    }

    // ---- input: a spot with a marketplace made by the backend's spots/create, funded and activated ----

    private fun spot(host: User = bob, atLat: Double = lat) =
        Fixtures.spot(host, if (host == bob) "B2".repeat(32) else "A1".repeat(32), "A1".repeat(32), atLat, lng, marketplace = true)

    /** [seller]'s listing, written as ListItemActivity.addListing writes it. Stamped with the JVM clock: the app's classes are not
     *  instrumented by Robolectric, so FirebaseHelper.getMarketItems keeps the last 30 days by the real clock, not ShadowSystem's. */
    private fun listed(spot: Spot, seller: User, id: String): MarketItem {
        // The price of 2.0 is what updateMyListing expects to see as "2.0 Nano". The stamp is in
        // seconds.
        val item = MarketItem(id, spot.spotAccount, seller.accountID, "Bicycle", "A red bicycle, barely used",
            1, 2.0, 0.0, System.currentTimeMillis() / 1000.0, "", true, false, 0.0, "", false)
        // The item is written while the seller is the current user. The user is cleared again once
        // the write has settled, so market starts without one set.
        UserManager.user = seller
        FirebaseHelper().addMarketItem(item) {}
        Fixtures.idle()
        UserManager.user = null
        return item
    }

    // ---- the device ----

    /** The app's start as the signed-in user standing at the spot; the hub opened with the chat list's extras, on its market tab. */
    private fun market(spot: Spot): SpothubActivity {
        val screen = Fixtures.startApp()
        Fixtures.simulateLocation(lat, lng)
        // The hub is opened only after a fix, since its list button checks the device's distance
        // to the spot (see the out-of-range test).
        waitFor("a location fix") { WeNanoApp.currentLocationObject != null }
        val hub = launch(Fixtures.hubIntent(screen, spot)) as SpothubActivity
        // Switches the hub to its market tab, whose label and list the helpers below read.
        hub.findViewById<View>(R.id.spothub_selection_marketplace).performClick()
        return hub
    }

    /** Taps "list item" on the market tab: the listing form for a new item. */
    private fun newListing(hub: SpothubActivity): ListItemActivity {
        // The label appears once the market's state has loaded, so the tap waits for it.
        waitFor("the market's label") { text(hub, R.id.spothub_infolabel) == "List your item now!" }
        hub.findViewById<View>(R.id.spothub_list_marketitem_btn).performClick()
        return next(hub) as ListItemActivity
    }

    /** Taps the item in the market list, then the popup's edit button: the listing form for that item. */
    private fun editListing(hub: SpothubActivity, title: String): ListItemActivity {
        // Expects exactly one row and taps the one whose title matches.
        rows(hub.findViewById(R.id.spothub_itemlist), 1).single { text(it, R.id.marketitem_title) == title }.performClick()
        // The edit button must be visible, whether alice owns the listing or hosts the spot.
        popup(R.id.viewitem_title, title).findViewById<View>(R.id.viewitem_edit_btn).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
        return next(hub) as ListItemActivity
    }

    /** The library picker hands back a picture the device holds. */
    private fun pickPicture(form: ListItemActivity) {
        form.findViewById<View>(R.id.add_marketitem_fromlibrary_btn).performClick()
        // The form starts the picker for a result, and its intent is a chooser.
        val pick = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // The picture is stored in MediaStore as an 8×8 PNG, so the form can read it back from a
        // content uri.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "bicycle.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") })!!
        app.contentResolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivers the result as the picker would, with the uri as its data.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun fill(form: Activity, title: String, description: String, price: String) {
        form.findViewById<EditText>(R.id.add_marketitem_title_et).setText(title)
        form.findViewById<EditText>(R.id.add_marketitem_shortdescription_et).setText(description)
        form.findViewById<EditText>(R.id.add_marketitem_price_et).setText(price)
        // The confirm tap runs the form's checks. The form answers with a status message, a field
        // error or the fee popup.
        form.findViewById<View>(R.id.add_marketitem_confirm_btn).performClick()
    }

    /**
     * Null when the field carries no error.
     */
    private fun error(a: Activity, id: Int) = a.findViewById<EditText>(id).error?.toString()

    // ---- the jobs ----

    @Test
    fun listANewItem_payingTheListingFee() {
        val spot = spot()
        // 1 Nano covers the 0.001 Nano fee.
        fund(me.accountID, "1", "A1".repeat(32))
        val form = newListing(market(spot))
        assertEquals("List Item For Sale", text(form, R.id.add_marketitem_header))
        pickPicture(form)
        fill(form, "Bicycle", "A red bicycle, barely used", "2.5")
        val ask = popup(R.id.confirmpopup_description, "Do you want to pay 0.001 Nano to list this item for sale now?")
        ask.findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // While the prompt waits, the picture is already in Storage but no listing exists. The
        // document is written only after authentication.
        assertTrue(File(FirebaseStorage.folder(), "marketItem/${form.marketItem.marketItemID}.png").exists())   // the picture went up first
        assertTrue(db.collection("marketItems").get().result.isEmpty)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the listing") { !db.collection("marketItems").get().result.isEmpty }
        assertEquals("Bicycle", doc("marketItems/${form.marketItem.marketItemID}").getString("title"))
        // Asks the node for the blocks pending on the WeNano account at a threshold of 1 raw, and
        // collects their amounts.
        val fee = NanoNode.handle(JSONObject().put("action", "pending").put("account", "nano_3wenanohnrowkhich3ushzx9h7o9jq1dr5s8gfn1o1exo9qykirhwtu3d73k").put("threshold", "1"))
            .getJSONObject("blocks").let { b -> b.keys().asSequence().map { b.getString(it) }.toList() }
        // Expects exactly one block, of 0.001 Nano in raw. With 1 Nano being 10^30 raw, that is
        // 10^27 raw.
        assertEquals(listOf(NanoAmount.ofNano("0.001").toRaw().toBigInteger().toString()), fee)   // the listing fee, to WeNano
    }

    @Test
    fun aPriceTypedFromItsPoint_keepsItsDigitsInOrder() {
        val price = newListing(market(spot())).findViewById<EditText>(R.id.add_marketitem_price_et)
        // Each key replaces the current selection, as typing does. The expected "0.5" means the
        // field puts a 0 before the lone point and keeps the cursor after it.
        for (key in listOf(".", "5")) price.text.replace(price.selectionStart, price.selectionEnd, key)
        assertEquals("0.5", price.text.toString())
    }

    @Test
    fun contactTheSeller_privateChatAfterTheDisclaimer() {
        val spot = spot()
        // bob's listing, so alice gets the seller's contact button rather than edit.
        listed(spot, bob, "item3")
        val hub = market(spot)
        rows(hub.findViewById(R.id.spothub_itemlist), 1).single().performClick()
        val item = popup(R.id.viewitem_title, "Bicycle")
        assertEquals("Contact Seller", text(item, R.id.viewitem_main_btn))
        item.findViewById<View>(R.id.viewitem_main_btn).performClick()
        val disclaimer = popup(R.id.popupalert_header, "DISCLAIMER")
        // The seller is stored as a mutual contact while the disclaimer is still showing, before
        // the chat opens.
        assertEquals(true, doc("people/${me.accountID}/contacts/${bob.accountID}").getBoolean("mutual"))   // the seller became my contact
        disclaimer.findViewById<View>(R.id.popupalert_mainbtn).performClick()
        val chat = next(hub) as PrivateChatActivity
        // The private chat opens headed with the seller's name.
        assertEquals("bob", text(chat, R.id.privatechat_header))
    }

    @Test
    fun updateMyListing() {
        val spot = spot()
        // alice's own listing, so it opens in update mode with its stored values.
        listed(spot, me, "item1")
        val form = editListing(market(spot), "Bicycle")
        assertEquals("Update Listing", text(form, R.id.add_marketitem_header))
        assertEquals("2.0 Nano", text(form, R.id.add_marketitem_price_et))
        fill(form, "Blue bicycle", "A blue bicycle, freshly painted", "3")
        waitFor("the update") { form.isFinishing }
        val item = doc("marketItems/item1")
        assertEquals("Blue bicycle", item.getString("title"))
        assertEquals("A blue bicycle, freshly painted", item.getString("description"))
        // The typed "3" is stored as the double 3.0.
        assertEquals(3.0, item.getDouble("price")!!, 0.0)
        // Updating leaves the listing active.
        assertEquals(true, item.getBoolean("active"))
    }

    @Test
    fun theSpotsHostRemovesAListing() {
        // alice hosts the spot, so bob's listing opens in moderate mode for her.
        val spot = spot(host = me)
        listed(spot, bob, "item2")
        val hub = market(spot)
        val form = editListing(hub, "Bicycle")
        assertEquals("Moderate Listing", text(form, R.id.add_marketitem_header))
        assertFalse(form.findViewById<View>(R.id.add_marketitem_title_et).isEnabled)
        // In moderate mode the fields are locked and confirm is hidden, leaving only the remove
        // button.
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.add_marketitem_confirm_btn).visibility)
        form.findViewById<View>(R.id.add_marketitem_remove).performClick()
        waitFor("the removal") { form.isFinishing }
        // Removal marks the listing inactive but keeps its document, so the title is still there.
        assertEquals(false, doc("marketItems/item2").getBoolean("active"))
        assertEquals("Bicycle", doc("marketItems/item2").getString("title"))
    }

    @Test
    fun theHubsGate_fiveActiveItems_andOutOfRange() {
        // Five active listings by alice reach the limit.
        val spot = spot()
        (1..5).forEach { listed(spot, me, "item$it") }
        val hub = market(spot)
        waitFor("the limit") { text(hub, R.id.spothub_infolabel) == "You can max have 5 active items for sale at the same time" }
        // At the limit the list button is disabled.
        assertFalse(hub.findViewById<View>(R.id.spothub_list_marketitem_btn).isEnabled)
        // a spot 1.1 km away, beyond 3 x its 100 m range
        val far = market(spot(atLat = lat + 0.01))
        far.findViewById<View>(R.id.spothub_list_marketitem_btn).performClick()
        assertEquals("You need to be within 3x range of the Spot to list an item at this SpotMarket",
            text(popup(R.id.popupalert_header, "Out Of Range!"), R.id.popupalert_description))
        // Out of range, the tap starts no form.
        assertTrue(shadowOf(far).nextStartedActivity == null)
    }

    @Test
    fun listingChecks_eachShowsItsMessage() {
        val spot = spot()
        // 0.0005 Nano is half the fee, so the last step fails on balance.
        fund(me.accountID, "0.0005", "A1".repeat(32))
        val form = newListing(market(spot))
        fill(form, "Bicycle", "A red bicycle, barely used", "2.5")
        // Without a picture the form stops before checking any field.
        assertEquals("Listing requires an image, add one before continuing", text(form, R.id.add_marketitem_status))
        pickPicture(form)
        fill(form, "Bik", "A red bicycle, barely used", "2.5")
        // "Bik" has 3 characters, one short of 4.
        assertEquals("Between 4 and 50 characters", error(form, R.id.add_marketitem_title_et))
        fill(form, "Bicycle", "A red bicycle", "2.5")
        // This shorter description gets the description field's message.
        assertEquals("Between 4 and 500 characters", error(form, R.id.add_marketitem_shortdescription_et))
        fill(form, "Bicycle", "A red bicycle, barely used", "")   // no price: the same message (it crashed on toDouble before)
        assertEquals("Minimum price is 0.01 Nano", error(form, R.id.add_marketitem_price_et))
        // Without clearing the mark, the next assertion could pass on the mark left by the blank
        // price.
        form.findViewById<EditText>(R.id.add_marketitem_price_et).error = null   // typing clears the mark on a device
        fill(form, "Bicycle", "A red bicycle, barely used", "0.005")
        // 0.005 is below the 0.01 minimum.
        assertEquals("Minimum price is 0.01 Nano", error(form, R.id.add_marketitem_price_et))
        // the fee is 0.001 Nano and alice holds 0.0005
        fill(form, "Bicycle", "A red bicycle, barely used", "2.5")
        popup(R.id.confirmpopup_description).findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()
        // After the popup's confirm, the status line reports the low balance. No prompt is
        // answered in this test.
        waitFor("the balance check") { text(form, R.id.add_marketitem_status) == "Listing failed, balance too low" }
        // No listing document was written.
        assertTrue(db.collection("marketItems").get().result.isEmpty)
    }
}
