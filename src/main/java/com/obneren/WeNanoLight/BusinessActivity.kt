/*
 * Shows one business passed in through the launching intent and lets the user tip it, claim a
 * location-gated payout from its Spot account, or report it. onCreate reads the business and a
 * starting distance, refines the distance from the last known device location, starts a SafetyNet
 * check, wires the listeners, then fills the static text through setStyle. updateStyle, run from
 * onStart and on the first location fix, chains a node balance query, a Firebase spot lookup, a
 * distance test and a payout-status check to decide whether the payout button is enabled. Tips
 * pass a confirmation popup, then sendTip authenticates the user, signs a send with a key derived
 * from the stored seed and records the transaction and activities in Firebase. Payouts send the
 * secret word and current coordinates to the server, and the popups share applyDim and clearDim to
 * darken the screen behind them.
 */
package com.obneren.WeNanoLight

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.SafetyNet.SafetyNet
import kotlinx.android.synthetic.main.activity_business.*
import java.math.BigDecimal
import java.util.Locale

/**
 * Also implements Parcelable, but only the business field is written and read back; every other
 * field of a parceled copy takes its initializer value.
 */
class BusinessActivity() : AppCompatActivity(), Parcelable {

    /**
     * Last device fix from the fused provider; it stays null when no location permission is
     * granted or no fix is known, and startPayout reports that as not sharing location.
     */
    private var lastLocation: Location? = null
    /**
     * Distance to the business in the unit CommonHelper.distanceBetween returns; the large
     * starting value exceeds any smaller businessSpot.distancePayout, so payouts stay disabled
     * until a measured distance replaces it.
     */
    var distanceFromBusiness: Double = 1000000.0
    /**
     * Set in onCreate from the "business" intent extra; the other methods all read it, so none of
     * them may run before onCreate.
     */
    lateinit var business: Business

    /**
     * These helpers are created during construction and hold this activity; their callbacks in
     * this file write straight into its views.
     */
    private var nodeRequest = RPCApiHelper(this)
    var fb = FirebaseHelper()
    var transactionHelper = TransactionHelper(this)

    private val authenticationHelper = AuthenticationHelper(this,this)

    private val locationHelper = LocationHelper(this)
    private val serverRequest = ServerRequest(this)
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private lateinit var auth : FirebaseAuth

    /**
     * Lets the location callback rerun updateStyle for the first fix it delivers and no later one.
     */
    private var firstLaunch = true

    @SuppressWarnings("deprecation")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business)

        // Keeps the soft keyboard closed when the screen opens, even though the tip fields are
        // editable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The !! makes a launch without a "business" extra throw here rather than at the first
        // later use of business.
        business = intent.getParcelableExtra<Business>("business")!!
        // Starting distance from the caller, replaced once the location callback below runs;
        // 100000.0 is used when the extra is absent.
        distanceFromBusiness = intent.getDoubleExtra("distance",100000.0)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // The last-location query runs only if fine or coarse permission is already granted; this
        // activity does not request it, so without permission lastLocation stays null.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation.addOnSuccessListener { location : Location? ->
                lastLocation = location
                // A null fix becomes LatLng(0.0, 0.0), so the distance is then measured from that
                // point; a null result from distanceBetween falls back to 1000000.0.
                distanceFromBusiness = CommonHelper.distanceBetween(
                    LatLng(lastLocation?.latitude ?: 0.0,lastLocation?.longitude ?: 0.0),
                    LatLng(business.latitude,business.longitude)
                )?.toDouble() ?: 1000000.0

                // onStart has already run updateStyle with the distance known at that time;
                // rerunning it once here makes the payout check use the measured distance.
                if (firstLaunch) {
                    updateStyle()
                    firstLaunch = false
                }
            }
        }

        auth = FirebaseAuth.getInstance()
        // The SafetyNet check is started only for a signed-in Firebase user; startPayout later
        // sends WeNanoApp.sPrefs.safetyNetToken with the payout request.
        auth.currentUser?.uid?.let { SafetyNet(it, this, CheckSafetyNetSuccess::onSuccess, CheckSafetyNetFailure::onFailure).start() }
        linkListeners()
        setStyle()
    }

    override fun onStart() {
        super.onStart()
        // Rechecks payout eligibility each time the screen becomes visible again, for example
        // after returning from the browser opened by the website link.
        updateStyle()
    }

    /**
     * Fills the fields that depend only on the business object; the payout parts that need the
     * network and location are left to updateStyle.
     */
    fun setStyle() {
        business_shortdescription.text = business.shortDescription
        business_description.text = business.description
        business_header.text = business.title
        business_category.text = business.category
        business_website.text = business.website
        // Both status lines start empty; the tip and payout flows write their messages into them.
        business_payoutstatus.text = ""
        business_status.text = ""

        // acceptsTip controls only the business-tip button and the wording; the Spot tip button is
        // not touched here.
        if (!business.acceptsTip) {
            business_tipbusiness_btn.isEnabled = false
            business_tip_description.text = "This business accepts tip to their Spot. Tip them to help them attract new customers. Write a short message to tell them why"
        } else {
            business_tipbusiness_btn.isEnabled = true
            business_tip_description.text = "You can choose to tip the Spot to help the business attract customers, or you can tip them directly. Write a short message to tell them why"
        }

        if (business.acceptsNano) {
            business_acceptsnano.text = "Yes"
        } else {
            business_acceptsnano.text = "No"
        }

    }

    /**
     * Decides the payout button state through a chain of asynchronous checks: the Spot must be
     * open, accountInfo must answer without an error, the balance must be at least 0.01 Nano, the
     * spot record must load, the user must be within distancePayout, and checkBusinessPayoutStatus
     * must allow it. A null response or a null spot ends the chain silently, leaving the button
     * disabled and the previous description in place.
     */
    fun updateStyle() {
        // Disabled first so the button cannot be pressed while the checks below are still pending.
        business_payout_btn.isEnabled = false
        if (business.isSpotOpen) {
            nodeRequest.accountInfo(business.spotAccount) { response ->
                if (response != null) {
                    // Any non-empty error string is reported the same way as a low balance.
                    if (response.error != "") {
                        business_payout_btn.isEnabled = false
                        business_payout_description.text = "The balance is too low for payouts"
                    } else {
                        val balance = response.balanceNANO
                        // Example: a balance of 0.005 stops here, while 0.01 continues to the spot
                        // lookup.
                        if (balance < 0.01) {
                            business_payout_btn.isEnabled = false
                            business_payout_description.text = "The balance is too low for payouts"
                        } else {
                            fb.getBusinessSpot(business.spotAccount) { businessSpot ->
                                if (businessSpot != null) {

                                    // Computed before the distance test so the amount is shown
                                    // even to a user who is too far away.
                                    val payoutAmount = getPayoutAmount(balance, businessSpot)
                                    // Example: with distancePayout 100, a distance of 150 shows
                                    // the amount but keeps the button off, while 80 goes on to the
                                    // status check.
                                    if (distanceFromBusiness > businessSpot.distancePayout) {
                                        business_payout_btn.isEnabled = false
                                        business_payout_description.text = "This business pays out $payoutAmount Nano, but you are too far away from this business to get a payout, move closer"

                                    } else {
                                        // Only the first callback value decides the outcome; the
                                        // other two are ignored here.
                                        fb.checkBusinessPayoutStatus(businessSpot) { payoutAllowed, _, _ ->
                                            if (payoutAllowed) {
                                                business_payout_btn.isEnabled = true
                                                business_payout_description.text = "This business is open for payouts. Your payout will be $payoutAmount Nano. Ask the business for the secret payout word!"
                                            } else {
                                                business_payout_btn.isEnabled = false
                                                business_payout_description.text = "You recently did a payout from this business, please come back later for a new one"
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            business_payout_btn.isEnabled = false
            business_payout_description.text = "The business has not enabled payouts at the moment"
        }

    }

    /**
     * Returns the payout amount shown to the user. Fixed mode pays the fixed amount capped at the
     * balance, or 0.0 when the fixed amount is under 0.01: fixed 0.5 with balance 0.2 gives 0.2.
     * Percentage mode multiplies the balance by payoutPercentage and clamps the result to
     * 0.01..1.0 without comparing it to the balance: at 0.01, a balance of 50 gives 0.5, 500 gives
     * 1.0 and 0.5 gives 0.01.
     */
    fun getPayoutAmount(balanceNano : Double, businessSpot: BusinessSpot) : Double {
        if (businessSpot.fixedPayout) {
            return if (businessSpot.fixedPayoutAmount < 0.01) {
                 0.0
            } else if (balanceNano < businessSpot.fixedPayoutAmount) {
                balanceNano
            } else {
                businessSpot.fixedPayoutAmount
            }
        } else {
            val calculatedPayout = balanceNano * businessSpot.payoutPercentage
            return when {
                calculatedPayout < 0.01 -> 0.01
                calculatedPayout > 1.0 -> 1.0
                else -> calculatedPayout
            }
        }
    }

    /**
     * Wires every button and the tip amount field; onCreate calls it once.
     */
    fun linkListeners() {

        business_back_btn.setOnClickListener {
            finish()
        }

        business_website.setOnClickListener {
            val url = business.website
            val intent = Intent(Intent.ACTION_VIEW)
            // The link opens only when the lowercased text matches the web URL pattern and the
            // original text is a valid URL, otherwise a tap does nothing; a bare domain can match
            // the pattern yet fail isValidUrl, which needs a scheme.
            if (Patterns.WEB_URL.matcher(url.lowercase(Locale.getDefault())).matches() && URLUtil.isValidUrl(url)) {
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
        }

        business_tipspot_btn.setOnClickListener {
            // The field may carry the " Nano" suffix added when it loses focus, so the suffix is
            // stripped before the text is checked and parsed.
            val amount = business_tipamount_et.text.toString().removeSuffix(" Nano")

            if (amount.isEmpty()) {
                business_status.text = "You have not entered an amount"
                return@setOnClickListener
            } else if (amount.toDouble() < 0.01) {
                business_status.text = "Minimum 0.01 Nano tip"
                return@setOnClickListener
            } else {
                // The third argument selects the receiver in sendTip: "Spot" sends to spotAccount
                // and "tipaccount" to tipAccount. sendTip rereads the field and repeats these
                // checks.
                confirmTransactionPopup(amount, business.title + " Spot", "Spot")
            }

        }

        business_tipbusiness_btn.setOnClickListener {
            val amount = business_tipamount_et.text.toString().removeSuffix(" Nano")
            if (amount.isEmpty()) {
                business_status.text = "You have not entered an amount"
                return@setOnClickListener
            } else if (amount.toDouble() < 0.01) {
                business_status.text = "Minimum 0.01 Nano tip"
                return@setOnClickListener
            } else {
                confirmTransactionPopup(amount, business.title, "tipaccount")
            }
        }

        business_payout_btn.setOnClickListener {
            // The spot is fetched again at tap time rather than reusing the one from updateStyle,
            // and a null spot ignores the tap; the two empty lists mean the request carries no
            // extra location points.
            fb.getBusinessSpot(business.spotAccount) { currentBusinessSpot ->
                if (currentBusinessSpot != null) {
                    startPayout(currentBusinessSpot,
                        ArrayList(),
                        ArrayList())
                }
            }
        }

        business_reportbusiness_btn.setOnClickListener {
            displayReportPopup()
        }

        // On blur the field shows "x Nano", and on focus the suffix is removed for editing. An
        // empty field becomes " Nano" on blur, which removeSuffix turns back into an empty string,
        // so the empty-amount checks still catch it.
        business_tipamount_et.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val amountText = business_tipamount_et.text.toString()
                val amountString = "$amountText Nano"
                business_tipamount_et.setText(amountString)
            } else {
                val amountText = business_tipamount_et.text.toString().removeSuffix(" Nano")
                business_tipamount_et.setText(amountText)
            }
        }


        business_tipamount_et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            // This normalizes leading zeros. "." becomes "0.", and a leading zero before a digit
            // is dropped, so "05.5" becomes "5.5". Setting the text triggers this watcher again, but the rewritten text no longer
            // matches these prefixes, so it stops. For "." the cursor goes one past the length
            // before the rewrite, the end of "0."; otherwise it goes to the end.
            override fun afterTextChanged(p0: Editable?) {
                business_status.text = ""
                val length = business_tipamount_et.text.length
                if(p0.toString() == ".") {
                    business_tipamount_et.setText("0.")
                    business_tipamount_et.setSelection(length + 1)
                }
                // Each pass drops one zero and setText reruns this watcher, so "000" shrinks to
                // "00" and then to "0".
                if(p0.toString().startsWith("00")) {
                    business_tipamount_et.setText(p0.toString().substring(1))
                    business_tipamount_et.setSelection(business_tipamount_et.text.length)
                }
                for (i in 1..10) {
                    if (p0.toString().startsWith("0${i}")) {
                        business_tipamount_et.setText(p0.toString().substring(1))
                        business_tipamount_et.setSelection(business_tipamount_et.text.length)
                    }
                }
            }
        })
    }

    /**
     * Validates the amount, waits for authenticationHelper to report success, then sends the tip
     * and records it. Nothing happens, not even a message, without a logged-in user and a stored
     * seed.
     */
    fun sendTip(tipType : String) {
        val user = UserManager.user
        val seed = WeNanoApp.sPrefs.seed
        if(user != null && seed != null) {

            // Any tipType other than "tipaccount" goes to the Spot account.
            val receiverAccount : String = if (tipType == "tipaccount") {
                business.tipAccount
            } else {
                business.spotAccount
            }

            val receiverUsername : String = if (tipType == "tipaccount") {
                "Tipped ${business.title}"
            } else {
                "Tipped ${business.title} Spot"
            }

            // Read from the field rather than passed in, so the amount sent is whatever the field
            // holds when the confirmation is tapped.
            val amount = business_tipamount_et.text.toString().removeSuffix(" Nano")
            val message = business_tipmessage_et.text.toString()
            if (amount.isEmpty()) {
                business_status.text = "You have not entered an amount"
                return
            } else {
                val nanoAmount = NanoAmount.ofNano(amount)
                val rawAmount = nanoAmount.toNano()

                // Example: "0.005" stops here, while "0.01" passes.
                if (rawAmount < BigDecimal("0.01")) {
                    business_status.text = "Minimum 0.01 Nano tip"
                    return
                } else {

                    authenticationHelper.beginAuthentication { isSuccessful ->
                        if(isSuccessful) {
                            business_spinner.visibility = ProgressBar.VISIBLE
                            // Blocks touches on the whole window while the send runs; the send
                            // callback clears the flag.
                            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            business_status.text = "Processing tip"

                            business_tipbusiness_btn.isEnabled = false
                            business_tipspot_btn.isEnabled = false

                            val sendAmount = rawAmount.toDouble()

                            // The send uses the BigDecimal parsed from the text, while the Double
                            // sendAmount only feeds the popup and the records; the signing key is
                            // derived from the stored seed at index 0.
                            transactionHelper.send(user.accountID, receiverAccount, BigDecimal(amount), NanoKeys.createPrivateKey(
                                    seed, 0)
                            ) { response ->
                                business_spinner.visibility = ProgressBar.GONE
                                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                // Both tip buttons stay disabled after the reply; the action
                                // button of the result popup re-enables them.
                                business_tipbusiness_btn.isEnabled = false
                                business_tipspot_btn.isEnabled = false

                                if (response.sent) {

                                    displayTransactionPopup(true,receiverUsername, sendAmount, "")

                                    business_tipamount_et.setText("")
                                    business_tipmessage_et.setText("")

                                    val txHash = response.hash
                                    // Timestamps are Unix seconds stored as Double: 5123 ms
                                    // becomes 5.0.
                                    val transaction = Transaction(user.accountID, txHash, false,
                                            true, user.accountID, receiverAccount, user.nickName, business.title, sendAmount, message, (System.currentTimeMillis()/1000).toDouble(),"","send", "business", false)
                                    // This ID joins the hash with the user's account ID, and the
                                    // business copy below joins it with business.ID, so the two
                                    // records for one transaction get different IDs.
                                    val activity = Activity(txHash + user.accountID,"",user.accountID,"business", user.accountID,receiverAccount, receiverUsername,message,"-${sendAmount} Nano", (System.currentTimeMillis()/1000).toDouble(),false,false,true, "Tipped ${sendAmount} Nano to ${business.title}${if (tipType == "tipaccount") "" else " Spot"}","","")
                                    // Only Spot tips also notify the business with an activity of
                                    // its own.
                                    if(tipType == "Spot") {
                                        val businessActivity = Activity(txHash + business.ID,"",business.ID,"business", user.accountID,receiverAccount, "${user.nickName} tipped your Spot",message,"+${sendAmount} Nano", (System.currentTimeMillis()/1000).toDouble(),false,false,true, "${user.nickName} tipped your Spot ${sendAmount} Nano","","")
                                        fb.addActivityToDB(businessActivity)
                                    }

                                    fb.addTransactionToDB(transaction)
                                    fb.addActivityToDB(activity)
                                } else {
                                    displayTransactionPopup(false,receiverUsername, sendAmount,response.error)
                                }
                            }
                        } else {
                            business_status.text = "Authentication failed"
                        }
                    }
                }
            }

        }
    }

    /**
     * Sends the payout claim with the secret word, current coordinates and SafetyNet token. The
     * button is disabled while the request is pending and re-enabled on the missing-location,
     * failure and no-response paths so the user can retry.
     */
    fun startPayout(currentSpot : BusinessSpot, locationData: ArrayList<LatLng>, locations: ArrayList<Location>) {
        val user = UserManager.user
        if(user != null) {
            val secretWord = business_secretword_et.text.toString()
            // Copied to a local val so the null check below can smart-cast it; the mutable
            // property itself cannot be smart-cast.
            val lastLocation = lastLocation

            if(lastLocation == null) {
                business_payoutstatus.text = "It appears you are not sharing your location"
                business_payout_btn.isEnabled = true
            } else {
                val currentLatLng = LatLng(lastLocation.latitude, lastLocation.longitude)
                business_payoutstatus.text = "Processing payout"
                business_payout_btn.isEnabled = false
                serverRequest.payoutBusiness(business.ID,currentSpot.spotAccount,user.accountID,currentLatLng.latitude,currentLatLng.longitude,secretWord, locationData, WeNanoApp.sPrefs.safetyNetToken)
                { response ->
                    if (response != null) {
                        // A status of "failed", or none (the error reply), counts as an error. Any
                        // other status is handled as a completed payout.
                        if(response.optString("status", "failed") == "failed") {
                            business_payoutstatus.text = "Payout failed: ${response.getString("error")} "
                            business_payout_btn.isEnabled = true
                        } else {
                            business_payoutstatus.text = "Payout completed!"
                            // Rerunning updateStyle rechecks the spot balance and payout status,
                            // so the button state reflects the completed payout.
                            updateStyle()

                            // The server's amount string goes as is into the activity text and is
                            // parsed to Double for the transaction.
                            val amount = response.getString("amount")

                            // Recorded as a send from the Spot account to the user, the same shape
                            // as a tip record with sender and receiver swapped.
                            val transaction = Transaction(currentSpot.spotAccount,response.getString("sendHash"),false,true,currentSpot.spotAccount, user.accountID, "${business.title} spot",user.person.nickName, amount.toDouble(),"Welcome back!",(System.currentTimeMillis()/1000).toDouble(),"","send","spot",false)
                            val activity = Activity(response.getString("sendHash")+business.ID,"",business.ID,"spot",business.spotAccount,user.accountID,"Your Spot did a payout", "${user.nickName} got the payout","- ${amount} Nano",(System.currentTimeMillis()/1000).toDouble(),false,false,false,"${user.nickName} got a ${amount} Nano payout from your Spot","","")

                            fb.addTransactionToDB(transaction)
                            fb.addActivityToDB(activity)

                        }
                    } else {
                        business_payoutstatus.text = "No response from server, try again"
                        business_payout_btn.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * A dialog-based confirmation that also leads to sendTip; the tip buttons in linkListeners
     * open confirmTransactionPopup instead.
     */
    fun confirmPaymentPopup(amount : String, receiver : String, tipType: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm Payments")
        builder.setMessage("Do you want to send ${amount} Nano to ${receiver}?")
        builder.setPositiveButton("Start Payment") { _, _ ->
            sendTip(tipType)
        }

        builder.setNegativeButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Shows the custom confirmation popup: confirming dismisses it and calls sendTip, and
     * cancelling dismisses it and re-enables the tip buttons.
     */
    fun confirmTransactionPopup(amount: String, receiver: String, tipType: String) {

        val popupView: View
        val popup: PopupWindow

        val container = window.decorView.rootView as ViewGroup
        // The dim is added before the popup shows and removed in the dismiss listener, which runs
        // however the popup closes, outside taps included.
        applyDim(container, 0.5f)

        popupView = layoutInflater.inflate(R.layout.popup_confirm,null)
        popup = PopupWindow(popupView)

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val screenHeight = metrics.heightPixels
        // Example: a display 1080 pixels wide gives a popup 918 pixels wide.
        popup.width = (metrics.widthPixels * 0.85).toInt()

        popup.setOnDismissListener {
            clearDim(container)
            business_status.text = ""
        }

        val confirmPopupDescription = popupView.findViewById<TextView>(R.id.confirmpopup_description)

        val confirmButton = popupView.findViewById<Button>(R.id.confirmpopup_confirm_btn)
        val cancelButton = popupView.findViewById<Button>(R.id.confirmpopup_cancel_btn)

        confirmPopupDescription.text = "Do you want to send $amount Nano to $receiver?"

        confirmButton.setOnClickListener {
            popup.dismiss()
            sendTip(tipType)
        }

        cancelButton.setOnClickListener {
            popup.dismiss()
            // The Spot button is re-enabled in both cases, and the business button only when
            // acceptsTip is true.
            if(business.acceptsTip) {
                business_tipbusiness_btn.isEnabled = true
                business_tipspot_btn.isEnabled = true
            } else {
                business_tipspot_btn.isEnabled = true
            }
        }

        popup.isOutsideTouchable = true
        popup.isFocusable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Elevation needs API 21 and popup enter and exit transitions need API 23, so older
        // devices show the popup without them.
        if(Build.VERSION.SDK_INT >= 21) {
            popup.elevation = 10.0f
        }

        if(Build.VERSION.SDK_INT >= 23) {
            popup.enterTransition = Slide(Gravity.TOP)
            popup.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(business_activity)

        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT

        popup.showAtLocation(business_activity, Gravity.CENTER,0, 0)
    }

    /**
     * Reports a tip's result. On success the action button clears the fields and re-enables the
     * tip buttons for another tip, and the secondary button finishes the activity. On failure the
     * action button re-enables the buttons but keeps the entered amount and message, and the
     * secondary button also finishes.
     */
    fun displayTransactionPopup(transactionSent: Boolean, user: String, amount: Double, error: String) {
        val popupWindow: PopupWindow

        val container = window.decorView.rootView as ViewGroup
        applyDim(container, 0.5f)

        val popupView = layoutInflater.inflate(R.layout.popup_standard, null)
        popupWindow = PopupWindow(popupView)

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val screenHeight = metrics.heightPixels
        popupWindow.width = (metrics.widthPixels * 0.85).toInt()

        popupWindow.setOnDismissListener {
            clearDim(container)
            business_status.text = ""
        }

        val closeButton: Button = popupView.findViewById<Button>(R.id.standardpopup_close_btn)
        // With the close button hidden, the two buttons set below and an outside tap are the only
        // ways to close the popup.
        closeButton.visibility = View.GONE;

        if (transactionSent) {
            // Set title
            val title: TextView = popupView.findViewById(R.id.standardpopup_header)
            title.text = "Transaction Sent!"

            val description: TextView = popupView.findViewById(R.id.standardpopup_description)

            description.text = "You have successfully sent ${amount} Nano to ${user}"

            val anotherTransactionButton: Button = popupView.findViewById(R.id.standardpopup_action_btn)
            anotherTransactionButton.text = "Another Transaction"

            popupView.findViewById<Button>(R.id.standardpopup_action_btn).setOnClickListener {
                popupWindow.dismiss()

                business_tipspot_btn.isEnabled = true
                if(business.acceptsTip) {
                    business_tipbusiness_btn.isEnabled = true
                }

                business_tipmessage_et.setText("")
                business_tipamount_et.setText("")
                business_status.text = ""
            }

            val backToMapButton: Button = popupView.findViewById<Button>(R.id.standardpopup_secondary_btn)
            backToMapButton.visibility = View.VISIBLE;
            backToMapButton.text = "Back To Map"

            popupView.findViewById<Button>(R.id.standardpopup_secondary_btn).setOnClickListener {
                popupWindow.dismiss()
                finish()
            }

        } else {

            val title: TextView = popupView.findViewById(R.id.standardpopup_header)
            title.text = "Transaction Failed!"

            val description: TextView = popupView.findViewById(R.id.standardpopup_description)

            description.text = "Transaction failed with error: $error"

            val anotherTransactionButton: Button = popupView.findViewById<Button>(R.id.standardpopup_action_btn)
            anotherTransactionButton.text = "Try Again"

            popupView.findViewById<Button>(R.id.standardpopup_action_btn).setOnClickListener {
                popupWindow.dismiss()

                business_tipspot_btn.isEnabled = true
                if(business.acceptsTip) {
                    business_tipbusiness_btn.isEnabled = true
                }
            }

            val backToMapButton: Button = popupView.findViewById<Button>(R.id.standardpopup_secondary_btn)
            backToMapButton.visibility = View.VISIBLE;
            backToMapButton.text = "Cancel"

            popupView.findViewById<Button>(R.id.standardpopup_secondary_btn).setOnClickListener {
                popupWindow.dismiss()
                finish()
            }
        }


        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow.elevation = 10.0f
        }

        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(business_activity)
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(business_activity, Gravity.CENTER, 0, 0)
    }

    /**
     * Collects a report of at least 20 characters and passes it with the business to
     * fb.reportBusiness; shorter text shows a message inside the popup and keeps it open.
     */
    fun displayReportPopup() {
        val popupWindow: PopupWindow

        val container = window.decorView.rootView as ViewGroup
        applyDim(container, 0.5f)

        val popupView = layoutInflater.inflate(R.layout.popup_report_business, null)
        popupWindow = PopupWindow(popupView)

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val screenHeight = metrics.heightPixels
        popupWindow.width = (metrics.widthPixels * 0.85).toInt()

        popupWindow.setOnDismissListener {
            clearDim(container)
        }

        val sendReportButton: Button = popupView.findViewById<Button>(R.id.reportbusiness_sendreport_btn)

        sendReportButton.setOnClickListener {
            val reportMessage = popupView.findViewById<EditText>(R.id.reportbusiness_et).text.toString()
            if(reportMessage.length < 20) {
                popupView.findViewById<TextView>(R.id.reportbusiness_status).text = "Minimum 20 characters"
                return@setOnClickListener
            } else {
                fb.reportBusiness(business,reportMessage)
                popupWindow.dismiss()
            }
        }

        popupView.findViewById<Button>(R.id.reportbusiness_close_btn).setOnClickListener {
            popupWindow.dismiss()
        }


        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= 21) {
            popupWindow.elevation = 10.0f
        }

        if (Build.VERSION.SDK_INT >= 23) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(business_activity)
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(business_activity, Gravity.CENTER, 0, 0)
    }

    /**
     * Darkens the given view by adding a black drawable to its overlay. The alpha is 255 times
     * dimAmount, truncated, so 0.5 gives 127. The bounds are taken once, so the dim does not
     * follow later size changes.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float) {
        val dim: Drawable = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.width, parent.height)
        dim.alpha = (255 * dimAmount).toInt()
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.add(dim)
    }

    /**
     * Clears the entire overlay, removing every drawable added to it, not only the one from the
     * matching applyDim call.
     */
    fun clearDim(parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.overlay
        overlay.clear()
    }

    /**
     * Rebuilds only business from the parcel; the !! throws if the parcel held null.
     */
    constructor(parcel: Parcel) : this() {
        business = parcel.readParcelable(Business::class.java.classLoader)!!
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(business, flags)
    }

    /**
     * 0 declares that the contents include no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcelable requires this public CREATOR; it builds instances through the parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<BusinessActivity> {
        override fun createFromParcel(parcel: Parcel): BusinessActivity {
            return BusinessActivity(parcel)
        }

        override fun newArray(size: Int): Array<BusinessActivity?> {
            return arrayOfNulls(size)
        }
    }
}
