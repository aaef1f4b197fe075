/*
 * Runs the screen where the signed-in user sends Nano to another account. onCreate fills the
 * destination from the launching intent and wires the listeners. The Pay button checks the
 * account, the amount and a self-send, then asks the node for the balance, and opens the confirm
 * popup if the balance covers the amount. Confirming calls sendPayment, which checks the fields
 * again, authenticates and sends with a key derived from the stored seed. On success it writes a
 * Transaction and an Activity through FirebaseHelper and shows a result popup. The Pay button's
 * enabled flag blocks a second submit; every exit path turns it back on, or the result popup does.
 */
package com.obneren.WeNanoLight

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import android.transition.Slide
import androidx.transition.TransitionManager

import com.google.firebase.auth.FirebaseAuth
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager

import java.math.BigDecimal

class PayAccountActivity : AppCompatActivity() {

    /**
     * Set only in onCreate from the "receiveAccount" extra, to prefill the destination field; the
     * Pay handler declares a local of the same name and reads the field text instead.
     */
    private var receiveAccount: String? = null

    private lateinit var rootLayout: ConstraintLayout
    val fb = FirebaseHelper()
    /**
     * These helpers are built when the activity object is constructed, before onCreate, and each
     * is given the activity itself.
     */
    val nodeRequest = RPCApiHelper(this)
    val transactionHelper = TransactionHelper(this)
    /**
     * Assigned in onCreate; onStart reads it, which works because onCreate always runs before
     * onStart.
     */
    private lateinit var auth: FirebaseAuth
    private val authenticationHelper = AuthenticationHelper(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_payaccount)
        // Keeps the soft keyboard closed when the screen opens, even though the first field is an
        // EditText.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val extras = intent.extras
        if (extras != null) {
            receiveAccount = intent.getStringExtra("receiveAccount")
            findViewById<EditText>(R.id.payaccount_account_et).setText(receiveAccount)
        }
        auth = FirebaseAuth.getInstance()
        // Must run after setContentView, because every listener is attached to a view looked up by
        // id.
        handleListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    public override fun onStart() {
        super.onStart()
        val currentUser = auth.currentUser
        // Runs on every start, so the description is set again if a user is signed in when the
        // screen comes back.
        addStyle()
    }

    public override fun onStop() {
        super.onStop()
    }

    private fun addStyle(){
        if (UserManager.user != null) {
            findViewById<TextView>(R.id.payaccount_pay_description).text = "Enter account, amount and optionally an note for the transaction"
        }
    }

    /**
     * Attaches all view listeners once. The Pay handler only validates the input and checks the
     * balance. The send itself starts from the confirm popup.
     */
    private fun handleListeners(){
        // Back button
        findViewById<Button>(R.id.payaccount_back_btn).setOnClickListener {
            finish()
        }

        // Paste account into destination account et
        findViewById<TextView>(R.id.payaccount_pasteaccount_btn).setOnClickListener{
            // Clears an earlier paste error so a stale message does not stay next to a valid
            // paste.
            findViewById<EditText>(R.id.payaccount_account_et).error = null
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val item = clipboard?.primaryClip?.getItemAt(0)
            // With no clip, item?.text is null and toString() gives the text "null", which is not
            // blank and fails validation, so the invalid-account error is shown.
            val account = item?.text.toString()
            // Blank clipboard text leaves the field and its error untouched.
            if (account.trim() != "") {
                if (NanoAccounts.isValid(account.trim())) {
                    findViewById<EditText>(R.id.payaccount_account_et).setText(account.trim())
                } else {
                    findViewById<EditText>(R.id.payaccount_account_et).error = "Clipboard did not contain a valid Nano account"
                }
            }
        }
        // When the Pay button is pushed, a number of validation checks takes place before confirm pay popup is shown
        findViewById<Button>(R.id.payaccount_pay_btn).setOnClickListener {
            // Without a signed-in user the tap does nothing and no message is shown.
            val user: User? = UserManager.user
            if (user != null){
                val receiveAccount = findViewById<EditText>(R.id.payaccount_account_et).text.toString()

                // Validates if the destination account is valid, if not the function aborts with an error
                if (!NanoAccounts.isValid(receiveAccount)){
                    findViewById<TextView>(R.id.payaccount_payment_status).text = "This is not a valid Nano Account"
                    return@setOnClickListener
                }
                // Validates the amount and makes sure the amount is above 0.0001 Nano else an error will pop up.
                val amountText = findViewById<EditText>(R.id.payaccount_amount_et).text.toString().removeSuffix(" Nano")
                try {
                    // Used only as a parse test: empty or non-numeric text throws here and is
                    // reported with the minimum-amount message.
                    amountText.toDouble()
                } catch (e: NumberFormatException){
                    findViewById<TextView>(R.id.payaccount_payment_status).text = "Amount has to be above 0.0001 Nano"
                    return@setOnClickListener
                }
                val amountNANO = amountText.toDouble()
                // The check is strictly less-than, so 0.0001 passes and 0.00005 is rejected.
                if (amountNANO < 0.0001){
                    findViewById<TextView>(R.id.payaccount_payment_status).text = "Amount has to be above 0.0001 Nano"
                    return@setOnClickListener
                }
                // Block transaction if the user put their own accountID in the destination
                if (receiveAccount == user.accountID){
                    findViewById<TextView>(R.id.payaccount_payment_status).text = "You can not send a transaction to yourselves"
                    return@setOnClickListener
                }
                // Stays disabled while the balance is fetched to prevent a double submit; it is
                // enabled again on low balance, when the confirm popup closes, on failed
                // authentication, or from the result popup.
                findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = false
                // Validates that the user has enough funds to send the transaction, if not the transaction is blocked with an error
                nodeRequest.accountInfo(user.accountID){
                    // Continues only when the node reply has an empty error string; a null reply
                    // or any error text gives a message and enables the button again.
                    if (it?.error == ""){
                        // Both sides are Doubles in Nano: with a balance of 1.0 and an amount of
                        // 1.5 the payment is refused and the button is enabled again.
                        if (it!!.balanceNANO < amountNANO){
                            findViewById<TextView>(R.id.payaccount_payment_status).text = "Your balance is too low for this payment"
                            findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = true
                            return@accountInfo
                        } else {
                            // The button stays disabled here; the confirm popup's dismiss listener
                            // turns it back on.
                            confirmTransactionPopup(amountText, receiveAccount)   }
                    } else {
                        // An account never opened on the node holds nothing.
                        findViewById<TextView>(R.id.payaccount_payment_status).text = if (it?.error == "Account not found") "Your balance is too low for this payment" else "Unable to confirm your balance, try again"
                        findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = true
                    }
                }
            }
        }
        // Adds and removes the Nano suffix when changing focus of field
        findViewById<EditText>(R.id.payaccount_amount_et).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val currentValue = findViewById<EditText>(R.id.payaccount_amount_et).text.toString()
                findViewById<EditText>(R.id.payaccount_amount_et).setText(currentValue + " Nano")
            } else {
                val currentValue = findViewById<EditText>(R.id.payaccount_amount_et).text.toString().removeSuffix(" Nano")
                findViewById<EditText>(R.id.payaccount_amount_et).setText(currentValue)
            }
        }
        // Normalizes leading zeros and a leading dot while typing the amount
        findViewById<EditText>(R.id.payaccount_amount_et).addTextChangedListener(object : TextWatcher {
            // Each setText inside this method fires afterTextChanged again, so prefixes are
            // trimmed one step per call until none match. "." becomes "0.", and "05" becomes "5".
            // "0.5" is left alone, since only a zero followed by another digit is trimmed.
            override fun afterTextChanged(s: Editable?) {
                // Read before any setText; for the text ".", length is 1, so setSelection(2) puts
                // the cursor after "0.".
                val length = findViewById<EditText>(R.id.payaccount_amount_et).text.toString().length
                if (s.toString() == ".") {
                    findViewById<EditText>(R.id.payaccount_amount_et).setText("0.")
                    findViewById<EditText>(R.id.payaccount_amount_et).setSelection(length + 1)
                }
                if (s.toString().startsWith("00")) {
                    findViewById<EditText>(R.id.payaccount_amount_et).setText(s.toString().substring(1))
                    // Puts the cursor at the end of the shortened text; otherwise setText would
                    // leave it at the start.
                    findViewById<EditText>(R.id.payaccount_amount_et).setSelection(findViewById<EditText>(R.id.payaccount_amount_et).text.length)
                }
                for (i in 1..10) {
                    if (s.toString().startsWith("0" + i)) {
                        findViewById<EditText>(R.id.payaccount_amount_et).setText(s.toString().substring(1))
                        findViewById<EditText>(R.id.payaccount_amount_et).setSelection(findViewById<EditText>(R.id.payaccount_amount_et).text.length)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    // Sends the transaction and prints result to the user from callback
    fun sendPayment() {
        // Reads the fields again instead of using the confirm popup's arguments, so the values
        // sent are what the fields hold when the user confirms. With no user it returns silently,
        // and the button stays as it was.
        val user: User? = UserManager.user
        if (user != null) {
            val secret = WeNanoApp.sPrefs.seed
            if (secret != null) {
                val destinationID = findViewById<EditText>(R.id.payaccount_account_et).text.toString()
                if (!NanoAccounts.isValid(destinationID)){
                    findViewById<TextView>(R.id.payaccount_payment_status).text = "This is not a valid Nano Account"
                    return
                }
                val amountInput = findViewById<EditText>(R.id.payaccount_amount_et).text.toString().removeSuffix(" Nano")
                val message = findViewById<EditText>(R.id.payaccount_message_et).text.toString()
                // Converted through NanoAmount into a BigDecimal in Nano, so the minimum check
                // below compares exact decimals rather than Doubles.
                val amount = NanoAmount.ofNano(amountInput).toNano()
                if (amount < BigDecimal("0.0001")){
                    findViewById<TextView>(R.id.payaccount_payment_status).text = "Amount has to be minimum 0.0001 Nano"
                    return
                }
                // Disabled before authentication starts; it is enabled again on failed
                // authentication or from the result popup.
                findViewById<TextView>(R.id.payaccount_payment_status).text = "Processing payment"
                findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = false
                // Requests user authentication before sending
                authenticationHelper.beginAuthentication { callbackSuccessful: Boolean ->
                    if (callbackSuccessful){
                        val progressBar = findViewById<ProgressBar>(R.id.payaccount_spinner)
                        // Blocks all touches on the activity window while the send runs; the
                        // callback clears the flag on both outcomes before showing any popup.
                        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        progressBar.visibility = View.VISIBLE
                        // The signing key is derived from the stored seed at index 0, and
                        // user.accountID is passed as the source account.
                        transactionHelper.send(user.accountID, destinationID, amount, NanoKeys.createPrivateKey(secret, 0)) { callbackInfo ->
                            progressBar.visibility = View.GONE
                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            // Converted to Double for display and for the stored records, which
                            // hold the amount as a Double or as text.
                            val amountnano = amount.toDouble()
                            if (callbackInfo.sent){
                                displayTransactionPopup(true, destinationID, amountnano, "")
                                findViewById<TextView>(R.id.payaccount_payment_status).text = ""
                                //reference to recently sent transaction
                                val hash = callbackInfo.hash
                                // Creates a transaction object
                                val transaction1 = Transaction(
                                    user.accountID,
                                    hash,
                                    false,
                                    true,
                                    user.accountID,
                                    destinationID,
                                    user.nickName,
                                    "",
                                    amount = amountnano,
                                    message,
                                    System.currentTimeMillis() / 1000.0,
                                    "",
                                    "send",
                                    "transaction",
                                    false
                                )
                                // Creates an activity object for the sender
                                val activitySent = Activity(
                                    hash + user.accountID,
                                    "",
                                    user.accountID,
                                    "transaction",
                                    user.accountID,
                                    destinationID,
                                    "Sent to " + destinationID,
                                    message,
                                    amount = "-" + amountnano + " Nano",
                                    System.currentTimeMillis() / 1000.0,
                                    false,
                                    false,
                                    true,
                                    "Sent $amountnano Nano to $destinationID",
                                    "",
                                    ""
                                )
                                // Adds the transactions and activities
                                fb.addTransactionToDB(transaction1)
                                // Both writes start after the result popup is shown, so the popup
                                // does not wait on the database.
                                fb.addActivityToDB(activitySent)
                            } else {
                                displayTransactionPopup(false, destinationID, amountnano, callbackInfo.error)
                            }
                        }
                    } else {
                        findViewById<TextView>(R.id.payaccount_payment_status).text = "Authentication failed"
                        findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = true
                    }
                }
            } else {
                // Reached when no seed is stored: the button comes back on, but no status message
                // is set.
                findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = true
            }
        }
    }
    /**
     * Converts a dp count to pixels with the display density and truncates the result. On a
     * density of 2.0, 10.toDp(context) gives 20.
     */
    fun Int.toDp(context: Context): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            context.resources.displayMetrics
        ).toInt()

    /**
     * Confirmation as a standard AlertDialog: the positive button calls sendPayment, and Cancel
     * only dismisses.
     */
    fun confirmPaymentPopup(amount: String, receiver: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm Payments")
        builder.setMessage("Do you want to send $amount Nano to $receiver?")
        builder.setPositiveButton("Start Payment") { dialogInterface: DialogInterface, i: Int ->
            sendPayment()}
        builder.setNegativeButton("Cancel") { dialogInterface: DialogInterface, i: Int ->
            dialogInterface.dismiss()}
        builder.show()
    }

    /**
     * Dims the screen and shows a custom confirm popup centered over the activity. Every way of
     * closing it runs the dismiss listener, which removes the dim, clears the status and enables
     * the Pay button again.
     */
    fun confirmTransactionPopup(amount: String, receiver: String){
        val root = window.decorView.rootView as ViewGroup
        applyDim(root, 0.5f)
        val confirmView = layoutInflater.inflate(R.layout.popup_confirm, null)
        val confirmPopup = PopupWindow(confirmView)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val displayHeight = displayMetrics.heightPixels
        // The popup takes 85% of the screen width, truncated; on a 1080 px wide display that is
        // 918 px.
        confirmPopup?.width = (displayMetrics.widthPixels * .85).toInt()
        confirmPopup?.height  = WindowManager.LayoutParams.WRAP_CONTENT
        confirmPopup.setOnDismissListener {
            clearDim(root)
            findViewById<TextView>(R.id.payaccount_payment_status).text = ""
            findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = true
        }
        // Elements on the screen
        confirmView.findViewById<TextView>(R.id.confirmpopup_description).text = "Do you want to send $amount Nano to $receiver?"
        confirmView.findViewById<Button>(R.id.confirmpopup_confirm_btn).setOnClickListener {
            // Dismissing first matters: the listener clears the status and enables the button, and
            // then sendPayment sets "Processing payment" and disables the button. In the other
            // order the listener would undo both.
            confirmPopup.dismiss()
            sendPayment()
        }
        confirmView.findViewById<Button>(R.id.confirmpopup_cancel_btn).setOnClickListener {
            confirmPopup.dismiss()
            findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = true
        }

        // Outside touches and focus let a tap outside or the back key close the popup, which runs
        // the dismiss listener.
        confirmPopup.isOutsideTouchable = true
        confirmPopup.isFocusable = true
        confirmPopup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Elevation needs API 21 and popup enter/exit transitions need API 23, so older devices
        // show the popup without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            confirmPopup.elevation = 10.0f
        }
        if (Build.VERSION.SDK_INT >= 23){
            confirmPopup.enterTransition = Slide(Gravity.TOP)
            confirmPopup.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(findViewById(R.id.payaccount_activity))
        confirmPopup?.showAtLocation(findViewById<View>(R.id.payaccount_activity), Gravity.CENTER, 0, 0)

    }

    /**
     * Shows the send result over a dimmed screen, with one set of texts and actions for success
     * and another for failure. After a success the Pay button stays disabled unless "Another
     * Transaction" is chosen.
     */
    fun displayTransactionPopup(transactionSent: Boolean, user: String, amount: Double, error: String){
        val root = window.decorView.rootView as ViewGroup
        applyDim(root, 0.5f)
        val resultView = layoutInflater.inflate(R.layout.popup_standard, null)
        val resultPopup = PopupWindow(resultView)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val displayHeight = displayMetrics.heightPixels
        resultPopup?.width = (displayMetrics.widthPixels * .85).toInt()
        resultPopup?.height  = WindowManager.LayoutParams.WRAP_CONTENT
        resultPopup.setOnDismissListener {
            clearDim(root)
            findViewById<TextView>(R.id.payaccount_payment_status).text = ""
            // After a success, closing by an outside tap or the back key leaves the Pay button
            // disabled.
            if (!transactionSent) findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = true
        }
        // Elements on the screen
        resultView.findViewById<Button>(R.id.standardpopup_close_btn).visibility = View.GONE
        if (transactionSent) {
            resultView.findViewById<TextView>(R.id.standardpopup_header).text = "Transaction Sent!"
            resultView.findViewById<TextView>(R.id.standardpopup_description).text = "You have successfully sent $amount Nano to $user"
            resultView.findViewById<Button>(R.id.standardpopup_action_btn).text = "Another Transaction"
            resultView.findViewById<Button>(R.id.standardpopup_action_btn).setOnClickListener {
                resultPopup.dismiss()
                findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = true
                // Clears the amount and note but keeps the destination account for a repeat
                // payment.
                findViewById<EditText>(R.id.payaccount_amount_et).setText("")
                findViewById<EditText>(R.id.payaccount_message_et).setText("")
                findViewById<TextView>(R.id.payaccount_payment_status).text = ""
            }
            resultView.findViewById<Button>(R.id.standardpopup_secondary_btn).visibility = View.VISIBLE
            resultView.findViewById<Button>(R.id.standardpopup_secondary_btn).text = "Back To Wallet"
            resultView.findViewById<Button>(R.id.standardpopup_secondary_btn).setOnClickListener {
                resultPopup.dismiss()
                // Leaves the screen after dismissing, and the dismiss listener clears the dim
                // first.
                finish()
            }
        } else {
            resultView.findViewById<TextView>(R.id.standardpopup_header).text = "Transaction Failed!"
            resultView.findViewById<TextView>(R.id.standardpopup_description).text = "Transaction failed with error: $error"
            resultView.findViewById<Button>(R.id.standardpopup_action_btn).text = "Try Again"
            resultView.findViewById<Button>(R.id.standardpopup_action_btn).setOnClickListener {
                resultPopup.dismiss()
                findViewById<Button>(R.id.payaccount_pay_btn).isEnabled = true
            }
            resultView.findViewById<Button>(R.id.standardpopup_secondary_btn).visibility = View.VISIBLE
            resultView.findViewById<Button>(R.id.standardpopup_secondary_btn).text = "Cancel"
            resultView.findViewById<Button>(R.id.standardpopup_secondary_btn).setOnClickListener {
                resultPopup.dismiss()
                // Cancel after a failure also closes the screen rather than returning to the form.
                finish()
            }
        }

        resultPopup.isOutsideTouchable = true
        resultPopup.isFocusable = true
        resultPopup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resultPopup.elevation = 10.0f
        }
        if (Build.VERSION.SDK_INT >= 23){
            resultPopup.enterTransition = Slide(Gravity.TOP)
            resultPopup.exitTransition = Slide(Gravity.RIGHT)
        }
        TransitionManager.beginDelayedTransition(findViewById(R.id.payaccount_activity))
        resultPopup?.showAtLocation(findViewById<View>(R.id.payaccount_activity), Gravity.CENTER, 0, 0)
    }

    /**
     * Apply a dim to the view underneath the popup window. Requires an alpha parameter
     * to control the amount of dim that is applied.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float){
        // The bounds use the parent's size at this moment; a later size change does not resize the
        // dim.
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        // Maps the 0–1 amount to 0–255 alpha, so 0.5f gives 127.
        dim.alpha = (255 * dimAmount).toInt()

        val overlay = parent.overlay
        // Each popup adds one drawable; clearDim removes them all at once.
        overlay.add(dim)
    }

    /**
     *Clean up the overlay. Called when the popup window is dismissed.
     */
    fun clearDim(parent: ViewGroup){
        val overlay = parent.overlay
        // Removes every drawable in the overlay, not only the dim this class added.
        overlay.clear()
    }

}
