/*
 * Shows the signed-in user's Nano wallet: the account ID as text and as a QR code, a balance
 * fetched from a node, and buttons to copy, open an explorer, scan, pay or exchange. onCreate
 * wires the listeners and draws the QR code once, while onStart reapplies the hide-balance flag
 * and requests a fresh balance each time the screen returns. A scan started by the scan button
 * comes back through onActivityResult, which extracts an address, amount, message and label, then
 * looks the account up through FirebaseHelper to choose PayBusinessActivity, PayActivity or
 * PayAccountActivity. UserManager.user is read fresh at each use, and nothing is shown or done
 * while it is null.
 */
package com.obneren.WeNanoLight

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.zxing.BarcodeFormat
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.qrcode.QRCodeWriter
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoUnit
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Models.Payment
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager

import kotlinx.android.synthetic.main.activity_wallet.*

class WalletActivity : AppCompatActivity() {
    // Built with the activity at construction time and used only by getBalance.
    private val nodeRequest = RPCApiHelper(this)
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()
        linkListeners()
        // The account text and QR code are filled once per creation, from whatever user is set at
        // that moment.
        setStyle()


    }


    override fun onStart() {
        super.onStart()

        // Reapplied on every start so the balance view matches the shared flag before the new
        // balance arrives.
        wallet_balance_text.visibility = if (!WeNanoApp.sPrefs.hideBalance) View.VISIBLE else View.GONE
        getBalance()
    }


    // set the style of the views programmatically and fill in text variables
    private fun setStyle() {

        // set text items
        val user = UserManager.user
        if (user != null) {
            wallet_account_text.text = user.accountID.toString()
            createQRCode(user)

        }

    }

    private fun createQRCode(user: User) {
        // Uses the same "nano:" scheme that onActivityResult accepts when scanning.
        val account = "nano:" + user.accountID
        val background = Color.parseColor("#FAFAFA")
        val writer = QRCodeWriter()
        // 500x500 is only the requested size, so the bitmap below takes its dimensions from the
        // matrix itself.
        val bitMatrix = writer.encode(account, BarcodeFormat.QR_CODE, 500, 500)
        val width = bitMatrix.width
        val height = bitMatrix.height
        // RGB_565 has no alpha, which is enough for a two-colour image.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        for (x in 0 until width) {
            for (y in 0 until height) {
                // Set modules become black and all other pixels become the background colour,
                // drawn pixel by pixel on the main thread.
                bmp.setPixel(x, y, if (bitMatrix.get(
                        x,
                        y
                    )
                ) Color.BLACK else background
                )
            }
        }
        val qrImage = findViewById<ImageView>(R.id.image_qrcode)
        qrImage.setImageBitmap(bmp)
    }

    // add the listeners to the view
    private fun linkListeners() {

        wallet_hidebalance_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // toggle the visibility of the balance
                WeNanoApp.sPrefs.hideBalance = !WeNanoApp.sPrefs.hideBalance
                // The flag and the view are flipped together, so the next onStart shows the same
                // state.
                wallet_balance_text.visibility = if (!WeNanoApp.sPrefs.hideBalance) View.VISIBLE else View.GONE
            }
        })

        wallet_back_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // get back to the previous activity
                finish()
            }
        })

        wallet_copyaccount_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val user = UserManager.user
                if (user != null) {
                    val clipboard =
                        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("account", user.accountID)
                    clipboard.setPrimaryClip(clip)

                    wallet_copyaccount_btn.text = "Account copied to clipboard"
                    // Handler() binds to the main looper because the click runs there, and the
                    // label reverts after 3000 ms; each click queues its own revert.
                    Handler().postDelayed({wallet_copyaccount_btn.text = "Copy Account"}, 3000 )
                }
            }
        })

        wallet_viewonexplorer_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val user = UserManager.user
                if (user != null) {
                    // Builds the history page as explorer base + "account/<id>/history".
                    val website = Consts.explorer + "account/" + user.accountID + "/history"
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(website)
                    startActivity(intent)
                }
            }
        })

        wallet_scanqrcode_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The scanner's result returns to this activity through onActivityResult.
                val integrator = IntentIntegrator(this@WalletActivity)
                integrator.setOrientationLocked(true)
                integrator.setPrompt("Place a QR-code inside the view to can the Nano address")
                integrator.initiateScan()
            }
        })

        wallet_paytoaddresscode_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@WalletActivity, PayAccountActivity::class.java)
                startActivity(intent)
            }
        })

        wallet_buywithmoonpay_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@WalletActivity, ExchangeActivity::class.java)
                startActivity(intent)

            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        var address = ""
        var amount: Double = 0.0
        var message = ""
        var label = ""

        // parseActivityResult gives null for request codes that did not come from
        // IntentIntegrator, and those are passed to super below.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // Contents are null when the scan is cancelled, so only a log entry is written.
            if (result.contents != null) {
                Log.d("SCAN", result.contents)
                val scanned = result.contents
                // A bare account string is taken as the address, with no amount, message or label.
                if (NanoAccounts.isValid(scanned)) {
                    address = scanned
                } else if (scanned.contains("nano:") || scanned.contains("xrb:")) {
                    // parse a nano: or xrb: URI with optional amount, message and label
                    val splittingValue = if (scanned.contains("nano:")) "nano:" else "xrb:"
                    // "&" separators become "?" and a "?" is appended, so every value (address,
                    // amount, message or label) ends at a "?" for substringBefore("?"). So
                    // "nano:acc?amount=5&label=x" splits into all three values.
                    val rawResult = scanned.replace("&", "?") + "?"
                    // The address is the text between the scheme and the first "?", for example
                    // "nano:acc?amount=5" gives "acc".
                    val addressValue = rawResult.substringAfter(splittingValue).substringBefore(
                        "?"
                    )
                    // An invalid address leaves address empty, which leads to the "Not Found"
                    // popup.
                    if (NanoAccounts.isValid(addressValue)) address = addressValue
                    if (rawResult.contains("amount=")) {
                        val amountValue = rawResult.substringAfter("amount=").substringBefore("?")
                        if (amountValue.isNotEmpty()) {
                            try {
                                // The amount is read as raw units and converted to Nano, where 1
                                // Nano is 10^30 raw. Unparsable amounts and amounts of 0.01 Nano
                                // or less keep 0.0, so "amount=5" (5e-30 Nano) is dropped.
                                val amountNano = NanoAmount.of(amountValue, NanoUnit.RAW).toNano().toDouble()
                                if (amountNano > 0.01) amount = amountNano
                            } catch (e: Exception) {
                                Log.d("SCAN", "amount ignored")
                            }
                        }
                    }
                    if (rawResult.contains("message=")) {
                        // Message and label are copied as written in the URI, ending at the next
                        // separator.
                        message = rawResult.substringAfter("message=").substringBefore("?")
                    }
                    if (rawResult.contains("label=")) {
                        label = rawResult.substringAfter("label=").substringBefore("?")
                    }
                } else {
                    // Scans that are neither a valid account nor a nano:/xrb: URI are ignored
                    // without feedback.
                    return
                }

                if (address == "") {
                    standardPopup("Not Found", "No nano account found in QR-Code", "Close")
                    return
                }

                // Only the exact label "wenanobusiness" routes to the business lookup. Any other
                // label, or none, goes to the person lookup.
                if (label == "wenanobusiness") {
                    FirebaseHelper().getBusinessByAccount(address) {
                        if (it != null) {
                            // The found business and the parsed amount and message are handed on
                            // as a Payment, marked not yet succeeded and with goToSend set.
                            val payment = Payment(address, null, it,
                                amount!!, message, "wallet", succeeded = false, currency = "NANO", goToSend = true)
                            val intent = Intent(this@WalletActivity, PayBusinessActivity::class.java)
                            intent.putExtra("payment", payment)
                            startActivity(intent)
                        } else {

                            // no known business for this account: pay to the account directly
                            val intent = Intent(this@WalletActivity, PayAccountActivity::class.java)
                            intent.putExtra("receiveAccount", address)
                            startActivity(intent)
                        }
                    }
                } else {
                    // A known person opens PayActivity, and an unknown account falls back to
                    // paying the address directly.
                    FirebaseHelper().getPersonFromDB(address) {
                        if (it != null) {
                            val intent = Intent(this@WalletActivity, PayActivity::class.java)
                            intent.putExtra("person", it)
                            startActivity(intent)
                        } else {
                            // no known person for this account: pay to the account directly
                            val intent = Intent(this@WalletActivity, PayAccountActivity::class.java)
                            intent.putExtra("receiveAccount", address)
                            startActivity(intent)

                        }
                    }
                }
            }
            else {
                Log.d("SCAN", "scan failed")
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun getBalance() {
        val user = UserManager.user
        if (user != null) {
            // A null nodeAccount leaves the balance text unchanged.
            nodeRequest.accountInfo(user.accountID) { nodeAccount ->
                if (nodeAccount != null) {
                    // An empty error string means the node returned account data.
                    if (nodeAccount.error != "") {
                        // an account without any transactions yet is unknown to the node (returns an error),
                        // which is normal and means a balance of 0
                        if (nodeAccount.error == "Account not found") {
                            // An account with no transactions yet is reported as "Account not
                            // found", which is shown as a zero balance rather than a failure.
                            wallet_balance_text.text = "0.0 Nano"
                        } else {
                            wallet_balance_text.text = "No connection"
                        }
                    } else {
                        // The balance is rounded to 6 decimals before display, for example
                        // 1.23456789 becomes 1.234568.
                        val value = round(nodeAccount.balanceNANO, 6)
                        wallet_balance_text.text = value.toString() + " Nano"
                    }
                }
            }
        }
    }

    private fun standardPopup(title: String, message: String, buttonTitle: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        // set message of alert dialog
        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(message)
        // The single neutral button only dismisses the dialog.
        dialogBuilder.setNeutralButton(buttonTitle){dialog , id -> dialog.dismiss() }
        dialogBuilder.show()

    }

    // Builds 10^decimalPlace by repeated multiplication, scales d, rounds with Math.rint and
    // scales back. rint rounds halves to the even neighbour, so round(0.0000025, 6) gives 2.5 → 2
    // → 0.000002, and a decimalPlace of 0 or less leaves the factor at 1.
    private fun round(d: Double, decimalPlace: Int): Double {
        var bd = 1.0
        for (i in 0 until decimalPlace){
            bd *= 10
        }
        return Math.rint(d * bd) / bd
    }

}
