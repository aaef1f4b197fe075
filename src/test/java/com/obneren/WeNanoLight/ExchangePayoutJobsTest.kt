/*
 * Drives the app's exchange and payout flows end to end under Robolectric, clicking through real
 * activities and then checking what landed in Firestore, in the servers objects and on the
 * NanoNode ledger. setUp starts StandIns and secures the device before each test, and tearDown
 * stops them again and restores the phone verification policy. The screen helpers walk from the
 * splash screen to the dashboard by following each started intent, so every test depends on the
 * app's launch chain. The payout tests share a fixed order of calls: hostSpot makes the spot,
 * requestPayout records lastMedia, and approvalScreen reads lastMedia back.
 */
package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.firestore.FirebaseFirestore
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.info
import com.obneren.WeNanoLight.Fixtures.launch
import com.obneren.WeNanoLight.Fixtures.pendingTo
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.raw
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Spot.SpotCreator
import java.math.BigInteger
import java.time.Duration
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import nano.node.NanoNode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystem

/** Exchange jobs (ExchangeActivity against the ChangeNOW, MoonPay and backend stand-ins) and the payout screens. */
@RunWith(RobolectricTestRunner::class)
class ExchangePayoutJobsTest {
    /**
     * Sixty-four hex characters, which is 32 bytes; me is the account Fixtures.account derives
     * from it, and the tests pass the same seed to registerUser and fund.
     */
    private val mySeed = "A1".repeat(32)
    private val me = Fixtures.account(mySeed)
    /**
     * The assertions read documents and queries from this shared instance directly, alongside the
     * doc helper.
     */
    private val store = FirebaseFirestore.getInstance()
    /**
     * A fixed receive address for the sell tests; sellForm types it, and the sell test checks that
     * it comes back as the trade's payoutAddress.
     */
    private val btcAddress = "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq"

    /**
     * Runs before each test; the matching teardown sits further down, next to the policy value it
     * restores.
     */
    @Before
    fun setUp() {
        StandIns.start()
        Fixtures.secureDevice()
    }

    // --- the device ---

    /** The next screen [from] started (the system's permission request, which the device answers itself, passed over). */
    private fun nextIntent(from: Activity): Intent {
        var intent: Intent? = null
        waitFor("a screen started from ${from.javaClass.simpleName}") {
            // Drains every intent the activity has started so far, oldest first, and keeps the
            // first one that is not a permission request. Drained intents are gone, so a later
            // call sees only newer starts. If nothing qualifies yet, waitFor tries again.
            intent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
            intent != null
        }
        // Not null here, because the waitFor condition passes only once intent has been set.
        return intent!!
    }

    /**
     * Launches whatever screen [from] started next, so each call consumes one started intent.
     */
    private fun next(from: Activity) = launch(nextIntent(from))

    /** From the launcher through the dashboard and the wallet to the exchange screen. */
    private fun exchange(): ExchangeActivity {
        // Starts at the splash screen and follows each next screen until the dashboard appears,
        // however many screens come in between.
        var screen = launch(Intent(Intent.ACTION_MAIN).setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".SplashscreenActivity"))
        while (screen !is DashboardActivity) screen = next(screen)
        screen.findViewById<View>(R.id.dashboard_wallet_btn).performClick()
        val wallet = next(screen)
        // The wallet's MoonPay button leads to ExchangeActivity; the cast fails the test if any
        // other screen opens.
        wallet.findViewById<View>(R.id.wallet_buywithmoonpay_btn).performClick()
        return next(wallet) as ExchangeActivity
    }

    /** Sell: the chip, a currency's range, an amount and a receive address typed. */
    private fun sellForm(ex: ExchangeActivity, amount: String, address: String) {
        // Switches only when the screen is in buy mode, so calling sellForm again on a sell screen
        // keeps the mode and just retypes both fields.
        if (ex.isBuy) ex.findViewById<View>(R.id.exchange_selection_sell).performClick()
        waitFor("sell currencies") { ex.findViewById<Spinner>(R.id.exchange_spinner_receive).adapter?.count ?: 0 > 0 }
        // The hint shows the range for the selected currency; waiting on it makes sure the range
        // answer has arrived before amounts are typed and checked.
        waitFor("range") { ex.findViewById<EditText>(R.id.exchange_send_amount).hint.toString() == "min 1.90476191" }
        assertEquals("Sell Nano", text(ex, R.id.exchange_header))
        assertEquals("BTC", ex.selectedCurrency!!.ticker)
        ex.findViewById<EditText>(R.id.exchange_send_amount).setText(amount)
        ex.findViewById<EditText>(R.id.exchange_receive_address).setText(address)
        // Runs pending work so that the amount and address watchers act before the caller checks
        // the status label or the button.
        Fixtures.idle()
    }

    // --- jobs ---

    @Test
    fun buyNanoViaChangeNow_pickCurrency_rangeAndEstimate_exchangeStarted_recordedAsActivity() {
        Fixtures.registerUser(mySeed, "alice")
        val ex = exchange()
        assertEquals("Buy Nano", text(ex, R.id.exchange_header))
        assertEquals(me, text(ex, R.id.exchange_receive_address))
        val spinner = ex.findViewById<Spinner>(R.id.exchange_spinner_send)
        waitFor("buy currencies") { spinner.adapter?.count ?: 0 > 0 }
        // The order of this list matters: setSelection(1) below means ETH only because ETH is
        // second.
        assertEquals(listOf("BTC", "ETH", "USDT", "LTC", "XMR"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        // The first currency's range is asked several times (the list is loaded twice, and the spinner's first selection);
        // a person picks another once the screen has settled, so no late BTC answer overwrites ETH's.
        waitFor("BTC range") { ex.selectedCurrency?.ticker == "BTC" && ex.findViewById<EditText>(R.id.exchange_send_amount).hint.toString() == "min 0.00004652" }
        // A pause of 1.5 s of real time, polled through waitFor, so that the screen's outstanding
        // range requests finish before the selection changes.
        val look = System.currentTimeMillis() + 1500
        waitFor("a look at the screen") { System.currentTimeMillis() > look }

        spinner.setSelection(1)   // ETH
        val amount = ex.findViewById<EditText>(R.id.exchange_send_amount)
        waitFor("ETH range") { amount.hint.toString() == "min 0.00086957" }
        assertEquals("ETH", ex.selectedCurrency!!.ticker)
        // With the rate the formula below uses: 0.01 × 2300 = 23, then × 0.995 = 22.885, then ÷
        // 1.05 = 21.7952380…, which shows cut to eight places as 21.79523809.
        amount.setText("0.01")
        // 0.01 ETH * 2300 * 0.995 / 1.05
        waitFor("estimate") { text(ex, R.id.exchange_receive_amount) == "21.79523809 NANO - (estimated amount)" }

        ex.findViewById<View>(R.id.exchange_swap_button).performClick()
        val status = nextIntent(ex)
        // single() fails unless exactly one exchange was created, so one click must make one
        // trade; its JSON is what the app sent.
        val trade = servers.Exchange.exchanges.values.single().json
        assertEquals("eth", trade.getString("fromCurrency")); assertEquals("nano", trade.getString("toCurrency"))
        assertEquals(0.01, trade.getDouble("fromAmount"), 0.0)
        assertEquals(me, trade.getString("payoutAddress"))
        assertEquals(Intent.ACTION_VIEW, status.action)
        assertEquals("https://changenow.io/exchange/txs/" + trade.getString("id"), status.dataString)
        // The activity document is keyed by the trade id, which ties the app's record to the
        // exchange that was created.
        val activity = doc("activities/" + trade.getString("id"))
        assertEquals(me, activity.getString("account"))
        assertEquals("Bought Nano", activity.getString("title"))
        assertEquals("Sent 0.01 eth to ChangeNOW", activity.getString("message"))
        // Once an exchange has started, the amount field is cleared and the swap button is
        // clickable again for a new trade.
        assertEquals("", text(ex, R.id.exchange_send_amount))
        assertTrue(ex.findViewById<View>(R.id.exchange_swap_button).isClickable)
    }

    @Test
    fun sellNanoViaChangeNow_sentToPayinBehindBiometricPrompt_recorded() {
        Fixtures.registerUser(mySeed, "alice")
        // Funds 5 Nano, so selling 2.5 leaves 2.5; the account balance check below relies on this.
        fund(me, "5", mySeed)
        val ex = exchange()
        sellForm(ex, "2.5", btcAddress)
        waitFor("estimate") { text(ex, R.id.exchange_receive_amount).endsWith("BTC - (estimated amount)") }
        // An empty status label means neither the address check nor the range check flagged the
        // form.
        assertEquals("", text(ex, R.id.exchange_status_label))

        ex.findViewById<View>(R.id.exchange_swap_button).performClick()
        val confirm = popup(R.id.confirmpopup_description)
        assertEquals("Do you want to exchange 2.5 Nano for Bitcoin?", confirm.findViewById<TextView>(R.id.confirmpopup_description).text.toString())
        confirm.findViewById<Button>(R.id.confirmpopup_confirm_btn).performClick()
        // The send waits on the biometric prompt; only a successful authentication lets the block
        // go out.
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        val sent = popup(R.id.standardpopup_header, "Transaction Sent!")
        assertEquals("You have successfully sent 2.5 Nano to ChangeNow for btc",
            sent.findViewById<TextView>(R.id.standardpopup_description).text.toString())

        val trade = servers.Exchange.exchanges.values.single().json
        assertEquals(btcAddress, trade.getString("payoutAddress"))
        assertEquals(me, trade.getString("refundAddress"))
        val payin = trade.getString("payinAddress")
        // pendingTo lists the blocks waiting at the pay-in address, keyed by hash. There must be
        // exactly one, and it must carry 2.5 in raw units.
        val blocks = pendingTo(payin)
        assertEquals(1, blocks.length())
        val hash = blocks.keys().next()
        assertEquals(raw("2.5").toString(), blocks.getString(hash))
        // 5 funded minus 2.5 sent leaves 2.5 on my account.
        assertEquals(raw("2.5"), BigInteger(info(me).getString("balance")))
        assertEquals(payin, doc("transactions/$hash").getString("receiver"))
        // The activity for the send is keyed by the hash followed by my account, while the
        // exchange's own activity is keyed by the trade id.
        assertEquals("-2.5 Nano", doc("activities/$hash$me").getString("amount"))
        assertEquals("ChangeNow Exchange", doc("activities/" + trade.getString("id")).getString("title"))
    }

    @Test
    fun exchangeChecks_eachShowsItsMessage_andTheSwapButtonComesBack() {
        Fixtures.registerUser(mySeed, "alice")
        // Funds 2 Nano, so 3 fails the balance check, while 1.5 passes it but is below the sell
        // minimum.
        fund(me, "2", mySeed)
        val ex = exchange()
        val swap = ex.findViewById<Button>(R.id.exchange_swap_button)
        // A selected currency means the buy list has loaded.
        waitFor("buy currencies") { ex.selectedCurrency != null }

        // Buy with no amount, or one that is no number: nothing is started, and no crash.
        ex.findViewById<EditText>(R.id.exchange_send_amount).setText("")
        swap.performClick(); Fixtures.idle()
        ex.findViewById<EditText>(R.id.exchange_send_amount).setText("abc")
        swap.performClick(); Fixtures.idle()
        // Neither the empty amount nor the non-numeric one reached the exchange service, and the
        // button stays usable.
        assertTrue(servers.Exchange.exchanges.isEmpty())
        assertTrue(swap.isClickable)

        // Sell: an invalid receive address is refused as typed.
        sellForm(ex, "1.95", "not-a-btc-address")
        waitFor("address check") { text(ex, R.id.exchange_status_label) == "This is not a valid address" }
        // An invalid address disables the swap button itself, while the later checks leave it
        // clickable after a refused click.
        assertFalse(swap.isEnabled)
        // More than the balance.
        sellForm(ex, "3", btcAddress)
        // Retyping a valid address enables the button again, so the balance check runs on the
        // click that follows.
        waitFor("address ok") { swap.isEnabled }
        swap.performClick()
        waitFor("balance check") { text(ex, R.id.exchange_status_label) == "Your balance is below the the amount you are trying exchange" }
        assertTrue(swap.isClickable)
        // Below ChangeNOW's minimum: the exchange is refused.
        sellForm(ex, "1.5", btcAddress)
        // 1.5 lies under the sell range hint of min 1.90476191, so the estimate field reports the
        // minimum instead of an amount.
        waitFor("estimate") { text(ex, R.id.exchange_receive_amount) == "Below minimum send amount" }
        swap.performClick()
        waitFor("refusal") { text(ex, R.id.exchange_status_label) == "Unable to initiate Exchange. Try again later." }
        assertTrue(swap.isClickable)
        assertTrue(servers.Exchange.exchanges.isEmpty())
    }

    @Test
    fun buyWithMoonPay_backendSignsTheUrl_theSignedUrlOpens() {
        Fixtures.registerUser(mySeed, "alice")
        val ex = exchange()
        ex.findViewById<View>(R.id.exchange_buy_btn).performClick()
        val open = nextIntent(ex)
        assertEquals(Intent.ACTION_VIEW, open.action)
        val url = open.dataString!!
        // Everything before the signature parameter is the URL the app built; the signature is
        // checked against it separately.
        val unsigned = url.substringBefore("&signature=")
        assertEquals("https://buy.moonpay.io?apiKey=YOUR_MOONPAY_API_KEY&currencyCode=nano&colorCode=%2347BF95&walletAddress=$me&showWalletAddressForm=true", unsigned)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(servers.Backend.moonPaySecret.toByteArray(), "HmacSHA256")) }
        // The signed text runs from the question mark to the end, so the MAC covers the query
        // string with its leading question mark but not the host. It is keyed with
        // Backend.moonPaySecret and Base64-encoded.
        val expected = Base64.getEncoder().encodeToString(mac.doFinal(unsigned.substring(unsigned.indexOf('?')).toByteArray()))
        // getQueryParameter decodes the parameter value, so it compares with the Base64 text as
        // produced.
        assertEquals(expected, Uri.parse(url).getQueryParameter("signature"))
    }

    // --- the host approves or rejects a payout request ---

    /** The host's spot, made through the backend, paid in by genesis and received by the backend. */
    private fun hostSpot(host: User, payIn: Boolean = true, restricted: Boolean = false): Spot {
        // Sets the host as the current user before the create call.
        UserManager.user = host
        var address: String? = null
        // Success stores the new spot's address for the wait below; failure fails the test with
        // the error.
        SpotCreator(API(RuntimeEnvironment.getApplication())).create("Fountain", 1.0, 0.1, 1, 59.91, 10.75, 100, 1, true, "Teleport",
            restricted, false, "", "", false, false, false, false, false, { address = it }, { throw AssertionError(it) })
        waitFor("spots/create") { address != null }
        // Without a pay-in, the spot is only activated and then read back; let drops
        // activateSpot's result. The spot is left with no balance, which the payout-check test
        // relies on.
        if (!payIn) return FirebaseHelper().activateSpot(address!!).let { FirebaseHelper.getSpotInfoFromDB(doc("spots/" + address)) }
        // Pays 1 Nano into the spot; with a 0.1 payout, one payout leaves 0.9, as the collect test
        // checks.
        fund(address!!, "1")
        FirebaseHelper().activateSpot(address!!)
        val spot = FirebaseHelper.getSpotInfoFromDB(doc("spots/" + address))
        // The wait below ends only once the spot's balance on the ledger equals 1 Nano in raw,
        // meaning the pending pay-in was received.
        ServerRequest(RuntimeEnvironment.getApplication()).checkPendingServer(spot)
        waitFor("the pay-in received") { info(address!!).optString("balance") == raw("1").toString() }
        return spot
    }

    /** The finder asks for a payout with a picture, through FirebaseHelper as SendPayoutRequestActivity does. */
    private fun requestPayout(spot: Spot, finder: User, host: User) {
        // The request is made as the finder; the current user is then switched back to the host,
        // who approves it.
        UserManager.user = finder
        var done = false
        FirebaseHelper().setMedia(SpotMedia("media-" + System.nanoTime(), "payoutRequests/fountain.jpg", "image", spot, finder.person, "finder-device",
            System.currentTimeMillis() / 1000.0, LatLng(59.91, 10.75), 0, 0.0, 0, true, false, false, "at the fountain"))
        // The newest gallery document is taken to be the media just written, so this relies on
        // last() being the one setMedia added.
        val media = store.collection("spots").document(spot.spotAccount).collection("gallery").get().result.documents.last().id
        FirebaseHelper().requestPayoutVerification(spot, LatLng(59.91, 10.75), true, media, false) { done = it }
        waitFor("the request") { done }
        UserManager.user = host
        // lastMedia carries the id into approvalScreen, so requestPayout must run before each
        // approvalScreen call.
        lastMedia = media
    }
    private var lastMedia = ""

    /** The approval screen, opened with the extras the mod chat puts when the host taps the request. */
    private fun approvalScreen(spot: Spot): ApprovePayoutActivity {
        var intent: Intent? = null
        val fb = FirebaseHelper()
        // Reads back the media and the finder's verification request, then builds the intent with
        // the same three extras; intent is set only inside the inner callback, once both reads
        // have answered.
        fb.getSpotMedia(spot, lastMedia) { media ->
            fb.getPayoutVerificationRequest(media!!.owner, spot) { request ->
                intent = Intent(RuntimeEnvironment.getApplication(), ApprovePayoutActivity::class.java)
                    .putExtra("spotMedia", media).putExtra("spot", spot).putExtra("verificationRequest", request)
            }
        }
        waitFor("the request's extras") { intent != null }
        val screen = launch(intent!!) as ApprovePayoutActivity
        // The approve button reads Approve Payout only after the spot's balance has loaded, which
        // marks the screen as ready.
        waitFor("the spot's balance") { text(screen, R.id.approve_payout_approve_btn) == "Approve Payout" }
        return screen
    }

    @Test
    fun approveOrRejectAPayoutRequest_paysOut_refusalShowsTheServersReason_rejectDeletes() {
        // The finder is registered without signing in, so the host stays the signed-in user for
        // the approval screen.
        val finder = Fixtures.registerUser("C3".repeat(32), "Finder", signIn = false)
        val host = Fixtures.registerUser("B2".repeat(32), "Host")
        val spot = hostSpot(host)
        val requests = store.collection("spots").document(spot.spotAccount).collection("verificationRequest")

        requestPayout(spot, finder, host)
        // The verificationID is read now because the request document is deleted once the payout
        // is approved.
        val verificationID = requests.document(finder.accountID).get().result.getString("verificationID")!!
        var screen = approvalScreen(spot)
        assertEquals("Do you want to approve this payout request and pay the user?", text(screen, R.id.approve_payout_description))
        screen.findViewById<View>(R.id.approve_payout_approve_btn).performClick()
        val paid = popup(R.id.popupalert_header, "Payed Out!")
        assertEquals("Payout request was approved and payed out", paid.findViewById<TextView>(R.id.popupalert_description).text.toString())
        val payout = store.collection("spotPayOuts").whereEqualTo("spotAccount", spot.spotAccount).get().result.documents.single()
        val hash = payout.getString("payoutHash")!!
        // Reads the payout block straight from NanoNode; its link must be the finder's account and
        // its amount 0.1 in raw.
        val block = NanoNode.handle(JSONObject().put("action", "block_info").put("hash", hash).put("json_block", "true"))
        assertEquals(finder.accountID, block.getJSONObject("contents").getString("link_as_account"))
        assertEquals(raw("0.1").toString(), block.getString("amount"))
        assertEquals(spot.spotAccount, doc("transactions/$hash").getString("sender"))
        assertTrue(doc("spots/${spot.spotAccount}/approvedPayouts/$verificationID").exists())
        assertFalse(requests.document(finder.accountID).get().result.exists())
        paid.findViewById<Button>(R.id.popupalert_mainbtn).performClick()
        // Dismissing the alert finishes the approval screen.
        assertTrue(screen.isFinishing)

        // The same finder again the same day: the backend refuses, and its reason is shown.
        requestPayout(spot, finder, host)
        screen = approvalScreen(spot)
        screen.findViewById<View>(R.id.approve_payout_approve_btn).performClick()
        // A refusal shows an AlertDialog instead of the Payed Out popup, and the button is reset
        // for another attempt.
        waitFor("the refusal") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Payout failed with error: Already payed out from this spot, try again later",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Approve Payout", text(screen, R.id.approve_payout_approve_btn))
        assertTrue(screen.findViewById<View>(R.id.approve_payout_approve_btn).isEnabled)

        // Reject: the request is deleted and the mod chat is told; nothing is paid.
        screen.findViewById<View>(R.id.approve_payout_reject_btn).performClick()
        Fixtures.idle()
        assertTrue(screen.isFinishing)
        assertFalse(requests.document(finder.accountID).get().result.exists())
        val note = store.collection("spots").document(spot.spotAccount).collection("modchatMessages").get().result.documents
            .map { it.getString("message") }
        assertTrue(note.toString(), "payout request was rejected" in note)
        // There is still exactly one payout for the spot, because the refusal and the rejection
        // paid nothing.
        assertEquals(1, store.collection("spotPayOuts").whereEqualTo("spotAccount", spot.spotAccount).get().result.size())
    }

    @Test
    fun approveARequestThatIsGone_saysSo_andTheButtonComesBack() {
        val finder = Fixtures.registerUser("C3".repeat(32), "Finder", signIn = false)
        val host = Fixtures.registerUser("B2".repeat(32), "Host")
        val spot = hostSpot(host)
        requestPayout(spot, finder, host)
        val screen = approvalScreen(spot)
        // Deleting the request after the screen has opened leaves the approval with nothing to
        // find.
        FirebaseHelper().deletePayoutVerificationRequest(spot, finder.person); Fixtures.idle()   // another moderator rejected it
        screen.findViewById<View>(R.id.approve_payout_approve_btn).performClick()
        // shownDialog(null) accepts any dialog that is showing.
        assertEquals("The payout request could not be found", shownDialog(null).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("Approve Payout", text(screen, R.id.approve_payout_approve_btn))
        assertTrue(screen.findViewById<View>(R.id.approve_payout_approve_btn).isEnabled)
    }

    // --- verify my phone by an SMS code, on the way to a payout in the spot hub ---

    /** The app's start as the signed-in user, standing at the spot; then the hub opened with the extras the chat list puts. */
    private fun hub(spot: Spot, lat: Double = 59.91): SpothubActivity {
        val app = RuntimeEnvironment.getApplication()
        // Location permission is granted before launch so the app can take the simulated fix
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var screen = launch(Intent(Intent.ACTION_MAIN).setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".SplashscreenActivity"))
        while (screen !is DashboardActivity) screen = next(screen)
        SystemClock.sleep(1000)   // the app takes a fix at most once a second
        val gps = Location(LocationManager.GPS_PROVIDER).apply {
            // The fix is stamped with the shadow clock's current time and elapsed realtime, so it
            // reads as fresh.
            latitude = lat; longitude = 10.75; time = ShadowSystem.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(gps)
        // Waits until the app's own current location carries the simulated latitude, so that a fix
        // at 59.92 is in place before the hub opens.
        waitFor("a location fix") { WeNanoApp.currentLocationObject?.latitude == lat }
        return launch(Fixtures.hubIntent(screen, spot)) as SpothubActivity
    }

    private fun shownDialog(after: android.app.Dialog?): AlertDialog {
        // The check compares identity with [after]: a newer dialog must be showing. Passing the
        // previous dialog waits for the one that replaces it.
        waitFor("a dialog") { ShadowDialog.getLatestDialog().let { it !== after && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Types [text] into the dialog's field and submits it. */
    private fun submit(d: AlertDialog, text: String) {
        // The text field is found by its tag in the dialog's window.
        d.window!!.decorView.findViewWithTag<TextInputEditText>("textInputEditTextTag").setText(text)
        // The positive button must be enabled once text is typed; otherwise the test fails here
        // instead of clicking a disabled button.
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun verifyMyPhoneBySmsCode_wrongCodeRefused_rightCodePasses() {
        UserManager.user = Fixtures.registerUser("B2".repeat(32), "Host")
        var address: String? = null
        // The spot is created as the host and activated without any funding; this test covers only
        // the phone verification path.
        SpotCreator(API(RuntimeEnvironment.getApplication())).create("Fountain", 1.0, 0.1, 7, 59.91, 10.75, 100, 1, true, "Open",
            false, false, "", "", false, false, false, false, false, { address = it }, { throw AssertionError(it) })
        waitFor("spots/create") { address != null }
        FirebaseHelper().activateSpot(address!!)
        val user = Fixtures.registerUser(mySeed, "alice")
        // UserManager.user is cleared before the app starts from the splash screen.
        UserManager.user = null
        val hub = hub(FirebaseHelper.getSpotInfoFromDB(doc("spots/" + address)))
        val payoutBtn = hub.findViewById<View>(R.id.spothub_bottom_payout_btn)

        fun askForCode(before: android.app.Dialog?): AlertDialog {
            payoutBtn.performClick()
            val phone = shownDialog(before)
            assertTrue(message(phone).startsWith("For security reason we need to verify"))
            // Cleared before submitting, so the wait below sees only the code sent for this
            // request.
            servers.Phone.lastCode = null
            submit(phone, "+4741234567")
            waitFor("the SMS") { servers.Phone.lastCode != null }
            return shownDialog(phone)
        }
        // A wrong code is refused, and the payout can be tried again.
        var code = askForCode(null)
        val right = servers.Phone.lastCode!!
        // Replaces each character with the next one, with 9 wrapping to 0, so every place of a
        // digit code differs; for example, 4710 becomes 5821.
        submit(code, right.map { if (it == '9') '0' else it + 1 }.joinToString(""))
        val refused = shownDialog(code)
        assertEquals("SMS verification failed with Wrong code", message(refused))
        // After a refusal, the payout button stays enabled and the account is not marked verified.
        assertTrue(payoutBtn.isEnabled)
        assertFalse(user.accountID in servers.Phone.verified)

        // The right code passes: verified at the service, and the payout is offered.
        code = askForCode(refused)
        // askForCode was given the refused dialog, so it waited for a new phone dialog, and
        // lastCode now holds the fresh code.
        submit(code, servers.Phone.lastCode!!)
        assertEquals("You are now verified, and ready to get your first payout", message(shownDialog(code)))
        assertTrue(user.accountID in servers.Phone.verified)
    }

    // --- collect a spot's payout in the spot hub ---

    private val policy = servers.Phone.shouldVerify
    /**
     * Restores the shouldVerify value that policy captured when this test instance was built; this
     * is needed because phoneVerifiedOnce changes it on the shared servers.Phone object.
     */
    @After
    fun tearDown() {
        StandIns.stop()
        servers.Phone.shouldVerify = policy
    }

    /** The phone service asks for one verification, which [user] passed earlier. */
    private fun phoneVerifiedOnce(user: User) {
        servers.Phone.shouldVerify = Consts.ONCE
        synchronized(servers.Phone) { servers.Phone.verified.add(user.accountID) }
    }


    /** Taps payout and waits with the clock running: the hub samples the location once a second, ten times. */
    private fun tapPayout(hub: SpothubActivity, done: () -> Boolean) {
        hub.findViewById<View>(R.id.spothub_bottom_payout_btn).performClick()
        // Gives the payout up to 60 s of real time. Each turn advances the main looper by 250 ms
        // of shadow time and sleeps 20 ms, so the hub's timed location samples get to run.
        val end = System.currentTimeMillis() + 60000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for the payout")
            Thread.sleep(20)
        }
    }

    /**
     * The button text, the status text and whether the button is enabled, compared as one list.
     */
    private fun payoutStatus(hub: SpothubActivity) = listOf(text(hub, R.id.spothub_bottom_payout_btn), text(hub, R.id.spothub_bottom_payouttext),
        hub.findViewById<View>(R.id.spothub_bottom_payout_btn).isEnabled)

    /**
     * All payout documents recorded for the spot.
     */
    private fun payouts(spot: Spot) = store.collection("spotPayOuts").whereEqualTo("spotAccount", spot.spotAccount).get().result.documents

    @Test
    fun collectASpotsPayoutInRange_attestedAndPaidFromTheSpot_recorded() {
        val spot = hostSpot(Fixtures.registerUser("B2".repeat(32), "Host"))
        val user = Fixtures.registerUser(mySeed, "alice")
        UserManager.user = null
        phoneVerifiedOnce(user)
        Fixtures.playServices()
        val hub = hub(spot)
        // Nothing has been paid from the spot yet; after the payout this reads 0.1.
        assertEquals("Paid out 0.0 Nano", text(hub, R.id.spothub_payedout))
        waitFor("the payout offer") { payoutStatus(hub) == listOf("Get Payout", "pays out 0.1 Nano", true) }

        tapPayout(hub) { payouts(spot).isNotEmpty() && text(hub, R.id.spothub_payedout) == "Paid out 0.1 Nano" }
        // The answer leaves "Processing": paid a moment ago, the next payout is a day away.
        waitFor("the status after the payout") { payoutStatus(hub).let { it[0] == "No Payout" && it[2] == false && (it[1] as String).startsWith("wait ") } }
        val payout = payouts(spot).single()
        assertEquals(me, payout.getString("account"))
        // The latitude is stored as text and matches the simulated fix.
        assertEquals("59.91", payout.getString("latitude"))
        val hash = payout.getString("payoutHash")!!
        // A real block on the node: the spot sent 0.1 to me, waiting in my account.
        val block = NanoNode.handle(JSONObject().put("action", "block_info").put("hash", hash).put("json_block", "true"))
        assertEquals(spot.spotAccount, block.getString("block_account"))
        assertEquals(me, block.getJSONObject("contents").getString("link_as_account"))
        assertEquals(raw("0.1").toString(), pendingTo(me).getString(hash))
        // The 1 Nano paid in, minus the 0.1 payout, leaves 0.9 on the spot.
        assertEquals(raw("0.9").toString(), info(spot.spotAccount).getString("balance"))
        waitFor("the app's record") { doc("transactions/$hash").exists() }
        assertEquals(spot.spotAccount, doc("transactions/$hash").getString("sender"))
        assertEquals(me, doc("transactions/$hash").getString("receiver"))
    }

    @Test
    fun payoutChecks_outOfRange_spotEmpty_cooledDown_eachShowsItsStatus() {
        // There is no pay-in, so once the user stands at the spot, the balance is the only reason
        // left to refuse.
        val spot = hostSpot(Fixtures.registerUser("B2".repeat(32), "Host"), payIn = false)
        val user = Fixtures.registerUser(mySeed, "alice")
        UserManager.user = null
        phoneVerifiedOnce(user)
        Fixtures.playServices()

        // About 1.1 km away from a spot that pays within 100 m.
        var hub = hub(spot, lat = 59.92)
        waitFor("out of range") { payoutStatus(hub) == listOf("No Payout", "out of range", false) }

        // At the spot, but nothing was paid into it.
        hub = hub(spot)
        waitFor("an empty spot") { payoutStatus(hub) == listOf("No Payout", "spotbalance too low", false) }

        // Paid from this spot on this device when it opened (the backend's own time stamp), less than a day ago.
        store.collection("spotPayOuts").add(hashMapOf("spotAccount" to spot.spotAccount, "account" to me, "deviceID" to "device0123456789",
            "payoutTime" to doc("spots/" + spot.spotAccount).get("timeStarted"))).result
        // The payout record added above has this account, a device id, and the spot's timeStarted
        // as its payoutTime, so the hub sees a payout less than a day old.
        hub = hub(spot)
        waitFor("the wait") { payoutStatus(hub).let { it[0] == "No Payout" && (it[1] as String).startsWith("wait ") } }
    }

    // --- ask a moderator for verification on a spot whose payouts are restricted ---

    @Test
    fun requestVerificationFromAModerator_requestAndModChatMessageWritten() {
        // The spot is restricted and unfunded: the bar first offers verification, and once the
        // user is verified it shows the empty-balance status.
        val spot = hostSpot(Fixtures.registerUser("B2".repeat(32), "Host"), payIn = false, restricted = true)
        val alice = Fixtures.registerUser(mySeed, "alice")
        UserManager.user = null
        val hub = hub(spot)
        // Not verified: the bottom bar offers the request instead of the payout.
        val ask = hub.findViewById<TextView>(R.id.spothub_bottom_verification_btn)
        waitFor("the verification offer") { ask.visibility == View.VISIBLE }
        assertEquals("Request Verification", ask.text.toString())
        assertEquals("not verified for payouts", text(hub, R.id.spothub_bottom_verificationtext))
        assertEquals(View.INVISIBLE, hub.findViewById<View>(R.id.spothub_bottom_payout_btn).visibility)
        ask.performClick()
        val confirm = popup(R.id.confirmpopup_header, "Request Verification")
        assertTrue(confirm.findViewById<TextView>(R.id.confirmpopup_description).text.startsWith("This Spot requires users to be verified by one of the"))
        confirm.findViewById<Button>(R.id.confirmpopup_confirm_btn).performClick()
        val requests = store.collection("spots").document(spot.spotAccount).collection("verificationRequest")
        waitFor("the request") { requests.document(me).get().result.exists() }
        val request = requests.document(me).get().result
        // The request stores the latitude of the simulated fix, and includesContent is false
        // because no media was attached.
        assertEquals(59.91, request.getDouble("latitude")!!, 0.0)
        assertEquals(false, request.getBoolean("includesContent"))
        val notes = store.collection("spots").document(spot.spotAccount).collection("modchatMessages").get().result.documents
        assertEquals(listOf("Requests to be verified for payouts"), notes.map { it.getString("message") })

        // A moderator verifies me while the hub is open: the payout controls replace the request.
        FirebaseHelper().togglePayoutVerification(spot, alice.person, true)
        // Toggling verification while the hub is open swaps the request button for the payout
        // controls without reopening the screen.
        waitFor("the payout controls") { hub.findViewById<View>(R.id.spothub_bottom_payout_btn).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, ask.visibility)
        waitFor("the payout status") { text(hub, R.id.spothub_bottom_payouttext) == "spotbalance too low" }
    }
}
