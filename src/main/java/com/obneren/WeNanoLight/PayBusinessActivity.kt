/*
 * Lets a signed-in user pay the business named in the Payment passed with the launching intent: it
 * prefills the form, checks the amount and the on-node balance, asks for confirmation,
 * authenticates, then sends and records the transfer. Control runs from the pay button's click
 * handler through the asynchronous accountInfo lookup into confirmTransactionPopup, whose confirm
 * button calls sendPayment, whose authentication and send callbacks end in
 * displayTransactionPopup. The pay button's enabled state is the shared guard: it is switched off
 * before the balance lookup and switched back on by whichever step ends the attempt. The amount
 * field's text, with or without a trailing " Nano", is reread at each step rather than passed
 * along, and both popups dim the window through its root overlay until they are dismissed.
 */
package com.obneren.WeNanoLight

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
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
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Payment
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager

/**
 * Besides being the screen, the class implements Parcelable, which writes and reads only the
 * payment; the no-argument constructor is the one the framework uses to create the activity.
 */
class PayBusinessActivity : AppCompatActivity, Parcelable {

    private lateinit var auth: FirebaseAuth
    private var rootLayout: ConstraintLayout? = null
    /**
     * Each helper below receives this activity at construction, before onCreate has run.
     */
    val fb = FirebaseHelper()
    val nodeRequest = RPCApiHelper(this)
    val transactionHelper = TransactionHelper(this)
    /**
     * beginAuthentication on this helper reports a single success flag, which sendPayment uses to
     * either send or restore the pay button.
     */
    private val authenticationHelper = AuthenticationHelper(this, this)
    /**
     * Set in onCreate or in the Parcel constructor; addStyle, the click handler, sendPayment and
     * writeToParcel all read it, so none may run before one of those has set it.
     */
    private lateinit var payment : Payment

    constructor() : super()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_business)

        auth = FirebaseAuth.getInstance()
        // get Payment object
        payment = intent.getParcelableExtra<Payment>("payment")!!

        // Must follow the payment read above, because addStyle dereferences payment; that read
        // throws on a missing "payment" extra because of !!, so every caller has to supply it.
        addStyle()
        handleListeners()


    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    override fun onStart() {
        super.onStart()
        // Runs on every start, so it also replaces the "new transaction" text that sendPayment
        // sets after a successful send once the user comes back to this screen.
        findViewById<TextView>(R.id.paybusiness_pay_description).text = "If the request included an amount and a message we have autofilled it, if not please enter an amount and an optional message"
    }

    override fun onStop() {
        super.onStop()
    }

    @SuppressLint("SetTextI18n")
    private fun addStyle() {
        // With no signed-in user nothing is prefilled and the headers and fields keep their layout
        // defaults.
        if (UserManager.user != null) {
            findViewById<TextView>(R.id.paybusiness_header).text = "Send To ${payment.business?.title}"
            findViewById<TextView>(R.id.paybusiness_pay_header).text = "Send To ${payment.business?.title}"
            val amountEt = findViewById<EditText>(R.id.paybusiness_amount_et)
            // The field normally has no focus here, so an amount of 2.5 shows as "2.5 Nano"; the
            // focus listener strips the suffix again when the user taps in.
            amountEt.setText(if (amountEt.hasFocus()) payment.amount.toString() else "${payment.amount.toString()} Nano")
            findViewById<EditText>(R.id.paybusiness_message_et).setText(payment.note)
        }
    }

    private fun handleListeners() {
        // Main Screen
        findViewById<Button>(R.id.paybusiness_back_btn).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.paybusiness_pay_btn).setOnClickListener {
            // Without a signed-in user the tap does nothing and the button stays enabled.
            val user = UserManager.user ?: return@setOnClickListener
            // tests for amount
            var amountStr = findViewById<EditText>(R.id.paybusiness_amount_et).text.toString()
            // The focus listener may have appended the unit, so "1.5 Nano" becomes "1.5" before
            // parsing.
            amountStr = amountStr.removeSuffix(" Nano")
            val amount : Double
            try {
                // Text that is not a number, such as an empty field, gets the same minimum-amount
                // message as a too-small value.
                amount = amountStr.toDouble()
            } catch (_ :java.lang.NumberFormatException) {
                findViewById<TextView>(R.id.paybusiness_payment_status).text = "Amount has to be above 0.0001 Nano"
                return@setOnClickListener
            }
            // For example 0.00005 is rejected here, while 0.0001 itself passes.
            if (amount < 0.0001) {
                findViewById<TextView>(R.id.paybusiness_payment_status).text = "Amount has to be above 0.0001 Nano"
                return@setOnClickListener
            }

            val payBtn = findViewById<Button>(R.id.paybusiness_pay_btn)
            // The pay button is disabled before the async balance lookup so a second tap cannot
            // start another check. It is re-enabled on low balance, when the confirm popup closes
            // without confirming, on failed authentication or when the result popup closes.
            payBtn.isEnabled = false

            // check balance
            this.nodeRequest.accountInfo(user.accountID) { accountInfo ->
                if (accountInfo == null || accountInfo.error != "") {
                    // An account never opened on the node holds nothing.
                    findViewById<TextView>(R.id.paybusiness_payment_status).text = if (accountInfo?.error == "Account not found") "Your balance is too low for this payment" else "Unable to confirm your balance, try again"
                    payBtn.isEnabled = true
                    return@accountInfo
                }
                // For example a balance of 0.5 and an amount of 1.0 stops here with the button
                // re-enabled.
                if (accountInfo.balanceNANO < amount) {
                    findViewById<TextView>(R.id.paybusiness_payment_status).text = "Your balance is too low for this payment"
                    payBtn.isEnabled = true
                    return@accountInfo
                }

                // A payment whose business has no title re-enables the button and stops without
                // any message or popup.
                val recipient = payment.business?.title ?: run {
                    payBtn.isEnabled = true
                    return@accountInfo
                }
                // Passes the stripped text, not the parsed Double, so "1.50" is shown to the user
                // exactly as typed.
                confirmTransactionPopup(amountStr, recipient)
            }
        }
        // Keeps the unit only while the field is not being edited: "2" becomes "2 Nano" on losing
        // focus and back to "2" on gaining it. Each setText fires the text watcher below, but
        // neither form matches its rules.
        findViewById<EditText>(R.id.paybusiness_amount_et).setOnFocusChangeListener { _ , hasFocus ->
            if (!hasFocus) {
                val amount = findViewById<EditText>(R.id.paybusiness_amount_et).text.toString()
                findViewById<EditText>(R.id.paybusiness_amount_et).setText("$amount Nano")
            } else {
                val amount = findViewById<EditText>(R.id.paybusiness_amount_et).text.toString()
                findViewById<EditText>(R.id.paybusiness_amount_et).setText(amount.removeSuffix(" Nano"))
            }
        }
        // Normalizes the start of the amount as the user types, so a bare dot or extra leading
        // zeros never remain.
        findViewById<EditText>(R.id.paybusiness_amount_et).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Length before any rewrite; for "." it is 1, so the caret goes to 2, the end of
                // "0.". That setText fires the watcher again with "0.", which matches no rule.
                val selectionStart = findViewById<EditText>(R.id.paybusiness_amount_et).text.length

                if (editable.toString() == ".") {
                    findViewById<EditText>(R.id.paybusiness_amount_et).setText("0.")
                    findViewById<EditText>(R.id.paybusiness_amount_et).setSelection(selectionStart + 1)
                }

                // A second leading zero is dropped. For example, "00" has length 2, so the
                // caret goes to 1. setText fires this watcher again, but "0" no longer matches any
                // rule, so it stops there.
                if (editable.toString().startsWith("00")) {
                    findViewById<EditText>(R.id.paybusiness_amount_et).setText(editable.toString().substring(1))
                    findViewById<EditText>(R.id.paybusiness_amount_et).setSelection(findViewById<EditText>(R.id.paybusiness_amount_et).text.length)
                }

                // A leading zero before a digit is dropped, e.g. "05" becomes "5". "0." does
                // not match, so decimals such as "0.5" are kept.
                for (i in 1..10) {
                    // Checks the prefixes "01" through "09" and "010".
                    if (editable.toString().startsWith("0$i")) {
                        findViewById<EditText>(R.id.paybusiness_amount_et).setText(editable.toString().substring(1))
                        findViewById<EditText>(R.id.paybusiness_amount_et).setSelection(findViewById<EditText>(R.id.paybusiness_amount_et).text.length)
                    }
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    fun sendPayment() {
        // Both a signed-in user and a stored seed are required; without either the method returns
        // without any message.
        val user = UserManager.user ?: return
        val seed = WeNanoApp.sPrefs.seed ?: return

        var amountStr = findViewById<EditText>(R.id.paybusiness_amount_et).text.toString()
        amountStr = amountStr.removeSuffix(" Nano")
        val messageStr = findViewById<EditText>(R.id.paybusiness_message_et).text.toString()

        // make sure it's at least 0.0001
        val amountBigDecimal = NanoAmount.ofNano(amountStr).toNano()

        // Parses the reread field through NanoAmount instead of reusing the click handler's
        // Double. The BigDecimal comparison ignores scale, so "0.00010" counts as equal to 0.0001
        // and passes.
        if (amountBigDecimal < 0.0001.toBigDecimal()) {
            findViewById<TextView>(R.id.paybusiness_payment_status).text = "Amount has to be minimum 0.0001 Nano"
            return
        }

        // authenticate before sending
        authenticationHelper.beginAuthentication({success ->
            if (success) {
                val progress = findViewById<ProgressBar>(R.id.paybusiness_spinner)
                // The window ignores all touches from here until the send callback clears the
                // flag, so nothing on the form can change or start a second send while the
                // transfer is pending.
                this@PayBusinessActivity.window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )
                progress.visibility = View.VISIBLE
                findViewById<TextView>(R.id.paybusiness_payment_status).text = "Processing payment"
                val payBtn = findViewById<Button>(R.id.paybusiness_pay_btn)
                // Kept disabled through the send; only a closing result popup turns it back on.
                payBtn.isEnabled = false
                // Signs with the private key derived from the stored seed at index 0 and sends
                // from the user's account to payment.account.
                transactionHelper.send(user.accountID, payment.account, amountBigDecimal, NanoKeys.createPrivateKey(seed, 0 )) { sendResponse ->
                    progress.visibility = View.GONE
                    // Touch input is restored before the result popup is shown, whatever the
                    // outcome.
                    this@PayBusinessActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    val amountDouble = amountBigDecimal.toDouble()
                    // stripTrailingZeros with toPlainString gives text without exponents: 1.500
                    // becomes "1.5", and 10, which strips to 1E+1, becomes "10".
                    val amountPlain = amountBigDecimal.stripTrailingZeros().toPlainString()

                    if (sendResponse.sent) {

                        // An untitled business is shown and stored as an empty name here and in
                        // both records below.
                        this@PayBusinessActivity.displayTransactionPopup(true, payment.business?.title ?: "", amountDouble, "")
                        findViewById<TextView>(R.id.paybusiness_pay_description).text = "Enter amount and text to send a new transaction"

                        // add transaction
                        val transaction = Transaction(user.accountID,
                            sendResponse.hash,
                            false,
                            true,
                            user.accountID,
                            payment.account,
                            user.nickName,
                            payment.business?.title ?: "",
                            amountDouble,
                            messageStr,
                            (System.currentTimeMillis() / 1000).toDouble(),
                            "",
                            "send",
                            "transaction",
                            false)

                        // add activity
                        val activity = Activity(sendResponse.hash + user.accountID,
                            "",
                            user.accountID,
                            type = "transaction",
                            user.accountID,
                            payment.account,
                            "Sent to ${payment.business?.title ?: ""}",
                            messageStr,
                            "-$amountPlain Nano",
                            (System.currentTimeMillis() / 1000).toDouble(),
                            false,
                            false,
                            true,
                            "Sent $amountPlain Nano to ${payment.business?.title ?: ""}",
                            "",
                            ""
                        )

                        // The two records are written only after a successful send. Both
                        // timestamps are whole seconds from integer division, so 5250 ms becomes
                        // 5.0, and the activity id joins the block hash and the sender's account
                        // id.
                        fb.addTransactionToDB(transaction)
                        fb.addActivityToDB(activity)
                    }
                    else {
                        // On failure the pay button stays disabled until the result popup closes.
                        this@PayBusinessActivity.displayTransactionPopup(false, payment.business?.title ?: "", amountDouble, sendResponse.error)
                    }
                }
            } else {
                // Failed authentication never set the touch block, so only the status and the pay
                // button need restoring.
                findViewById<TextView>(R.id.paybusiness_payment_status).text = "Authentication failed"
                val payBtn = findViewById<Button>(R.id.paybusiness_pay_btn)
                payBtn.isEnabled = true
            }
        })

    }

    /**
     * Converts density-independent pixels to whole pixels for the current screen; at density 2.0,
     * 16 dp gives 32 px.
     */
    fun toDp(dp: Int, context: Context) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
        context.resources.displayMetrics).toInt()

    /**
     * Confirms the payment with an AlertDialog: the positive button calls sendPayment, while
     * Cancel only dismisses the dialog and leaves the pay button as it was.
     */
    fun confirmPaymentPopup(amount: String, receiver: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm Payment")
        builder.setMessage("Do you want to send $amount Nano to $receiver?")
        builder.setPositiveButton("Start Payment") { _, _ ->
            sendPayment()
        }
        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    fun confirmTransactionPopup (amount: String, receiver: String) {

        // Applies dim
        val root: ViewGroup = (window.decorView.rootView as ViewGroup)
        // Half-opaque black over the whole window; the popup's dismiss listener removes it.
        applyDim(root, 0.5f)

        // Inflate the popup_layout.xml
        val viewGroup: ViewGroup? = null
        val layoutInflater = this.layoutInflater
        // Inflated with no parent, so the popup's size comes only from the width and height set
        // below.
        val customView: View = layoutInflater.inflate(R.layout.popup_confirm, viewGroup)

        // Creates the popup
        val popupWindow = PopupWindow(customView)

        // Get size of device display
        val displayMetrics = DisplayMetrics()
        // With a 1080-pixel-wide display the popup below is 918 pixels wide.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        // Set size of popup
        popupWindow.width = (width * 0.85).toInt()

        // Removes dim when popup is dismissed
        var confirmed = false
        // Runs on every way the popup closes, including an outside tap. The pay button comes back
        // only if the user did not confirm, because after confirming it must stay off while
        // sendPayment authenticates.
        popupWindow.setOnDismissListener {
            clearDim(root)
            findViewById<TextView>(R.id.paybusiness_payment_status).text = ""
            if (!confirmed) findViewById<Button>(R.id.paybusiness_pay_btn).isEnabled = true
        }

        // Adds text
        customView.findViewById<TextView>(R.id.confirmpopup_description).text = "Do you want to send $amount Nano to $receiver?"

        customView.findViewById<Button>(R.id.confirmpopup_confirm_btn).setOnClickListener {
            // Must be set before dismiss, which runs the dismiss listener; in the other order that
            // listener would re-enable the pay button during sendPayment.
            confirmed = true
            popupWindow.dismiss()
            sendPayment()
        }
        customView.findViewById<Button>(R.id.confirmpopup_cancel_btn).setOnClickListener {
            popupWindow.dismiss()
            findViewById<Button>(R.id.paybusiness_pay_btn).isEnabled = true
        }

        // With a background drawable set, a tap outside closes the popup, and the dismiss listener
        // then treats it as a cancel.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        // Set a background color
        popupWindow.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT))

        // Set an elevation value
        if(Build.VERSION.SDK_INT >= 21){
            popupWindow.elevation = 10.0F
        }

        // Animate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Slide transitions are applied only from Android 6.0 on; older versions show and hide
            // the popup without them.
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        TransitionManager.beginDelayedTransition(findViewById(R.id.payuser_activity))

        // Show the popup window
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Centers the popup over the activity's root view with no offset.
        popupWindow.showAtLocation(
            findViewById<View>(R.id.payuser_activity),
            Gravity.CENTER,
            0,
            0
        )


    }

    /**
     * The user parameter is the recipient's display name, and error is shown only when
     * transactionSent is false.
     */
    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    fun displayTransactionPopup(transactionSent : Boolean, user: String, amount: Double, error: String) {
        // Applies dim
        val root: ViewGroup = (window.decorView.rootView as ViewGroup)
        applyDim(root, 0.5f)

        // Inflate the popup_layout.xml
        val viewGroup: ViewGroup? = null
        val layoutInflater = this.layoutInflater
        val customView: View = layoutInflater.inflate(R.layout.popup_standard, viewGroup)

        // Creates the popup
        val popupWindow = PopupWindow(customView)

        // Get size of device display
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels

        // Set size of popup
        popupWindow.width = (width * 0.85).toInt()

        // Removes dim when popup is dismissed
        popupWindow.setOnDismissListener {
            // Any way of closing this popup, including an outside tap, clears the status and
            // re-enables the pay button.
            clearDim(root)
            findViewById<TextView>(R.id.paybusiness_payment_status).text = ""
            findViewById<Button>(R.id.paybusiness_pay_btn).isEnabled = true
        }


        // Only the action and secondary buttons, or a tap outside, can close this popup.
        customView.findViewById<Button>(R.id.standardpopup_close_btn).visibility = View.GONE // never use close for this one


        if (transactionSent) {
            // Adds text
            customView.findViewById<TextView>(R.id.standardpopup_header).text = "Transaction Sent!"
            // The Double goes back through BigDecimal so that, for example, 1.5 is shown as "1.5"
            // and not in exponent form.
            customView.findViewById<TextView>(R.id.standardpopup_description).text = "You have successfully sent ${amount.toBigDecimal().stripTrailingZeros().toPlainString()} Nano to $user"
            customView.findViewById<Button>(R.id.standardpopup_action_btn).text = "Another Transaction"
            // Clears the amount, message and status so a fresh payment can be entered; payment
            // itself is left unchanged, so the next send goes to the same business.
            customView.findViewById<Button>(R.id.standardpopup_action_btn).setOnClickListener { // reset the form for a new transaction
                popupWindow.dismiss()
                findViewById<Button>(R.id.paybusiness_pay_btn).isEnabled = true
                findViewById<EditText>(R.id.paybusiness_amount_et).setText("")
                findViewById<EditText>(R.id.paybusiness_message_et).setText("")
                findViewById<TextView>(R.id.paybusiness_payment_status).text = ""
            }
            // add secondary action
            // add main screen button
            customView.findViewById<Button>(R.id.standardpopup_secondary_btn).visibility = View.VISIBLE
            customView.findViewById<Button>(R.id.standardpopup_secondary_btn).text = "Back To Mainscreen"
            customView.findViewById<Button>(R.id.standardpopup_secondary_btn).setOnClickListener {
                popupWindow.dismiss()
                // Closes this screen and returns to the one that started it.
                finish() // finish activity
            }
        }
        else {
            // Adds text
            customView.findViewById<TextView>(R.id.standardpopup_header).text = "Transaction Failed!"
            customView.findViewById<TextView>(R.id.standardpopup_description).text = "Transaction failed with error: $error"
            customView.findViewById<Button>(R.id.standardpopup_action_btn).text = "Try Again"
            // Leaves the typed amount and message in place so the same payment can be retried.
            customView.findViewById<Button>(R.id.standardpopup_action_btn).setOnClickListener { // re-enable the pay button
                popupWindow.dismiss()
                findViewById<Button>(R.id.paybusiness_pay_btn).isEnabled = true
            }
            // add secondary action
            customView.findViewById<Button>(R.id.standardpopup_secondary_btn).visibility = View.VISIBLE
            customView.findViewById<Button>(R.id.standardpopup_secondary_btn).text = "Cancel"
            customView.findViewById<Button>(R.id.standardpopup_secondary_btn).setOnClickListener {
                popupWindow.dismiss()
                finish() // finish activity
            }
        }


        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // Set a background color

        // Set an elevation value
        if(Build.VERSION.SDK_INT >= 21) popupWindow.elevation = 10.0F

        // Animate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        TransitionManager.beginDelayedTransition(findViewById(R.id.payuser_activity))

        // Show the popup window
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(
            findViewById<View>(R.id.payuser_activity),
            Gravity.CENTER,
            0,
            0
        )
    }

    /**
     * The dim covers the parent's size at the moment of the call; an alpha of 0.5 gives 255 * 0.5
     * = 127.5, truncated to 127.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()

        val overlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Clears every drawable in the overlay, not only the dim added by applyDim.
     */
    fun clearDim(parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.clear()
    }


    /**
     * Reads the payment written by writeToParcel; the !! throws if the parcel holds null.
     */
    constructor(parcel: Parcel) : this() {
        payment = parcel.readParcelable<Payment>(Payment::class.java.classLoader)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only the payment is written; no other field of the activity is kept.
        parcel.writeParcelable(payment, flags)
    }

    override fun describeContents(): Int {
        // Zero declares that the parcel holds no file descriptors.
        return 0
    }

    /**
     * Parcelable looks up this companion by the name CREATOR to rebuild instances through the
     * Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<PayBusinessActivity> {
        override fun createFromParcel(parcel: Parcel): PayBusinessActivity {
            return PayBusinessActivity(parcel)
        }

        override fun newArray(size: Int): Array<PayBusinessActivity?> {
            return arrayOfNulls(size)
        }
    }
}
