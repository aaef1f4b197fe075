/*
 * Shows one Spot passed in through the launching intent and lets the signed-in user donate Nano to
 * its account. On start and restart the screen reloads the Spot, its payout count and its node
 * balance, and switches the donate button off once the end time has passed. A donation runs in
 * order: field checks and a balance lookup, a confirmation popup, device authentication, the
 * signed send, then records written to Firebase and a result popup. The host of the Spot can
 * instead sign in to Firebase with credentials derived from the stored seed to open the edit
 * screen. The spot field is shared by all of these steps and is replaced whenever a fresh copy
 * arrives from Firebase.
 */
package com.obneren.WeNanoLight

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.firebase.auth.FirebaseAuth
import com.rotilho.jnano.commons.NanoAccounts
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoHelper
import com.rotilho.jnano.commons.NanoKeys
import com.rotilho.jnano.commons.NanoSeeds
import com.obneren.WeNanoLight.Crypto.CryptHelper
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AccountValidator
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager
import kotlinx.android.synthetic.main.activity_spotinfo.*
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID

/**
 * Also implements Parcelable, carrying only the spot field through a parcel.
 */
class SpotInfoActivity : AppCompatActivity, Parcelable {

    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Set from the intent extra in onCreate and replaced by the Firebase copy in updateStyle;
     * reading it before onCreate throws, since it is lateinit.
     */
    lateinit var spot: Spot
    /**
     * Set in onCreate and used by loginWithEmail for the Firebase sign-in.
     */
    private lateinit var auth: FirebaseAuth
    /**
     * Derives the Firebase password from the seed in the edit flow.
     */
    private val cryptoHelper = CryptHelper()
    /**
     * Created in onCreate; sendDonation uses it to sign and send the donation.
     */
    lateinit var transactionHelper: TransactionHelper
    private lateinit var authenticationHelper: AuthenticationHelper
    /**
     * Node RPC client used for balance lookups of both the Spot account and the user's account.
     */
    var nodeRequest = RPCApiHelper(this)
    /**
     * Firebase access for the Spot, its payout count, and the transaction, activity and message
     * records.
     */
    var fb = FirebaseHelper()

    /**
     * The no-argument constructor is the one the system uses to launch the activity; spot stays
     * unset until onCreate.
     */
    constructor() : super()

    /**
     * Rebuilds an instance from a parcel written by writeToParcel; only spot is read, so every
     * other field keeps its default.
     */
    constructor(parcel: Parcel) : this() {
        // Throws if the parcel holds a null Spot, because of the non-null assertion.
        spot = parcel.readParcelable(Spot::class.java.classLoader)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spotinfo)

        // Both helpers are created here, so they exist before any click handler or sendDonation
        // can use them.
        authenticationHelper = AuthenticationHelper(this, this)
        transactionHelper = TransactionHelper(this)

        // Keeps the keyboard closed on entry, so the amount field does not open it by itself.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The launching intent must carry a Spot under the key "spot"; without it the non-null
        // assertion throws and the screen fails to open.
        spot = intent.getParcelableExtra("spot")!!
        auth = FirebaseAuth.getInstance()
        // Listeners are attached before the first style pass; both read spot, so it must already
        // be set above.
        linkListeners()
        setStyle()
    }

    /**
     * Refreshes the Spot, balance and payout count every time the screen becomes visible, for
     * example when coming back from the edit screen.
     */
    override fun onStart() {
        super.onStart()
        updateStyle()
    }

    /**
     * Android calls onStart right after onRestart, so on a return both this call and the one in
     * onStart run updateStyle.
     */
    override fun onRestart() {
        super.onRestart()
        updateStyle()
    }

    /**
     * Fills the header and decides edit button visibility from the Spot as received in the intent;
     * it does nothing when UserManager holds no user.
     */
    fun setStyle(){
        var userInfo = UserManager.user
        userInfo?.run {
            this.let {
                spotinfo_header.text = spot.title
                spotinfo_editspot_btn.visibility = View.GONE
                // Only the host of the Spot sees the edit button; the check is a plain string
                // match of account IDs.
                spotinfo_editspot_btn.visibility = if (userInfo.accountID == spot.hostAccount) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Starts three asynchronous requests whose callbacks update the view in whatever order they
     * return: the payout count, the fresh Spot from Firebase and, inside that, the Spot balance
     * from the node.
     */
    fun updateStyle(){
        var userInfo = UserManager.user
        userInfo?.run {
            this.let {
                fb.getSpotPayoutCount(spot) { payouts ->
                    spotinfo_numberofpayouts.text = payouts.toString()
                }
                // The fresh copy from Firebase replaces spot, so later clicks such as donate and
                // share use it; a null result keeps the old copy and leaves the views unchanged.
                fb.getSpot(spot.spotAccount){
                    if(it != null){
                        spot = it
                        nodeRequest.accountInfo(spot.spotAccount) {
                            // An empty error string is read as success; otherwise the balance
                            // label keeps its earlier text.
                            if(it != null && it.error == ""){
                                // The balance is shown to four decimals, for example 1.234567
                                // becomes 1.2346.
                                val currentSpotBalance = round(it.balanceNANO, 4)
                                spotinfo_balance.text = "${currentSpotBalance.toString()} Nano"
                            }
                        }
                        // timeEnds is compared in seconds against the current time divided down
                        // from milliseconds; once it has passed, donations are switched off.
                        if(System.currentTimeMillis() / 1000 > spot.timeEnds ){
                            spotinfo_description.text = "This spot has ended, and you can not donate to it. If you are the owner of the Spot you can edit to either extend it or get a refund"
                            spotinfo_timeleft.text = "This Spot has ended"
                            spotinfo_donate_btn.isEnabled = false
                        } else {
                            // Only the date part is shown, formatted with the device's default
                            // locale and time zone.
                            val sdf = SimpleDateFormat("dd MMM yyyy")
                            val cEndDate : Calendar = Calendar.getInstance()
                            // timeEnds is in seconds, so it is scaled to milliseconds before
                            // setting the calendar, e.g. 86400 becomes 86,400,000.
                            cEndDate.timeInMillis = (spot.timeEnds * 1000).toLong()
                            val endDate = sdf.format(cEndDate.time)
                            spotinfo_timeleft.text = "This Spot pays out ${spot.minPayout} Nano for every payout and ends on the ${endDate}"
                            spotinfo_donate_btn.isEnabled = true
                        }
                    }
                }
                // This runs at once, before the Firebase callback above returns, so it still uses
                // the spot held when updateStyle was called.
                spotinfo_editspot_btn.visibility = if (userInfo.accountID == spot.hostAccount) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Wires every button and the amount field; when UserManager has no user at this point nothing
     * is attached and the controls do nothing.
     */
    private fun linkListeners() {
        var userInfo = UserManager.user
        userInfo?.run {
            this.let {
                spotinfo_back_btn.setOnClickListener {
                    finish()
                }

                spotinfo_share_btn.setOnClickListener {
                    // Only global Spots produce a share message; local ones get a status note
                    // instead.
                    if (!spot.isGlobal) {
                        spotinfo_status.text = "Local Spots are not shareable"
                        return@setOnClickListener
                    }
                    // The share code is built from the account with "nano_" removed: its first
                    // four and last four characters joined, so a body "abcd…wxyz" gives
                    // "abcdwxyz".
                    val linkStripped = spot.spotAccount.replace("nano_","")
                    val link = linkStripped.take(4) + linkStripped.takeLast(4)
                    val shareUrl = "https://links.example/s/$link"

                    var message = ""

                    // The wording differs only in "my" versus "the", depending on whether the
                    // viewer hosts the Spot.
                    message = if (spot.hostAccount == userInfo.accountID) {
                        "Check out my ${spot.title} WeNano Spot! $shareUrl"
                    } else {
                        "Check out the ${spot.title} WeNano Spot! $shareUrl"
                    }

                    val intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, message)
                        type = "text/plain"
                    }
                    // A chooser with no title lets the user pick any app that accepts plain text.
                    startActivity(Intent.createChooser(intent, null))
                }

                // Opens the edit screen only after signing in to Firebase with credentials derived
                // from the device's stored seed; each failed check below returns silently without
                // any message.
                spotinfo_editspot_btn.setOnClickListener {
                    val USERSEED = WeNanoApp.sPrefs.seed

                    if (USERSEED != null) {
                        val hexseed = NanoHelper.toHex(USERSEED)

                        // A seed of 32 bytes gives 64 hex characters; any other length ends the
                        // click here.
                        if (hexseed.length != 64) {
                            return@setOnClickListener
                        }

                        if (!hexseed.matches("-?[0-9a-fA-F]+".toRegex())) {
                            return@setOnClickListener
                        }

                        // NanoSeeds validates the raw seed bytes after the format checks above.
                        if (!NanoSeeds.isValid(USERSEED)) {
                            return@setOnClickListener
                        }

                        // Account index 0 of the seed is the one used here, the same index
                        // sendDonation signs with.
                        val USERPRIVATEKEY: ByteArray = NanoKeys.createPrivateKey(USERSEED, 0)
                        val USERPUBLICKEY: ByteArray = NanoKeys.createPublicKey(USERPRIVATEKEY)
                        val USERACCOUNT: String = NanoAccounts.createAccount(USERPUBLICKEY)

                        if (!NanoAccounts.isValid(USERACCOUNT)) {
                            return@setOnClickListener
                        }

                        try {
                            // The password is derived from the seed and the email from the
                            // account, so the Firebase login is tied to this seed and account.
                            var password = cryptoHelper.generatePassword(USERSEED)
                            var email = AccountValidator.accountToEmail(USERACCOUNT)

                            if (password.toString().isNotEmpty()) {
                                // Sign-in is asynchronous; the edit screen opens from its
                                // completion callback.
                                loginWithEmail(
                                    email.toString(),
                                    password.toString(),
                                    this@SpotInfoActivity
                                )
                            }

                        } catch (e: Exception) {
                        }
                    }
                }

                spotinfo_donate_btn.setOnClickListener {
                    // The field may still carry the " Nano" suffix added on focus loss, so it is
                    // stripped before parsing.
                    var amount = spotinfo_amount_et.text.toString().removeSuffix(" Nano")

                    try {
                        // Parsing is only a check here; non-numeric text, including an empty
                        // field, stops the click with the minimum-amount message.
                        amount.toDouble()
                    } catch (e: NumberFormatException) {
                        spotinfo_status.text = "Amount has to be minimum 0.01 Nano"
                        return@setOnClickListener
                    }

                    // Amounts below 0.01 are refused, e.g. 0.005 stops here while 0.01 passes.
                    if (amount.toDouble() < 0.01) {
                        spotinfo_status.text = "Amount too low, minimum 0.01 Nano"
                        return@setOnClickListener
                    }

                    // The user's current balance is fetched from the node before anything is
                    // confirmed; a failed lookup or a non-empty error leaves the screen without
                    // any message.
                    nodeRequest.accountInfo(userInfo.accountID) {
                        if(it != null && it.error == ""){
                            // Compared as doubles: with a balance of 0.5 Nano, an amount of 0.6 is
                            // refused and 0.5 passes.
                            if(it.balanceNANO < amount.toDouble()) {
                                spotinfo_status.text = "Your balance is too low for this payment"
                                return@accountInfo
                            }
                            // The confirmation popup leads into sendDonation; the Spot title is
                            // shown as the receiver.
                            confirmTransactionPopup(amount, spot.title )
                        }
                    }
                }

                // The suffix " Nano" is shown only while the field is not being edited: it is
                // added on focus loss and removed on focus gain, so typing works on the bare
                // number.
                spotinfo_amount_et.setOnFocusChangeListener { view, hasFocus ->
                    if (!hasFocus) {
                        var amount = spotinfo_amount_et.text.toString()
                        spotinfo_amount_et.setText(amount + " Nano")
                    } else {
                        var amount = spotinfo_amount_et.text.toString().removeSuffix(" Nano")
                        spotinfo_amount_et.setText(amount)
                    }
                }

                // Normalises leading characters while typing; each setText here fires this watcher
                // again with the new text.
                spotinfo_amount_et.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        val length: Int = spotinfo_amount_et.text.length
                        // A lone "." becomes "0.".
                        if (s.toString() == ".") {
                            spotinfo_amount_et.setText("0.")
                            spotinfo_amount_et.setSelection(length - 1)
                        }

                        // A leading "00" loses its first zero, e.g. "007" becomes "07", and the
                        // cursor is moved to the end.
                        if (s.toString().startsWith("00")) {
                            spotinfo_amount_et.setText(s.toString().substring(1))
                            spotinfo_amount_et.setSelection(spotinfo_amount_et.text.length)
                        }

                        // A zero in front of a digit 1 to 9 is dropped, e.g. "07" becomes "7",
                        // while "0.5" is kept because "0." matches no rule here.
                        for (i in 1..10) {
                            if (s.toString().startsWith("0$i")) {
                                spotinfo_amount_et.setText(s.toString().substring(1))
                                spotinfo_amount_et.setSelection(spotinfo_amount_et.text.length)
                            }
                        }
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                })
            }
        }
    }

    /**
     * Runs after the confirmation popup: rechecks the amount, asks for authentication, signs and
     * sends from account index 0 of the stored seed, then on success records the donation in
     * Firebase and reloads the Spot balance. Without a user or a stored seed it returns without
     * any message.
     */
    private fun sendDonation() {
        var userInfo = UserManager.user
        userInfo?.run {
            this.let {
                var userSeed = WeNanoApp.sPrefs.seed
                if (userSeed != null) {

                    val stringAmount = spotinfo_amount_et.text.toString().removeSuffix(" Nano")
                    // The field is parsed again here as a NanoAmount, and the minimum is checked
                    // against its decimal value rather than the double used in the click handler.
                    val amount = NanoAmount.ofNano(stringAmount)
                    val amountDouble = amount.toNano()

                    if (amountDouble < BigDecimal("0.01")) {
                        spotinfo_status.text = "Amount too low, minimum 0.01 Nano"
                        return
                    }

                    // The send happens only when authentication reports true; any other result
                    // leaves only a status message.
                    authenticationHelper.beginAuthentication {
                        if (it == true) {
                            spotinfo_status.text = "Processing donation"
                            val progressBar: ProgressBar = spotinfo_spinner
                            // Touches are blocked while the send is in flight and unblocked in the
                            // send callback on both outcomes. The donate button stays disabled
                            // until the result popup closes.
                            window.setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            )
                            progressBar.visibility = View.VISIBLE
                            spotinfo_donate_btn.isEnabled = false
                            // Signs with the key for account index 0 of the stored seed, sending
                            // from the user's account to the Spot account.
                            transactionHelper.send(
                                userInfo.accountID,
                                spot.spotAccount,
                                amount.toNano(),
                                NanoKeys.createPrivateKey(userSeed, 0)
                            ) {
                                progressBar.visibility = View.GONE
                                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                // This double amount is reused in the popup, the activity and
                                // transaction records and the Spot message.
                                var sentAmount = amount.toNano().toDouble()
                                if (it.sent == true) {

                                    displayTransactionPopup(
                                        true,
                                        "${spot.title} Spot",
                                        sentAmount,
                                        ""
                                    )
                                    // On success the amount field is cleared and the Spot balance
                                    // reloaded from the node to show the donation.
                                    spotinfo_amount_et.setText("")
                                    spotinfo_status.text = ""
                                    nodeRequest.accountInfo(spot.spotAccount) { info ->
                                        if (info != null && info.error == "") {
                                            spotinfo_balance.text = "${round(info.balanceNANO, 4).toString()} Nano"
                                        }
                                    }
                                    // The hash returned by the send keys the stored records; the
                                    // activity ID is that hash followed by the user's account.
                                    val frontier = it.hash
                                    // Activity record with the amount written as negative, e.g. a
                                    // 0.5 donation reads "-0.5 Nano"; timestamps here and below
                                    // are seconds since the epoch as a double.
                                    val newActivity =
                                        Activity(
                                            frontier + userInfo.accountID,
                                            "",
                                            userInfo.accountID,
                                            "spot",
                                            userInfo.accountID,
                                            spot.spotAccount,
                                            "Donated to ${spot.title} Spot",
                                            "Thank you!",
                                            "-${sentAmount} Nano",
                                            System.currentTimeMillis() / 1000.0,
                                            false,
                                            false,
                                            true,
                                            "Donated ${sentAmount} Nano to ${spot.title} Spot",
                                            "",
                                            ""
                                        )
                                    val newTransaction = Transaction (
                                        userInfo.accountID,
                                        frontier,
                                        false,
                                        true,
                                        userInfo.accountID,
                                        spot.spotAccount,
                                        userInfo.nickName,
                                        spot.title,
                                        sentAmount,
                                        "Thank you!",
                                        System.currentTimeMillis() / 1000.0,
                                        "",
                                        "send",
                                        "Spot",
                                        false )

                                    // These writes are issued one after another without waiting
                                    // for each other, after the send has already succeeded.
                                    fb.addTransactionToDB(newTransaction)
                                    fb.addActivityToDB(newActivity)

                                    // Message posted to the Spot announcing the donation under a
                                    // new random ID, carrying the sender, the amount and the block
                                    // hash.
                                    val spotMessage = SpotMessage(
                                        UUID.randomUUID().toString(),
                                        spot.spotAccount,
                                        userInfo.accountID,
                                        false,
                                        false,
                                        false,
                                        "Made a donation!",
                                        true,
                                        false,
                                        "",
                                        "",
                                        false,
                                        "",
                                        false,
                                        false,
                                        userInfo.accountID,
                                        userInfo.nickName,
                                        sentAmount,
                                        it.hash,
                                        spot.spotAccount,
                                        "${spot.title} Spot",
                                        System.currentTimeMillis() / 1000.0,
                                        false,
                                        false,
                                        false,
                                        "asset",
                                        "activeSpot",
                                        "",
                                        "",
                                    )
                                    fb.addSpotMessage(spotMessage)
                                } else {
                                    // On failure the node's error text is shown in the popup, and
                                    // the field keeps the amount for another try.
                                    displayTransactionPopup(
                                        false,
                                        "${spot.title} Spot",
                                        sentAmount,
                                        it.error
                                    )
                                    spotinfo_status.text = ""
                                }
                            }
                        } else {
                            spotinfo_status.text = "Authentication failed"
                        }
                    }
                }
            }
        }
    }

    fun loginWithEmail(
        email: String,
        password: String,
        currentContext: Context
    ) {
        // The completion listener is bound to this activity, so the Tasks API removes it if the
        // activity stops before sign-in ends.
        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // The current spot, possibly the refreshed Firebase copy, is handed to the
                    // edit screen as a parcelable extra under "spot".
                    var intent = Intent(this, EditSpotActivity::class.java)
                    intent.putExtra("spot", spot)
                    startActivity(intent)
                }
            }
    }

    /**
     * Shows a centred popup over a dimmed screen asking to confirm the amount and receiver;
     * confirming closes it and calls sendDonation.
     */
    internal fun confirmTransactionPopup(amount: String, receiver: String) {
        // Apply dim effect
        val container = window.decorView.rootView as ViewGroup
        // Half dim: alpha 255 × 0.5 gives 127 after truncation.
        applyDim(container, 0.5f)

        // Inflate popup and create it
        val popupView = layoutInflater.inflate(R.layout.popup_confirm, null)
        val popupWindow = PopupWindow(popupView)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val height = metrics.heightPixels
        val width = metrics.widthPixels
        // The popup is 85% of the screen width, e.g. 918 px on a 1080 px wide screen; its height
        // wraps its content below.
        popupWindow.width = (width * 0.85).toInt()

        // Handling dismissal of popup
        popupWindow.setOnDismissListener {
            // Every dismissal, by button, outside touch or back, runs this listener, so the dim is
            // removed and the status cleared.
            clearDim(container)
            spotinfo_status.text = ""
        }

        val description = popupView.findViewById<TextView>(R.id.confirmpopup_description)
        description.text = "Do you want to send $amount Nano to $receiver?"

        val confirmButton = popupView.findViewById<Button>(R.id.confirmpopup_confirm_btn)
        confirmButton.setOnClickListener {
            // The popup is closed before sendDonation starts authentication.
            popupWindow.dismiss()
            sendDonation()
        }

        val cancelButton = popupView.findViewById<Button>(R.id.confirmpopup_cancel_btn)
        cancelButton.setOnClickListener {
            popupWindow.dismiss()
            // Cancelling turns the donate button back on, so it is usable for another try.
            spotinfo_donate_btn.isEnabled = true
        }

        // Specify dismiss behavior
        popupWindow.isOutsideTouchable = true
        // Focusable together with outside-touchable lets a touch outside or the back key close the
        // popup.
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Add elevation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }
        // Animates layout changes in the activity's root view while the popup appears.
        TransitionManager.beginDelayedTransition(spotinfo_activity)
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(
            spotinfo_activity,
            Gravity.CENTER,
            0,
            0
        )
    }

    /**
     * Result popup after a send: success offers another donation or leaving, failure shows the
     * node error and offers a retry or leaving; each path ends in dismiss, whose listener turns
     * the donate button back on.
     */
    fun displayTransactionPopup(transactionSent: Boolean, user: String, amount: Double, error: String){

        // Apply dim effect
        val container = window.decorView.rootView as ViewGroup
        applyDim(container, 0.5f)

        // Inflate popup and create it
        val popupView = layoutInflater.inflate(R.layout.popup_standard, null)
        val popupWindow = PopupWindow(popupView)
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val height = metrics.heightPixels
        val width = metrics.widthPixels
        popupWindow.width = (width * 0.85).toInt()

        // Handling dismissal of popup
        popupWindow.setOnDismissListener {
            clearDim(container)
            spotinfo_status.text = ""
            spotinfo_donate_btn.isEnabled = true
        }

        val closeButton = popupView.findViewById<Button>(R.id.standardpopup_close_btn)
        // The shared layout's plain close button is hidden; the two buttons set below, an outside
        // touch or back close this popup.
        closeButton.visibility = View.GONE

        if (transactionSent) {
            val header = popupView.findViewById<TextView>(R.id.standardpopup_header)
            header.text = "Transaction Sent!"

            val description = popupView.findViewById<TextView>(R.id.standardpopup_description)
            description.text = "You have successfully sent $amount Nano to $user"

            val primaryButton = popupView.findViewById<Button>(R.id.standardpopup_action_btn)
            primaryButton.text = "Another Transaction"
            primaryButton.setOnClickListener {
                popupWindow.dismiss()
                spotinfo_donate_btn.isEnabled = true
                // Starting another donation clears the amount field as well as the status.
                spotinfo_amount_et.setText("")
                spotinfo_status.text = ""
            }

            val secondaryButton = popupView.findViewById<Button>(R.id.standardpopup_secondary_btn)
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = "Back To Map"
            secondaryButton.setOnClickListener {
                popupWindow.dismiss()
                // Leaving closes this screen, returning to the one that launched it.
                finish()
            }
        } else {
            val header = popupView.findViewById<TextView>(R.id.standardpopup_header)
            header.text = "Transaction Failed!"

            val description = popupView.findViewById<TextView>(R.id.standardpopup_description)
            description.text = "Transaction failed with error: $error"

            val primaryButton = popupView.findViewById<Button>(R.id.standardpopup_action_btn)
            primaryButton.text = "Try Again"
            primaryButton.setOnClickListener {
                popupWindow.dismiss()
                spotinfo_donate_btn.isEnabled = true
            }

            val secondaryButton = popupView.findViewById<Button>(R.id.standardpopup_secondary_btn)
            secondaryButton.visibility = View.VISIBLE
            secondaryButton.text = "Cancel"
            secondaryButton.setOnClickListener {
                popupWindow.dismiss()
                finish()
            }
        }

        // Specify dismiss behavior
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Add elevation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(spotinfo_activity)
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(
            spotinfo_activity,
            Gravity.CENTER,
            0,
            0
        )
    }

    // Rounds to the given number of decimal places
    internal fun round(value: Double, decimals: Int): Double {
        // Builds p = 10^decimals by repeated multiplication, then rounds value × p to the nearest
        // whole number with ties to even, e.g. round(2.71828, 2): p = 100, 271.828 rounds to 272,
        // result 2.72; with decimals 0 or below p stays 1.
        var p = 1.0
        for (i in 0 until decimals) 
            p *= 10.0
        return Math.rint(value * p) / p
    }

    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        // Draws a black rectangle of the parent's current size onto its overlay; it does not
        // follow later size changes.
        val dim = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        val overlay = parent.overlay;
        overlay.add(dim)
    }

    fun clearDim(parent: ViewGroup) {
        val overlay = parent.overlay;
        // Clears the whole overlay, not only the drawable added by applyDim.
        overlay.clear()
    }

    /**
     * Parcelable factory required by the interface; createFromParcel goes through the parcel
     * constructor, which reads only spot.
     */
    companion object CREATOR : Parcelable.Creator<SpotInfoActivity> {
        override fun createFromParcel(parcel: Parcel): SpotInfoActivity {
            return SpotInfoActivity(parcel)
        }

        override fun newArray(size: Int): Array<SpotInfoActivity?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only spot is written, matching what the parcel constructor reads back.
        parcel.writeParcelable(spot, flags)
    }

    override fun describeContents(): Int {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0
    }
}
