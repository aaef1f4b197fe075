package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Helpers.SpotHelper
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Spot.SpotCreator
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoBlocks
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSignatures
import nano.node.NanoNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File
import java.math.BigInteger

/** A spot's market (J-SH20, J-LI1..3): alice lists, updates and, as a moderator, removes listings at a spot with a marketplace. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // the picked picture is decoded as on a device (ImageDecoder)
class MarketJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var me: User
    private lateinit var bob: User
    private val lat = 59.91
    private val lng = 10.75

    @Before
    fun setUp() {
        StandIns.start()
        ShadowBiometricPrompt.reset()
        UserManager.user = null
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        bob = Fixtures.registerUser("B2".repeat(32), "bob", signIn = false)
        me = Fixtures.registerUser("A1".repeat(32), "alice")
    }

    // ---- input: a spot with a marketplace made by the backend's spots/create, funded and activated ----

    private fun raw(nano: String) = NanoAmount.ofNano(nano).toRaw().toBigInteger()
    private fun info(account: String) = NanoNode.handle(JSONObject().put("action", "account_info").put("account", account))

    /** Genesis sends [nano] to [account]; with [seedHex] the account receives it. */
    private fun fund(account: String, nano: String, seedHex: String? = null) {
        fun process(key: ByteArray, previous: String, balance: BigInteger, link: String, root: String, subtype: String): String {
            val acc = NanoAccounts.createAccount(NanoKeys.createPublicKey(key))
            val genesis = Fixtures.account(StandIns.GENESIS_SEED)
            val hash = NanoBlocks.hashStateBlock(acc, previous, genesis, NanoAmount.ofRaw(balance.toBigDecimal()), link)
            val work = NanoNode.handle(JSONObject().put("action", "work_generate").put("hash", root)).getString("work")
            val block = JSONObject().put("type", "state").put("account", acc).put("previous", previous).put("representative", genesis)
                .put("balance", balance.toString()).put("link", link).put("signature", NanoSignatures.sign(key, hash)).put("work", work)
            return NanoNode.handle(JSONObject().put("action", "process").put("subtype", subtype).put("block", block)).getString("hash")
        }
        val gKey = NanoKeys.createPrivateKey(NanoHelper.toByteArray(StandIns.GENESIS_SEED), 0)
        val g = info(Fixtures.account(StandIns.GENESIS_SEED))
        val send = process(gKey, g.getString("frontier"), BigInteger(g.getString("balance")) - raw(nano), account, g.getString("frontier"), "send")
        if (seedHex == null) return
        val key = NanoKeys.createPrivateKey(NanoHelper.toByteArray(seedHex), 0)
        process(key, "0".repeat(64), raw(nano), send, NanoHelper.toHex(NanoKeys.createPublicKey(key)), "open")
    }

    private fun spot(host: User = bob, atLat: Double = lat): Spot {
        UserManager.user = host
        signIn(if (host == bob) "B2".repeat(32) else "A1".repeat(32))
        var address: String? = null
        SpotCreator(API(app)).create("Fountain", 1.0, 0.1, 7, atLat, lng, 100, 1, true, "Open",
            false, false, "", "", false, false, false, true, false, { address = it }, { throw AssertionError(it) })
        waitFor("spots/create") { address != null }
        signIn("A1".repeat(32))
        fund(address!!, "1")
        FirebaseHelper().activateSpot(address!!)
        Fixtures.idle()
        UserManager.user = null
        return FirebaseHelper.getSpotInfoFromDB(db.collection("spots").document(address!!).get().result)
    }

    private fun signIn(seedHex: String) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(AccountValidator.accountToEmail(Fixtures.account(seedHex)),
            CryptHelper().generatePassword(NanoHelper.toByteArray(seedHex)))
        Fixtures.idle()
    }

    /** [seller]'s listing, written as ListItemActivity.addListing writes it. Stamped with the JVM clock: the app's classes are not
     *  instrumented by Robolectric, so FirebaseHelper.getMarketItems keeps the last 30 days by the real clock, not ShadowSystem's. */
    private fun listed(spot: Spot, seller: User, id: String): MarketItem {
        val item = MarketItem(id, spot.spotAccount, seller.accountID, "Bicycle", "A red bicycle, barely used",
            1, 2.0, 0.0, System.currentTimeMillis() / 1000.0, "", true, false, 0.0, "", false)
        UserManager.user = seller
        FirebaseHelper().addMarketItem(item) {}
        Fixtures.idle()
        UserManager.user = null
        return item
    }

    private fun doc(path: String) = db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().result

    // ---- the device ----

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also { Fixtures.idle() }
    }

    private fun next(from: Activity): Activity {
        var intent: Intent? = null
        waitFor("a screen started from ${from.javaClass.simpleName}") { intent = shadowOf(from).nextStartedActivity; intent != null }
        return launch(intent!!)
    }

    /** The app's start as the signed-in user standing at the spot; the hub opened with the chat list's extras, on its market tab. */
    private fun market(spot: Spot): SpothubActivity {
        var screen = launch(Intent(Intent.ACTION_MAIN).setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".SplashscreenActivity"))
        while (screen !is DashboardActivity) screen = next(screen)
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(gps)
        waitFor("a location fix") { WeNanoApp.currentLocationObject != null }
        var intent: Intent? = null
        SpotHelper.getSpotAnnotation(WeNanoApp.sPrefs.deviceID, spot, true) { annotation ->
            FirebaseHelper().getSubscribedSpot(spot.spotAccount) { subscription ->
                intent = Intent(screen, SpothubActivity::class.java).putExtra("spotAnnotation", annotation)
                    .putExtra("spotChat", SpotChat(spot, null, 0.0, false)).putExtra("spotChatSubscription", subscription)
            }
        }
        waitFor("the hub's extras") { intent != null }
        val hub = launch(intent!!) as SpothubActivity
        hub.findViewById<View>(R.id.spothub_selection_marketplace).performClick()
        return hub
    }

    /** Taps "list item" on the market tab: the listing form for a new item. */
    private fun newListing(hub: SpothubActivity): ListItemActivity {
        waitFor("the market's label") { text(hub, R.id.spothub_infolabel) == "List your item now!" }
        hub.findViewById<View>(R.id.spothub_list_marketitem_btn).performClick()
        return next(hub) as ListItemActivity
    }

    /** Taps the item in the market list, then the popup's edit button: the listing form for that item. */
    private fun editListing(hub: SpothubActivity, title: String): ListItemActivity {
        rows(hub.findViewById(R.id.spothub_itemlist), 1).single { text(it, R.id.marketitem_title) == title }.performClick()
        popup(R.id.viewitem_title, title).findViewById<View>(R.id.viewitem_edit_btn).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
        return next(hub) as ListItemActivity
    }

    /** The library picker hands back a picture the device holds. */
    private fun pickPicture(form: ListItemActivity) {
        form.findViewById<View>(R.id.add_marketitem_fromlibrary_btn).performClick()
        val pick = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "bicycle.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") })!!
        app.contentResolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun fill(form: Activity, title: String, description: String, price: String) {
        form.findViewById<EditText>(R.id.add_marketitem_title_et).setText(title)
        form.findViewById<EditText>(R.id.add_marketitem_shortdescription_et).setText(description)
        form.findViewById<EditText>(R.id.add_marketitem_price_et).setText(price)
        form.findViewById<View>(R.id.add_marketitem_confirm_btn).performClick()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun error(a: Activity, id: Int) = a.findViewById<EditText>(id).error?.toString()

    private fun rows(list: RecyclerView, count: Int): List<View> {
        waitFor("$count rows") { list.adapter?.itemCount == count }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun popup(header: Int, wanted: String? = null): View {
        var view: View? = null
        waitFor("popup ${wanted ?: ""}") {
            view = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.contentView
            view?.findViewById<TextView>(header) != null && (wanted == null || text(view!!, header) == wanted)
        }
        return view!!
    }

    // ---- the jobs ----

    @Test
    fun jSH20_jLI1_listANewItem_payingTheListingFee() {
        val spot = spot()
        fund(me.accountID, "1", "A1".repeat(32))
        val form = newListing(market(spot))
        assertEquals("List Item For Sale", text(form, R.id.add_marketitem_header))
        pickPicture(form)
        fill(form, "Bicycle", "A red bicycle, barely used", "2.5")
        val ask = popup(R.id.confirmpopup_description, "Do you want to pay 0.001 Nano to list this item for sale now?")
        ask.findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertTrue(File(FirebaseStorage.folder(), "marketItem/${form.marketItem.marketItemID}.png").exists())   // the picture went up first
        assertTrue(db.collection("marketItems").get().result.isEmpty)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the listing") { !db.collection("marketItems").get().result.isEmpty }
        assertEquals("Bicycle", doc("marketItems/${form.marketItem.marketItemID}").getString("title"))
        val fee = NanoNode.handle(JSONObject().put("action", "pending").put("account", "nano_3wenanohnrowkhich3ushzx9h7o9jq1dr5s8gfn1o1exo9qykirhwtu3d73k").put("threshold", "1"))
            .getJSONObject("blocks").let { b -> b.keys().asSequence().map { b.getString(it) }.toList() }
        assertEquals(listOf(NanoAmount.ofNano("0.001").toRaw().toBigInteger().toString()), fee)   // the listing fee, to WeNano
    }

    @Test
    fun jLI2_updateMyListing() {
        val spot = spot()
        listed(spot, me, "item1")
        val form = editListing(market(spot), "Bicycle")
        assertEquals("Update Listing", text(form, R.id.add_marketitem_header))
        assertEquals("2.0 Nano", text(form, R.id.add_marketitem_price_et))
        fill(form, "Blue bicycle", "A blue bicycle, freshly painted", "3")
        waitFor("the update") { form.isFinishing }
        val item = doc("marketItems/item1")
        assertEquals("Blue bicycle", item.getString("title"))
        assertEquals("A blue bicycle, freshly painted", item.getString("description"))
        assertEquals(3.0, item.getDouble("price")!!, 0.0)
        assertEquals(true, item.getBoolean("active"))
    }

    @Test
    fun jLI3_theSpotsHostRemovesAListing() {
        val spot = spot(host = me)
        listed(spot, bob, "item2")
        val hub = market(spot)
        val form = editListing(hub, "Bicycle")
        assertEquals("Moderate Listing", text(form, R.id.add_marketitem_header))
        assertFalse(form.findViewById<View>(R.id.add_marketitem_title_et).isEnabled)
        assertEquals(View.INVISIBLE, form.findViewById<View>(R.id.add_marketitem_confirm_btn).visibility)
        form.findViewById<View>(R.id.add_marketitem_remove).performClick()
        waitFor("the removal") { form.isFinishing }
        assertEquals(false, doc("marketItems/item2").getBoolean("active"))
        assertEquals("Bicycle", doc("marketItems/item2").getString("title"))
    }

    @Test
    fun theHubsGate_fiveActiveItems_andOutOfRange() {
        val spot = spot()
        (1..5).forEach { listed(spot, me, "item$it") }
        val hub = market(spot)
        waitFor("the limit") { text(hub, R.id.spothub_infolabel) == "You can max have 5 active items for sale at the same time" }
        assertFalse(hub.findViewById<View>(R.id.spothub_list_marketitem_btn).isEnabled)
        // a spot 1.1 km away, beyond 3 x its 100 m range
        val far = market(spot(atLat = lat + 0.01))
        far.findViewById<View>(R.id.spothub_list_marketitem_btn).performClick()
        assertEquals("You need to be within 3x range of the Spot to list an item at this SpotMarket",
            text(popup(R.id.popupalert_header, "Out Of Range!"), R.id.popupalert_description))
        assertTrue(shadowOf(far).nextStartedActivity == null)
    }

    @Test
    fun listingChecks_eachShowsItsMessage() {
        val spot = spot()
        fund(me.accountID, "0.0005", "A1".repeat(32))
        val form = newListing(market(spot))
        fill(form, "Bicycle", "A red bicycle, barely used", "2.5")
        assertEquals("Listing requires an image, add one before continuing", text(form, R.id.add_marketitem_status))
        pickPicture(form)
        fill(form, "Bik", "A red bicycle, barely used", "2.5")
        assertEquals("Between 4 and 50 characters", error(form, R.id.add_marketitem_title_et))
        fill(form, "Bicycle", "A red bicycle", "2.5")
        assertEquals("Between 4 and 500 characters", error(form, R.id.add_marketitem_shortdescription_et))
        fill(form, "Bicycle", "A red bicycle, barely used", "")   // no price: the same message (it crashed on toDouble before)
        assertEquals("Minimum price is 0.01 Nano", error(form, R.id.add_marketitem_price_et))
        form.findViewById<EditText>(R.id.add_marketitem_price_et).error = null   // typing clears the mark on a device
        fill(form, "Bicycle", "A red bicycle, barely used", "0.005")
        assertEquals("Minimum price is 0.01 Nano", error(form, R.id.add_marketitem_price_et))
        // the fee is 0.001 Nano and alice holds 0.0005
        fill(form, "Bicycle", "A red bicycle, barely used", "2.5")
        popup(R.id.confirmpopup_description).findViewById<View>(R.id.confirmpopup_confirm_btn).performClick()
        waitFor("the balance check") { text(form, R.id.add_marketitem_status) == "Listing failed, balance too low" }
        assertTrue(db.collection("marketItems").get().result.isEmpty)
    }
}
