/*
 * Screen for sending a Nano payment to one receiver, who arrives in the launching intent under
 * "person". onCreate reads that receiver and wires the listeners, and onStart fills in the texts,
 * the contact-toggle label and the receiver's picture. A pay tap checks the typed amount and asks
 * RPCApiHelper for the balance, then opens a confirmation popup whose confirm button calls
 * sendPayment. sendPayment authenticates, signs with a key derived from the stored seed, sends
 * through TransactionHelper and records the result in Firebase. The pay button's enabled flag is
 * the shared state: each step that starts work turns it off, and the outcome that ends it, mostly
 * a popup's dismiss listener, turns it back on.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.rotilho.jnano.commons.NanoKeys
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import java.math.BigDecimal
import java.util.Locale

/**
 * The no-argument primary constructor lets the system create the activity. The Parcel constructor
 * below chains to it and then fills in only the receiver.
 */
class PayActivity() : AppCompatActivity(), Parcelable {

    private lateinit var auth: FirebaseAuth
    private var rootLayout: ConstraintLayout? = null
    /**
     * Shared by onStart and the contact button: both look up and change the receiver's contact
     * status through it.
     */
    val fb: FirebaseHelper = FirebaseHelper()
    /**
     * Built with this activity at field initialisation, before onCreate runs; the pay tap uses it
     * to read the sender's balance.
     */
    val nodeRequest = RPCApiHelper(this)
    /**
     * Performs the actual send inside sendPayment and reports back through a callback.
     */
    val transactionHelper = TransactionHelper(this)
    /**
     * Passed this activity twice. beginAuthentication's callback decides whether sendPayment goes
     * on to sign and send.
     */
    private val authenticationHelper: AuthenticationHelper = AuthenticationHelper(this, this)
    /**
     * Set in onCreate from the intent, or in the Parcel constructor. Every method reads it for the
     * account and nickname, so it must be set before onStart.
     */
    lateinit var receiver: Person

    /**
     * Reads back the single Person written by writeToParcel. The !! throws if the parcel holds
     * null at that position.
     */
    constructor(parcel: Parcel) : this() {
        receiver = parcel.readParcelable<Person>(Person::class.java.classLoader)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        // Keeps the keyboard closed when the screen opens, so the amount field only brings it up
        // when tapped.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        auth = FirebaseAuth.getInstance()

        // The !! makes a launch without a "person" extra fail here, before onStart can touch
        // receiver.
        receiver = intent.getParcelableExtra("person")!!

        // Listeners are attached once per creation. onStart can run many times, but it only
        // refreshes content.
        handleListeners()

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Runs each time the screen becomes visible, so the contact label and picture are refreshed
     * after returning from another screen.
     */
    override fun onStart() {
        super.onStart()

        addStyle()

        val descriptionTV: TextView = findViewById(R.id.payuser_pay_description)
        descriptionTV.setText("Enter amount and optional message")

        val contactActionBtn: TextView = findViewById(R.id.payuser_contactaction_btn)
        // Blank until checkIfIsContact reports, so a stale label is never shown.
        contactActionBtn.setText("")

        // The label names the action the button will perform: remove for an existing contact, add
        // otherwise.
        fb.checkIfIsContact(receiver.account, { isContact ->
            if (isContact) {
                val notContactText: TextView = findViewById(R.id.payuser_contactaction_btn)
                notContactText.setText("Remove ${receiver.nickName} From Contacts")
            } else {
                val notContactText: TextView = findViewById(R.id.payuser_contactaction_btn)
                notContactText.setText("Add ${receiver.nickName} To Contacts")
            }
        })

        var storageRef = Firebase.storage.reference
        val context = WeNanoApp.instance.applicationContext

        // The uploaded picture is used only when the receiver has not chosen an avatar and
        // imageSmall is non-empty. Even so, the larger imageBig path is the one downloaded.
        if (!receiver.useAvatar && receiver.imageSmall != "") {

            val ref = storageRef.child(receiver.imageBig)
            // Storage gives a download URL first, and Picasso then loads that URL into the image
            // view.
            ref.downloadUrl.addOnSuccessListener {
                Picasso.get().load(it).into(findViewById<ImageView>(R.id.payuser_profileimage))
            }

        } else {

            // With no key, the alien drawable is used. Otherwise the drawable whose name is the
            // lowercase key is looked up by name in this package, so "Cat" resolves "cat".
            val avatarKey = receiver.avatarKey
            val avatarLowercase = avatarKey.lowercase(Locale.getDefault())
            var resID = R.drawable.alien
            if (avatarLowercase != "") {
                resID = context.resources.getIdentifier(avatarLowercase, "drawable", context.getPackageName())
            }
            findViewById<ImageView>(R.id.payuser_profileimage).setImageResource(resID)

        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Both headers get the receiver's nickname, but only while a user is signed in through
     * UserManager.
     */
    private fun addStyle() {
        val user = UserManager.user

        if (user != null) {
            val headingTV: TextView = findViewById(R.id.payuser_header)
            headingTV.setText("Send To ${receiver.nickName}")

            val payHeadingTV: TextView = findViewById(R.id.payuser_pay_header)
            payHeadingTV.setText("Send To ${receiver.nickName}")
        }
    }

    /**
     * Wires the back button, the contact toggle, the pay button and two listeners that keep the
     * amount field's text in a parseable form.
     */
    private fun handleListeners() {
        val btnBack = findViewById<Button>(R.id.payuser_back_btn)
        btnBack.setOnClickListener {
            finish()
        }

        val contactActionBtn: TextView = findViewById(R.id.payuser_contactaction_btn)
        contactActionBtn.setOnClickListener {

            // Checks the status again on each tap instead of trusting the label. The label is
            // switched right after the add or remove call, without waiting for it to finish.
            fb.checkIfIsContact(receiver.account, { isContact ->
                if (isContact) {
                    fb.removeContactToUser(receiver.account)
                    val notContactText: TextView = findViewById(R.id.payuser_contactaction_btn)
                    notContactText.setText("Add ${receiver.nickName} As Contact")
                } else {
                    fb.addContactToUser(receiver.account)
                    val notContactText: TextView = findViewById(R.id.payuser_contactaction_btn)
                    notContactText.setText("Remove ${receiver.nickName} From Contacts")
                }
            })

        }

        val payBtn = findViewById<Button>(R.id.payuser_pay_btn)
        // Nothing happens while no user is signed in. Otherwise the amount is checked, then the
        // balance is checked, and only then does the confirmation popup open.
        payBtn.setOnClickListener {

            val user = UserManager.user
            var amountAsDouble: Double
            if (user != null) {

                val amount = findViewById<EditText>(R.id.payuser_amount_et).text

                // The field shows " Nano" after losing focus, so the suffix is stripped first.
                // "1.5 Nano" becomes "1.5".
                val amountWithoutLabel = amount.toString().removeSuffix(" Nano")

                // A trial parse: empty or non-numeric text shows the minimum-amount message and
                // ends the tap before anything is disabled.
                try {
                    amountWithoutLabel.toDouble()
                } catch (e: NumberFormatException) {
                    findViewById<TextView>(R.id.payuser_payment_status).setText("Amount has to be above 0.0001 Nano")
                    return@setOnClickListener
                }

                amountAsDouble = amountWithoutLabel.toDouble()

                // The smallest accepted amount is 0.0001. An input of "0.00005" stops here with
                // the pay button still enabled.
                if (amountAsDouble < 0.0001) {
                    findViewById<TextView>(R.id.payuser_payment_status).setText("Amount has to be above 0.0001 Nano")
                    return@setOnClickListener
                }

                val payButton = findViewById<Button>(R.id.payuser_pay_btn)
                // Stays disabled until one of these turns it back on: a low balance, closing
                // the confirmation, failed authentication, or closing the result popup.
                payButton.isEnabled = false

                // The callback gets the node's account info for the signed-in account. Either an
                // error branch or the balance branch runs, never both.
                nodeRequest.accountInfo(user.accountID, { response ->
                    // No balance could be read: an account never opened on the node holds nothing.
                    if (response == null || response.error != "") {
                        findViewById<TextView>(R.id.payuser_payment_status).setText(if (response?.error == "Account not found") "Your balance is too low for this payment" else "Unable to confirm your balance, try again")
                        findViewById<Button>(R.id.payuser_pay_btn).isEnabled = true
                    }
                    if (response != null) {
                        if (response.error == "") {
                            // balanceNANO is compared as a Double with the typed amount. A balance
                            // of 0.5 against an amount of 1.0 shows the low-balance message and
                            // re-enables paying.
                            val accountBalance = response.balanceNANO

                            if (accountBalance < amountAsDouble) {
                                findViewById<TextView>(R.id.payuser_payment_status).setText("Your balance is too low for this payment")
                                findViewById<Button>(R.id.payuser_pay_btn).isEnabled = true
                                return@accountInfo
                            } else {
                                // Passes the stripped amount text, not the parsed Double, so the
                                // popup shows exactly what was typed.
                                confirmTransactionPopup(amountWithoutLabel, receiver.nickName)
                            }
                        }
                    }
                })

            }

        }

        val payuser_amount_et = findViewById<EditText>(R.id.payuser_amount_et)
        // Adds " Nano" when focus leaves and removes it when focus returns, so "2" reads "2 Nano"
        // and editing sees "2" again. Each setText here also runs the text watcher below.
        payuser_amount_et.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val amount = findViewById<EditText>(R.id.payuser_amount_et).text.toString()
                findViewById<EditText>(R.id.payuser_amount_et).setText(amount + " Nano")
            } else {
                val amount = findViewById<EditText>(R.id.payuser_amount_et).text.toString().removeSuffix(" Nano")
                findViewById<EditText>(R.id.payuser_amount_et).setText(amount)
            }
        }
        val payuser_amount_et_textlistener = findViewById<EditText>(R.id.payuser_amount_et)
        payuser_amount_et_textlistener.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Normalises the amount as it is typed. A lone "." becomes "0.", and a leading zero
            // followed by a digit is dropped, so "05" becomes "5". Each replacement drops only the
            // leading zero and keeps the rest of the amount. The setText calls fire this watcher
            // again until no leading zero before a digit is left.
            override fun afterTextChanged(s: Editable?) {
                // Taken from the field before any replacement and capped at 2. For "." it is 1, so
                // the cursor goes to 2, the end of "0.". For "05" it is 2, so the cursor goes to
                // 1, the end of "5".
                val length = minOf(findViewById<EditText>(R.id.payuser_amount_et).text.length, 2)

                if (s.toString() == ".") {
                    findViewById<EditText>(R.id.payuser_amount_et).setText("0.")
                    findViewById<EditText>(R.id.payuser_amount_et).setSelection(length + 1)
                }
                // "0." does not match, because the second character must be a digit, so a value
                // such as "0.5" is kept.
                if (s.toString().matches(Regex("0[0-9].*"))) {
                    findViewById<EditText>(R.id.payuser_amount_et).setText(s.toString().substring(1))
                    findViewById<EditText>(R.id.payuser_amount_et).setSelection(length - 1)
                }
            }
        })


    }

    /**
     * Reached only from the confirmation popup. The user is asked to authenticate before any key
     * is derived or any request is sent.
     */
    fun sendPayment() {

        val user = UserManager.user

        if (user != null) {
            // Without a stored seed the method returns silently, since no signing key can be made.
            val seed = WeNanoApp.sPrefs.seed
            if (seed != null) {

                val amount = findViewById<EditText>(R.id.payuser_amount_et).text.toString().removeSuffix(" Nano")
                val message = findViewById<EditText>(R.id.payuser_message_et).text.toString()

                // Converts the stripped text to a BigDecimal Nano amount through jnano's
                // NanoAmount. The same value is later passed to send and turned into a Double for
                // display.
                val amountAsBigDecimal = com.rotilho.jnano.commons.NanoAmount.ofNano(amount.toString()).toNano()
                val confirmedBigDecimal = BigDecimal("0.0001")

                // Repeats the 0.0001 minimum on the exact decimal value, because the Double check
                // in the pay listener ran before the confirmation step.
                if (amountAsBigDecimal.compareTo(confirmedBigDecimal) < 0) {
                    findViewById<TextView>(R.id.payuser_payment_status).setText("Amount has to be minimum 0.0001 Nano")
                    return
                }


                authenticationHelper.beginAuthentication { authenticated ->
                    if (authenticated) {
                        val spinner: ProgressBar = findViewById(R.id.payuser_spinner)
                        // Blocks touches on the whole window while the send runs. The send
                        // callback clears the flag again, on success and on failure alike.
                        window.setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                        spinner.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.payuser_payment_status).setText("Processing payment")
                        findViewById<Button>(R.id.payuser_pay_btn).isEnabled = false

                        // Derives the private key for index 0 of the stored seed.
                        val privateKey = NanoKeys.createPrivateKey(seed, 0)
                        // Sends from the signed-in account to the receiver. The callback's sent
                        // flag chooses between the success popup and the failure popup.
                        transactionHelper.send(
                            user.accountID,
                            receiver.account,
                            amountAsBigDecimal,
                            privateKey,
                            { paymentResponse ->
                                spinner.visibility = View.GONE
                                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                val amountAsDouble = amountAsBigDecimal.toDouble()

                                // Only a successful send writes records. A failed send shows the
                                // error text and writes nothing to Firebase.
                                if (paymentResponse.sent) {
                                    displayTransactionPopup(true, receiver.nickName, amountAsDouble, "")
                                    val descriptionTV: TextView =
                                        findViewById(R.id.payuser_pay_description)
                                    descriptionTV.setText("Enter amount and text to send a new transaction")

                                    // The timestamp is in seconds with a fraction, so 1500 ms
                                    // becomes 1.5. The same hash ties this record to the Activity
                                    // below.
                                    var transaction = Transaction(
                                        userAccount = user.accountID,
                                        paymentResponse.hash,
                                        false,
                                        true,
                                        sender = user.accountID,
                                        receiver = receiver.account,
                                        user.nickName,
                                        receiver.nickName,
                                        amount = amountAsDouble,
                                        message,
                                        System.currentTimeMillis() / 1000.0,
                                        "",
                                        "send",
                                        "transaction",
                                        false
                                    )

                                    // Amounts sent are shown with a leading minus, so 1.5 becomes
                                    // "-1.5 Nano".
                                    var activityDescription = "-" + amountAsDouble + " Nano"

                                    // Its id joins the payment hash with the sender's account,
                                    // which sets it apart from the receiver's record of the same
                                    // payment.
                                    var activity = Activity(
                                        paymentResponse.hash + user.accountID,
                                        "",
                                        user.accountID,
                                        "transaction",
                                        user.accountID,
                                        receiver.account,
                                        "Sent to ${receiver.nickName}",
                                        message,
                                        activityDescription,
                                        System.currentTimeMillis() / 1000.0,
                                        false,
                                        false,
                                        true,
                                        "Sent ${amountAsDouble} Nano to ${receiver.nickName}",
                                        "",
                                        ""
                                    )

                                    fb.addTransactionToDB(transaction)
                                    fb.addActivityToDB(activity)

                                } else {
                                    // Shows the callback's error text. The popup's buttons either
                                    // re-enable paying or leave the screen.
                                    displayTransactionPopup(false, receiver.nickName, amountAsDouble, paymentResponse.error)
                                }
                            })
                    } else {
                        // A failed authentication sends nothing and re-enables the pay button, so
                        // the user can start again from the pay tap.
                        findViewById<TextView>(R.id.payuser_payment_status).setText("Authentication failed")
                        findViewById<Button>(R.id.payuser_pay_btn).isEnabled = true

                    }
                }
            }
        }
    }

    /**
     * Converts a dp count to whole pixels using the display density. At density 2.0, 16 becomes
     * 32, and any fraction is dropped by toInt.
     */
    fun Int.toDp(context: Context): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            context.resources.displayMetrics
        ).toInt()

    /**
     * A dialog-based confirmation that calls sendPayment when accepted. The pay listener opens
     * confirmTransactionPopup instead.
     */
    fun confirmPaymentPopup(amount: String, receiver: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm Payment")
        builder.setMessage("Do you want to send ${amount} Nano to ${receiver}?")
        builder.setPositiveButton("Start Payment") { _, _ -> sendPayment() }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Dims the screen and shows a centred popup holding the amount and the receiver's nickname.
     * Confirming continues to sendPayment.
     */
    fun confirmTransactionPopup(amount: String, receiver: String) {

        // The dim goes on the window's root view, so it covers the whole screen and not just the
        // content layout.
        var rootlayout = window.decorView.rootView as ViewGroup
        applyDim(rootlayout, 0.5f)

        val inflater: LayoutInflater = layoutInflater
        val view: View = inflater.inflate(R.layout.popup_confirm, null)

        // create the popup window
        var popupWindow = PopupWindow(view)

        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height1 = displayMetrics.heightPixels
        val width1 = displayMetrics.widthPixels
        // The popup takes 85% of the screen width, so a 1080 px wide display gives 918 px. The
        // height is fixed later to wrap its content.
        popupWindow.width = (width1 * 0.85).toInt()

        // Every way of closing the popup ends here: a button, an outside tap or back. This removes
        // the dim, clears the status and re-enables paying.
        popupWindow.setOnDismissListener {
            clearDim(rootlayout)
            findViewById<TextView>(R.id.payuser_payment_status).setText("")
            findViewById<Button>(R.id.payuser_pay_btn).isEnabled = true
        }

        val descriptionTV: TextView = view.findViewById(R.id.confirmpopup_description)
        descriptionTV.setText("Do you want to send ${amount} Nano to ${receiver}?")

        val confirmPayBtn: Button = view.findViewById(R.id.confirmpopup_confirm_btn)
        // The dismiss runs first, so its listener's reset of the status and button happens before
        // sendPayment writes its own status and disables the button again.
        confirmPayBtn.setOnClickListener {
            popupWindow.dismiss()
            sendPayment()
        }

        val cancelPayBtn: Button = view.findViewById(R.id.confirmpopup_cancel_btn)
        cancelPayBtn.setOnClickListener {
            popupWindow.dismiss()
            findViewById<Button>(R.id.payuser_pay_btn).isEnabled = true
        }

        // lets taps outside the popup also dismiss it
        popupWindow.setOutsideTouchable(true)
        // A focusable popup takes input focus away from the activity while it is shown, so outside
        // taps reach it and close it.
        popupWindow.setFocusable(true)

        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Elevation exists only from API 21, and popup enter and exit transitions only from API
        // 23, so older devices show it plainly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        // Animates any layout change in the activity's root on the next frame, just before the
        // popup appears over that root.
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.payuser_activity))
        popupWindow.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.payuser_activity), Gravity.CENTER, 0, 0)
    }

    /**
     * Shows the outcome of a send. Its header, text and two buttons depend on transactionSent, and
     * error is shown only on failure.
     */
    fun displayTransactionPopup(transactionSent: Boolean, user: String, amount: Double, error: String) {

        var rootlayout = window.decorView.rootView as ViewGroup
        applyDim(rootlayout, 0.5f)

        val inflater: LayoutInflater = layoutInflater
        val view: View = inflater.inflate(R.layout.popup_standard, null)

        // create the popup window
        var popupWindow = PopupWindow(view)

        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height1 = displayMetrics.heightPixels
        val width1 = displayMetrics.widthPixels
        popupWindow.width = (width1 * 0.85).toInt()

        // Same reset as the confirmation popup: undim, clear the status and re-enable the pay
        // button whenever this popup closes.
        popupWindow.setOnDismissListener {
            clearDim(rootlayout)
            findViewById<TextView>(R.id.payuser_payment_status).setText("")
            findViewById<Button>(R.id.payuser_pay_btn).isEnabled = true
        }


        val closeBtn: Button = view.findViewById(R.id.standardpopup_close_btn)
        // The layout's close button is always hidden. Each outcome uses the action and secondary
        // buttons instead.
        closeBtn.visibility = View.GONE
        if (transactionSent) {
            val headerTV: TextView = view.findViewById(R.id.standardpopup_header)
            headerTV.setText("Transaction Sent!")
            val descriptionTV: TextView = view.findViewById(R.id.standardpopup_description)
            descriptionTV.setText("You have successfully sent ${amount} Nano to ${user}")

            // On success the action button clears the amount, the message and the status, so a new
            // payment starts from empty fields.
            val closeBtn: Button = view.findViewById(R.id.standardpopup_action_btn)
            closeBtn.setText("Another Transaction")
            closeBtn.setOnClickListener {
                popupWindow.dismiss()
                findViewById<Button>(R.id.payuser_pay_btn).isEnabled = true
                findViewById<EditText>(R.id.payuser_amount_et).setText("")
                findViewById<EditText>(R.id.payuser_message_et).setText("")
                findViewById<TextView>(R.id.payuser_payment_status).setText("")

            }

            val cancelBTN: Button = view.findViewById(R.id.standardpopup_secondary_btn)
            cancelBTN.visibility = View.VISIBLE
            cancelBTN.setText("Back To Mainscreen")
            // Closes the popup and then finishes the activity, returning to the previous screen.
            cancelBTN.setOnClickListener {
                popupWindow.dismiss()
                this.finish()
            }
        } else {
            val headerTV: TextView = view.findViewById(R.id.standardpopup_header)
            headerTV.setText("Transaction Failed!")
            val descriptionTV: TextView = view.findViewById(R.id.standardpopup_description)
            descriptionTV.setText("Transaction failed with error: ${error}")

            // On failure the action button keeps the typed amount and message, so the same payment
            // can be retried with another pay tap.
            val closeBtn: Button = view.findViewById(R.id.standardpopup_action_btn)
            closeBtn.setText("Try Again")
            closeBtn.setOnClickListener {
                popupWindow.dismiss()
                findViewById<Button>(R.id.payuser_pay_btn).isEnabled = true
            }

            val cancelBTN: Button = view.findViewById(R.id.standardpopup_secondary_btn)
            cancelBTN.visibility = View.VISIBLE
            cancelBTN.setText("Cancel")
            // Leaves the payment screen after a failure without retrying.
            cancelBTN.setOnClickListener {
                popupWindow.dismiss()
                finish()
            }
        }

        // lets taps outside the popup also dismiss it
        popupWindow.setOutsideTouchable(true)
        popupWindow.setFocusable(true)

        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.payuser_activity))
        popupWindow.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(findViewById<ConstraintLayout>(R.id.payuser_activity), Gravity.CENTER, 0, 0)
    }

    /**
     * Adds a black rectangle the size of the parent to its overlay, which draws above all
     * children. A dimAmount of 0.5 gives alpha 127.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim: Drawable = ColorDrawable(Color.BLACK)
        // Bounds are taken from the parent's current size, so the dim covers only the area the
        // parent has when this is called.
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Clears the whole overlay, which removes every dim added by applyDim, however many popups
     * added one.
     */
    fun clearDim(parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.clear()
    }

    /**
     * Only the receiver is written, matching the single read in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(receiver, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rebuilds the object through the Parcel constructor, which restores nothing but the receiver.
     */
    companion object CREATOR : Parcelable.Creator<PayActivity> {
        override fun createFromParcel(parcel: Parcel): PayActivity {
            return PayActivity(parcel)
        }

        override fun newArray(size: Int): Array<PayActivity?> {
            return arrayOfNulls(size)
        }
    }

}
