package com.obneren.WeNanoLight

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.hardware.biometrics.BiometricPrompt
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.qrcode.QRCodeReader
import com.obneren.WeNanoLight.Fixtures.balance
import com.obneren.WeNanoLight.Fixtures.doc
import com.obneren.WeNanoLight.Fixtures.fund
import com.obneren.WeNanoLight.Fixtures.info
import com.obneren.WeNanoLight.Fixtures.next
import com.obneren.WeNanoLight.Fixtures.pendingAmounts
import com.obneren.WeNanoLight.Fixtures.pendingTo
import com.obneren.WeNanoLight.Fixtures.popup
import com.obneren.WeNanoLight.Fixtures.raw
import com.obneren.WeNanoLight.Fixtures.startApp
import com.obneren.WeNanoLight.Fixtures.text
import com.obneren.WeNanoLight.Fixtures.waitFor
import nano.node.NanoNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

/** Wallet and payment jobs, from the app's start, against the Nano node stand-in. */
@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    /**
     * Seeds are 64 hex characters built by repeating a two-character pair; each distinct pair
     * gives a distinct account through Fixtures.account.
     */
    private val mySeed = "A1".repeat(32)
    private val me = Fixtures.account(mySeed)
    private val stranger = Fixtures.account("C3".repeat(32))
    /**
     * Tests write business documents into the store directly through this instance and query
     * transactions and activities from it.
     */
    private val store = FirebaseFirestore.getInstance()

    /**
     * Waits until background work from the test has gone quiet, so late callbacks cannot reach the
     * next test's main looper.
     */
    @After
    fun tearDown() = StandIns.stop()

    @Before
    fun setUp() {
        // Must run before anything touches Fixtures or the store, since it resets Firebase and
        // starts the node and the servers.
        StandIns.start()
        // The device has a screen lock and an enrolled fingerprint: the prompt is really shown.
        val app = RuntimeEnvironment.getApplication()
        // Replaces the id StandIns.start set, so this class's tests run with an id of their own.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d")   // a device has an id
        Fixtures.secureDevice()
    }

    // --- the device: looper, screens, scanner, biometric prompt ---

    private fun wallet(): WalletActivity {
        // Every job starts from the dashboard, as the app does on launch, rather than opening
        // WalletActivity directly.
        val dash = startApp()
        dash.findViewById<View>(R.id.dashboard_wallet_btn).performClick()
        return next(dash) as WalletActivity
    }

    /** Taps "scan" and answers the scanner's request the way the zxing capture screen does. */
    private fun scan(wallet: WalletActivity, contents: String) {
        wallet.findViewById<View>(R.id.wallet_scanqrcode_btn).performClick()
        // The scan button starts the capture screen for a result; its request code must be the one
        // IntentIntegrator listens for, or the result would not be read as a scan.
        val request = shadowOf(wallet).nextStartedActivityForResult
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode)
        // Reading nextStartedActivity also removes the capture intent from Robolectric's queue of
        // started activities, so the next screen read from that queue is the one the scan result
        // opens.
        assertEquals(request.intent, shadowOf(wallet).nextStartedActivity)   // the capture screen
        val result = Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
        // The extras use the same keys the zxing capture screen puts into its result, so the app
        // parses the result exactly as it would on a device.
        shadowOf(wallet).receiveResult(request.intent, Activity.RESULT_OK, result)
        Fixtures.idle()
    }

    /** The pay screen's popup "Do you want to send …" is confirmed, then the device's prompt is answered with a fingerprint. */
    private fun confirmAndAuthenticate(): String {
        val confirm = popup(R.id.confirmpopup_description)
        val question = confirm.findViewById<TextView>(R.id.confirmpopup_description).text.toString()
        confirm.findViewById<Button>(R.id.confirmpopup_confirm_btn).performClick()
        // The prompt appears only after the confirm click has been handled, not necessarily at
        // once, so the test polls for it instead of reading it straight away.
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        return question
    }

    /**
     * Waits for the result popup whose header reads "Transaction Sent!" and returns its
     * description, which names the amount and the receiver.
     */
    private fun sentPopup(): String {
        val result = popup(R.id.standardpopup_header, "Transaction Sent!")
        return result.findViewById<TextView>(R.id.standardpopup_description).text.toString()
    }

    // --- jobs ---

    @Test
    fun receive_showsMyAccountAsTextAndQr_copiesIt_opensExplorer() {
        Fixtures.registerUser(mySeed, "alice")
        fund(me, "5", mySeed)
        val wallet = wallet()
        // The balance is loaded in the background, so the test polls the label until the funded 5
        // Nano shows.
        waitFor("balance") { text(wallet, R.id.wallet_balance_text) == "5.0 Nano" }
        assertEquals(me, text(wallet, R.id.wallet_account_text))
        val bmp = (wallet.findViewById<ImageView>(R.id.image_qrcode).drawable as BitmapDrawable).bitmap
        // Copies every pixel out of the shown bitmap so zxing can decode the image itself. This
        // checks what a scanner would read, not just what the app meant to draw.
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels))))
        assertEquals("nano:$me", qr.text)

        wallet.findViewById<View>(R.id.wallet_copyaccount_btn).performClick()
        // The "!!" fails the test at once if the copy button left the clipboard empty.
        val clip = (wallet.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(me, clip.getItemAt(0).text.toString())
        // The copy button confirms by changing its own label, not by showing a toast.
        assertEquals("Account copied to clipboard", text(wallet, R.id.wallet_copyaccount_btn))

        wallet.findViewById<View>(R.id.wallet_viewonexplorer_btn).performClick()
        val view = shadowOf(wallet).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://nanocrawler.cc/explorer/account/$me/history", view.dataString)
    }

    @Test
    fun scanQr_personBusinessOrAccountOpenTheirScreens_invalidAccountIsNotFound() {
        val bob = Fixtures.account("B2".repeat(32))
        Fixtures.registerUser("B2".repeat(32), "bob", signIn = false)
        Fixtures.registerUser(mySeed, "alice")
        val cafe = Fixtures.account("D4".repeat(32))
        store.collection("business").document("cafe1").set(mapOf("ID" to "cafe1", "title" to "Nano Cafe", "tipAccount" to cafe))
        val wallet = wallet()

        // bob is a registered user, so his account opens the person screen. An amount of 2
        // followed by 30 zeros is raw units and is not checked here.
        scan(wallet, "nano:$bob?amount=2000000000000000000000000000000&label=Bob")
        val pay = next(wallet)
        assertTrue(pay is PayActivity)
        assertEquals("Send To bob", text(pay, R.id.payuser_header))

        // A label of wenanobusiness plus a business document whose tipAccount matches opens the
        // business screen. 15 followed by 29 zeros raw is filled in as "1.5 Nano", and the message
        // is filled in too.
        scan(wallet, "nano:$cafe?amount=1500000000000000000000000000000&label=wenanobusiness&message=Coffee")
        val business = next(wallet)
        assertTrue(business is PayBusinessActivity)
        assertEquals("Send To Nano Cafe", text(business, R.id.paybusiness_header))
        assertEquals("1.5 Nano", text(business, R.id.paybusiness_amount_et))
        assertEquals("Coffee", text(business, R.id.paybusiness_message_et))

        // A bare account with no "nano:" prefix and no registered owner opens the plain account
        // screen with the field filled in.
        scan(wallet, stranger)
        val account = next(wallet)
        assertTrue(account is PayAccountActivity)
        assertEquals(stranger, text(account, R.id.payaccount_account_et))

        // An address that fails the account check gives an alert instead of a screen.
        scan(wallet, "nano:nano_1notanaccount?amount=1000")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("No nano account found in QR-Code", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // generateSequence drains every started activity until the queue returns null, and checks
        // that none of them is a Pay screen.
        assertTrue(generateSequence { shadowOf(wallet).nextStartedActivity }.none { it.component?.className?.contains(".Pay") == true })
    }

    @Test
    fun sendToAccountAddress_signedWorkedProcessed_recorded() {
        Fixtures.registerUser(mySeed, "alice")
        fund(me, "5", mySeed)
        val wallet = wallet()
        wallet.findViewById<View>(R.id.wallet_paytoaddresscode_btn).performClick()
        val pay = next(wallet)
        (pay.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("a", stranger))
        pay.findViewById<View>(R.id.payaccount_pasteaccount_btn).performClick()
        assertEquals(stranger, text(pay, R.id.payaccount_account_et))
        pay.findViewById<EditText>(R.id.payaccount_amount_et).setText("1.5")
        pay.findViewById<EditText>(R.id.payaccount_message_et).setText("rent")
        pay.findViewById<View>(R.id.payaccount_pay_btn).performClick()

        assertEquals("Do you want to send 1.5 Nano to $stranger?", confirmAndAuthenticate())
        assertEquals("You have successfully sent 1.5 Nano to $stranger", sentPopup())

        // 5 funded minus 1.5 sent leaves 3.5 on the node.
        assertEquals(raw("3.5"), balance(me))
        // The send appears as exactly one pending block for the receiver, keyed by its block hash,
        // with the raw amount as its value.
        val sent = pendingTo(stranger)
        assertEquals(1, sent.length())
        val hash = sent.keys().next()
        assertEquals(raw("1.5").toString(), sent.getString(hash))
        val tx = doc("transactions/$hash")
        assertEquals(stranger, tx.getString("receiver"))
        assertEquals("rent", tx["note"])
        // The sender's activity document id is the block hash followed by the sender's account,
        // and a sent amount carries a minus sign.
        assertEquals("-1.5 Nano", doc("activities/$hash$me").getString("amount"))
    }

    @Test
    fun sendToPerson_andAddOrRemoveThemAsContact() {
        val bobSeed = "B2".repeat(32)
        val bob = Fixtures.account(bobSeed)
        Fixtures.registerUser(bobSeed, "bob", signIn = false)
        Fixtures.registerUser(mySeed, "alice")
        fund(me, "3", mySeed)
        val wallet = wallet()
        scan(wallet, "nano:$bob")
        val pay = next(wallet)
        val contact = pay.findViewById<TextView>(R.id.payuser_contactaction_btn)
        // The label reflects whether the contact already exists, which is looked up in the
        // background, so the test polls for it.
        waitFor("contact label") { contact.text.toString() == "Add bob To Contacts" }
        contact.performClick()
        waitFor("contact added") { contact.text.toString() == "Remove bob From Contacts" }
        assertEquals(bob, doc("people/$me/contacts/$bob").getString("account"))
        // Adding a contact also writes an activity of type contact addressed to the added person,
        // titled with the adder's name.
        assertEquals("alice added you as a contact", store.collection("activities").whereEqualTo("type", "contact")
            .whereEqualTo("receiver", bob).get().result.documents.single().getString("title"))

        pay.findViewById<EditText>(R.id.payuser_amount_et).setText("2")
        pay.findViewById<View>(R.id.payuser_pay_btn).performClick()
        // The question repeats the amount as typed ("2"), while the result popup below shows it
        // formatted ("2.0").
        assertEquals("Do you want to send 2 Nano to bob?", confirmAndAuthenticate())
        assertEquals("You have successfully sent 2.0 Nano to bob", sentPopup())
        assertEquals(raw("1"), balance(me))
        // 3 minus 2 leaves 1; bob has exactly one pending amount, since his account only receives
        // what he is sent.
        assertEquals(listOf(raw("2").toString()), pendingAmounts(bob))

        contact.performClick()
        // After removal the button reads "Add bob As Contact", which is different wording from the
        // label shown before the first add.
        waitFor("contact removed") { contact.text.toString() == "Add bob As Contact" }
        waitFor("contact document deleted") { !doc("people/$me/contacts/$bob").exists() }
    }

    @Test
    fun payBusinessFromItsQrCode() {
        Fixtures.registerUser(mySeed, "alice")
        fund(me, "2", mySeed)
        val cafe = Fixtures.account("D4".repeat(32))
        store.collection("business").document("cafe1").set(mapOf("ID" to "cafe1", "title" to "Nano Cafe", "tipAccount" to cafe))
        val wallet = wallet()
        // No amount is typed: the 0.5 Nano (5 followed by 29 zeros raw) comes only from the QR
        // code, and 2 minus 0.5 leaves 1.5.
        scan(wallet, "nano:$cafe?amount=500000000000000000000000000000&label=wenanobusiness&message=Coffee")
        val pay = next(wallet)
        pay.findViewById<View>(R.id.paybusiness_pay_btn).performClick()
        assertEquals("Do you want to send 0.5 Nano to Nano Cafe?", confirmAndAuthenticate())
        assertEquals("You have successfully sent 0.5 Nano to Nano Cafe", sentPopup())
        assertEquals(raw("1.5"), balance(me))
        val tx = store.collection("transactions").whereEqualTo("receiver", cafe).get().result.documents.single()
        assertEquals("Coffee", tx["note"])
        // The transaction stores the business title as the receiver's nickname and the QR message
        // as its note.
        assertEquals("Nano Cafe", tx["receiverNickName"])
    }

    @Test
    fun pendingNanoIsReceivedIntoMyAccount() {
        Fixtures.registerUser(mySeed, "alice")
        // fund without a seed leaves the block pending; the returned send hash names the activity
        // checked below.
        val send = fund(me, "2")   // the first Nano to a new account: receiving it opens the account
        val dash = startApp()
        // No wallet screen is opened yet: starting the app alone receives the pending block, which
        // moves the 2 Nano into the account's balance.
        waitFor("the pending block received") { info(me).optString("balance") == raw("2").toString() }
        waitFor("receive activity") { doc("activities/$send$me").exists() }
        assertEquals("+2.0 Nano", doc("activities/$send$me").getString("amount"))
        dash.findViewById<View>(R.id.dashboard_wallet_btn).performClick()
        val wallet = next(dash)
        waitFor("balance") { text(wallet, R.id.wallet_balance_text) == "2.0 Nano" }
        // Once received, the node no longer reports the send as pending ("0").
        assertEquals("0", NanoNode.handle(JSONObject().put("action", "pending_exists").put("hash", send)).getString("exists"))
    }

    @Test
    fun payAccountChecks_showTheirMessages_andTheGateHolds() {
        Fixtures.registerUser(mySeed, "alice")
        fund(me, "1", mySeed)
        val wallet = wallet()
        wallet.findViewById<View>(R.id.wallet_paytoaddresscode_btn).performClick()
        val pay = next(wallet)
        val account = pay.findViewById<EditText>(R.id.payaccount_account_et)
        val amount = pay.findViewById<EditText>(R.id.payaccount_amount_et)
        val status = pay.findViewById<TextView>(R.id.payaccount_payment_status)
        val payBtn = pay.findViewById<Button>(R.id.payaccount_pay_btn)
        // The status is cleared before each tap, so the text returned belongs to this tap only.
        // idle lets the click's handling run before the status is read.
        fun tap(acc: String, amt: String): String { account.setText(acc); amount.setText(amt); status.text = ""; payBtn.performClick(); Fixtures.idle(); return status.text.toString() }

        assertEquals("This is not a valid Nano Account", tap("nano_1notanaccount", "0.5"))
        // 0.00001 is below the 0.0001 minimum. An empty field gets the same message.
        assertEquals("Amount has to be above 0.0001 Nano", tap(stranger, "0.00001"))
        assertEquals("Amount has to be above 0.0001 Nano", tap(stranger, ""))
        assertEquals("You can not send a transaction to yourselves", tap(me, "0.5"))
        // The balance of 1 is below the 2 asked for. This check answers in the background, hence
        // the wait, and it leaves the pay button enabled.
        tap(stranger, "2")
        waitFor("balance check") { status.text.toString() == "Your balance is too low for this payment" }
        assertTrue(payBtn.isEnabled)

        // The person cancels the device's prompt: nothing is sent.
        tap(stranger, "0.5")
        popup(R.id.confirmpopup_description).findViewById<Button>(R.id.confirmpopup_confirm_btn).performClick()
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A cancelled prompt ends the send: the status reads "Authentication failed" and the
        // balance stays at 1.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        waitFor("authentication failed") { status.text.toString() == "Authentication failed" }
        assertEquals(raw("1"), balance(me))
    }

    @Test
    fun aZeroTypedInFrontOfTheAmount_isDropped_theAmountStays() {
        Fixtures.registerUser("B2".repeat(32), "bob", signIn = false)
        Fixtures.registerUser(mySeed, "alice")
        val wallet = wallet()
        wallet.findViewById<View>(R.id.wallet_paytoaddresscode_btn).performClick()
        val account = next(wallet).findViewById<EditText>(R.id.payaccount_amount_et)
        // "0.5" with a zero typed in front would read "00.5"; the field drops that zero and keeps
        // the amount.
        account.setText("0.5"); account.text.insert(0, "0")
        assertEquals("0.5", account.text.toString())

        scan(wallet, Fixtures.account("B2".repeat(32)))
        val person = next(wallet).findViewById<EditText>(R.id.payuser_amount_et)
        // The person screen's amount field applies the same rule to "05.5".
        person.setText("5.5"); person.text.insert(0, "0")
        assertEquals("5.5", person.text.toString())
    }

    @Test
    fun payAccount_confirmClosedByATouchOutside_thePayButtonComesBack() {
        Fixtures.registerUser(mySeed, "alice")
        fund(me, "1", mySeed)
        val wallet = wallet()
        wallet.findViewById<View>(R.id.wallet_paytoaddresscode_btn).performClick()
        val pay = next(wallet)
        pay.findViewById<EditText>(R.id.payaccount_account_et).setText(stranger)
        pay.findViewById<EditText>(R.id.payaccount_amount_et).setText("0.5")
        pay.findViewById<View>(R.id.payaccount_pay_btn).performClick()
        popup(R.id.confirmpopup_description)
        // Dismissing the latest popup window stands in for a touch outside it. The pay button must
        // come back enabled, with nothing sent.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow!!.dismiss()
        assertTrue(pay.findViewById<Button>(R.id.payaccount_pay_btn).isEnabled)
        assertEquals(raw("1"), balance(me))
    }

    @Test
    fun personAndBusinessPayChecks_showTheirMessages() {
        val bob = Fixtures.account("B2".repeat(32))
        Fixtures.registerUser("B2".repeat(32), "bob", signIn = false)
        Fixtures.registerUser(mySeed, "alice")
        val cafe = Fixtures.account("D4".repeat(32))
        store.collection("business").document("cafe1").set(mapOf("ID" to "cafe1", "title" to "Nano Cafe", "tipAccount" to cafe))
        val wallet = wallet()   // alice's account was never opened: it holds nothing

        scan(wallet, bob)
        val person = next(wallet)
        val pStatus = person.findViewById<TextView>(R.id.payuser_payment_status)
        // 0.00005 is below the 0.0001 minimum, so this message shows at once, with no wait.
        person.findViewById<EditText>(R.id.payuser_amount_et).setText("0.00005")
        person.findViewById<View>(R.id.payuser_pay_btn).performClick()
        assertEquals("Amount has to be above 0.0001 Nano", pStatus.text.toString())
        person.findViewById<EditText>(R.id.payuser_amount_et).setText("1")
        person.findViewById<View>(R.id.payuser_pay_btn).performClick()
        // The unopened account holds 0, so 1 Nano fails the balance check in the background.
        waitFor("balance check") { pStatus.text.toString() == "Your balance is too low for this payment" }

        // A business QR code with no amount leaves the amount to be typed.
        scan(wallet, "nano:$cafe?label=wenanobusiness")
        val business = next(wallet)
        val bStatus = business.findViewById<TextView>(R.id.paybusiness_payment_status)
        // Text that is not a number gets the same minimum-amount message as a value that is too
        // small.
        business.findViewById<EditText>(R.id.paybusiness_amount_et).setText("abc")
        business.findViewById<View>(R.id.paybusiness_pay_btn).performClick()
        assertEquals("Amount has to be above 0.0001 Nano", bStatus.text.toString())
        business.findViewById<EditText>(R.id.paybusiness_amount_et).setText("1")
        business.findViewById<View>(R.id.paybusiness_pay_btn).performClick()
        waitFor("balance check") { bStatus.text.toString() == "Your balance is too low for this payment" }
        assertTrue(business.findViewById<Button>(R.id.paybusiness_pay_btn).isEnabled)
    }
}
