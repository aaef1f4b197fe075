/*
 * Runs the screen where a user sets up a paid map spot at a location passed in the starting
 * intent. It shows the point and a range circle on a map, collects spot settings from text fields
 * and chip groups, and checks them with a Validator. Saving runs in this order: validation, an
 * account balance lookup, a confirmation popup, spot creation through SpotCreator, device
 * authentication, and a send transaction that funds the returned spot address. After a sent
 * transaction the payment, an activity entry and a first chat message are stored through
 * FirebaseHelper and the spot is activated. The chip listeners, the customize popup and
 * getAdditionalSecurity share the maxRange, videoOnly and customInstructions fields, and the save
 * button is locked while a request is in flight.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroupOverlay
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import android.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.libraries.maps.CameraUpdateFactory
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.SupportMapFragment
import com.google.android.libraries.maps.model.Circle
import com.google.android.libraries.maps.model.CircleOptions
import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.MarkerOptions
import com.google.android.material.chip.Chip
import com.rotilho.jnano.commons.NanoAmount
import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Models.AdditionalSecurity
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.Spot.SpotCreator
import com.obneren.WeNanoLight.Validator.Validator
import com.obneren.WeNanoLight.Validator.field.DoubleEditTextField
import com.obneren.WeNanoLight.Validator.field.EditTextField
import com.obneren.WeNanoLight.Validator.field.Field
import com.obneren.WeNanoLight.Validator.field.IntEditTextField
import com.obneren.WeNanoLight.Validator.validation.DoubleMinimumValidation
import com.obneren.WeNanoLight.Validator.validation.RangeValidation
import com.obneren.WeNanoLight.Validator.validation.RegexValidation
import com.obneren.WeNanoLight.Validator.validation.Validation
import com.obneren.WeNanoLight.maps.NanoSpotsMapsActivity
import kotlinx.android.synthetic.main.activity_setup_spot.*
import java.util.UUID
import kotlin.math.ln

class SetUpSpotActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Null until onCreate assigns it; payinSpot reaches it only through a safe call.
     */
    private var authenticationHelper: AuthenticationHelper? = null
    /**
     * Built during construction, before onCreate runs; addSpotToDB uses it to create the spot and
     * receive the address that payinSpot then funds.
     */
    private val spotCreator = SpotCreator(API(this))
    private val commonHelper = CommonHelper()
    internal lateinit var validator: Validator
    internal var nodeRequest = RPCApiHelper(this)
    internal var fb = FirebaseHelper()
    internal var transactionHelper = TransactionHelper(this)
    /**
     * Replaced in onCreate from the intent extras; the camera, marker, range circle and the
     * created spot all use this point.
     */
    private var location = LatLng(0.0, 0.0)
    /**
     * Set by the additional security chip listener: 500 for the content option, 10000 for none and
     * basic.
     */
    private var maxRange = 10000
    /**
     * Zoom from the intent, used for the first camera move only; range edits in showRange compute
     * their own zoom.
     */
    private var zoom: Float = 0f
    /**
     * Written only by the customize popup's Update button; keeps its value across chip changes and
     * is sent only when the content option is checked.
     */
    private var customInstructions: String = ""
    /**
     * Written only by the customize popup; getAdditionalSecurity turns true into the "Video"
     * content type.
     */
    private var videoOnly: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_spot)
        // Keeps the soft keyboard closed when the screen opens, even though the form starts with
        // text fields.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Missing extras fall back to 0.0 and a zoom of 0, which would center the map on latitude
        // and longitude zero.
        val latitude = intent.getDoubleExtra("latitude", 0.0)
        val longitude = intent.getDoubleExtra("longitude", 0.0)
        location = LatLng(latitude, longitude)
        zoom = intent.getFloatExtra("zoom", 0F)

        this.authenticationHelper = AuthenticationHelper(this, this)

        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady runs later and asynchronously, so the range circle watcher exists only once
        // the map is ready; range edits made before that do not move the circle.
        mapFragment.getMapAsync(this)
        mapFragment.view?.isClickable = false

        val chipEveryDay = findViewById<Chip>(R.id.payout_frequency_every_day)
        // Starts with the daily chip checked so getDaysBetweenPayout has a selection unless the
        // user changes it.
        chipEveryDay.isChecked = true

        // The validator is lateinit and is read by the save listener, so it is built here before
        // any click can reach it.
        setUpValidator()
        handleListeners()

        setupspot_back_btn.setOnClickListener {
            finish()
        }

        // Does nothing when no user is signed in. Checks run in order: field rules, the extra
        // limits for content verification, then a remote balance lookup; the confirm popup opens
        // only when the balance covers the start balance.
        save_btn.setOnClickListener {
            val user = UserManager.getUser()
            user?.let {
                if(!validator.validate()) {
                    spotsetup_status.setText("validation failed")
                    return@setOnClickListener
                }
                // Content verification is stricter than the validator's 10 to 10000 meter range
                // and 0.01 payout: for example a range of 800 passes the validator but is rejected
                // here, as is a payout of 0.05.
                if(getAdditionalSecurity().requireContent) {
                    if(range_et.text.toString().toInt() > 500) {
                        spotsetup_status.setText("Max range of 500 meters for spots that require photo or video as verification")
                        range_et.setError("Max range of 500 meters")
                        return@setOnClickListener
                    }
                    if(payout_amount_et.text.toString().toDouble() < 0.1) {
                        spotsetup_status.setText("Min payout of 0.1 Nano for Spots that require photo or video as verification")
                        payout_amount_et.setError("Min Payout of 0.1 Nano")
                        return@setOnClickListener
                    }
                }

                // Parsed once for the comparison below; the confirm popup and addSpotToDB read the
                // field text again when they run.
                val balance = start_balance_et.text.toString().toDouble()

                // Locked before the asynchronous lookup so repeated taps cannot start parallel
                // lookups; each branch below either opens the confirm popup, whose dismissal
                // unlocks it, or unlocks it directly.
                save_btn.setClickable(false)
                nodeRequest.accountInfo(user.accountID) {
                    accountResponse ->
                    if (accountResponse != null && accountResponse.error == "") {
                        // Example: an account balance of 2.5 against a start balance of 2.0 opens
                        // the confirm popup; a start balance of 3.0 shows the low balance message.
                        if(accountResponse.balanceNANO >= balance) {
                            confirmTransactionPopup(start_balance_et.text.toString(), spot_name_et.text.toString())
                        } else {
                            spotsetup_status.setText("Your balance is too low for this payment")
                            save_btn.setClickable(true)
                        }
                    } else {
                        // An "Account not found" error is reported as a low balance; a null
                        // response or any other error asks the user to retry.
                        spotsetup_status.setText(if (accountResponse?.error == "Account not found") "Your balance is too low for this payment" else "Could not check your balance, please try again")
                        save_btn.setClickable(true)
                    }
                }
            }
         }

    }

    /**
     * Centers on the spot at the intent zoom, hides the map toolbar, adds the range circle with
     * its watcher and places the spot marker.
     */
    override fun onMapReady(map: GoogleMap) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom))
        val uiSettings = map.uiSettings
        uiSettings.isMapToolbarEnabled = false
        showRange(map)
        val bitmapDesc = commonHelper.getBitmapDescriptor(this, R.drawable.active_spot, 1.0)
        // The .5 anchor centers the icon on the point instead of the default bottom-center anchor
        // of a marker.
        map.addMarker(MarkerOptions().position(location).icon(bitmapDesc).anchor(.5f,.5f))
    }

    /**
     * Wires both chip groups and the customize button. Chat chips only change their description;
     * security chips also change the payout frequency chips, the customize button visibility and
     * maxRange.
     */
    fun handleListeners() {
        // The chosen chat option is not stored here; getChatLocalization reads the checked chip
        // when the spot is created.
        spotchat_localization_cp.setOnCheckedChangeListener { chipGroup, selectedId ->
            when(selectedId) {
                spotchat_localization_teleport.id -> spot_spotchat_localization_subdescription.setText("With 'Teleport' a user outside the range of the Spot can pay a fee to buy access to chat in this Spotchat")
                spotchat_localization_local.id -> spot_spotchat_localization_subdescription.setText("With 'Local' only users inside the range of the Spot can access and chat in this Spotchat")
                spotchat_localization_closed.id -> spot_spotchat_localization_subdescription.setText("With 'Closed' the Spotchat is closed for all chats")
            }
        }

        spot_additional_security_cp.setOnCheckedChangeListener { chipGroup, selectedId ->
            when (selectedId) {
                spot_additional_security_none.id -> {
                    spot_additional_security_subdescription.setText("No additional verification for payouts")
                    payout_frequency_every_week.isEnabled = true
                    payout_frequency_every_day.isEnabled = true
                    spot_additional_security_customize.visibility = View.GONE
                    maxRange = 10000
                }
                spot_additional_security_basic.id -> {
                    spot_additional_security_subdescription.setText("With 'Basic' you manually verify a user for payouts once, and they can get future payouts as long as they are verified")
                    payout_frequency_every_week.isEnabled = true
                    payout_frequency_every_day.isEnabled = true
                    spot_additional_security_customize.visibility = View.GONE
                    maxRange = 10000
                }
                // Content verification checks the single payout chip and disables the daily one;
                // choosing none or basic again re-enables the chips but leaves whichever frequency
                // is checked.
                spot_additional_security_content.id -> {
                    maxRange = 500
                    payout_frequency_once.isChecked = true
                    payout_frequency_every_week.isEnabled = true
                    payout_frequency_every_day.isEnabled = false
                    spot_additional_security_customize.visibility = View.VISIBLE
                    // Settings saved earlier in the customize popup survive chip changes, so the
                    // description reflects them when this option is picked again.
                    if (videoOnly || customInstructions != "") {
                        spot_additional_security_subdescription.setText("You have set custom settings for visual verification")
                    } else {
                        spot_additional_security_subdescription.setText("Require the user to verify their visit with a picture or video")
                    }
                }
            }
        }

        spot_additional_security_customize.setOnClickListener {
            showCustomVerificationPopup()
        }
    }

    fun addSpotToDB()
    {
        // Also counters the unlock done by the confirm popup's dismiss listener, which runs just
        // before this call.
        save_btn.setClickable(false)
        val additionalSecurity = getAdditionalSecurity()

        spotCreator.create(
                spot_name_et.text.toString().trim(),
                start_balance_et.text.toString().toDouble(),
                payout_amount_et.text.toString().toDouble(),
                duration_et.text.toString().toInt(),
                location.latitude,
                location.longitude,
                range_et.text.toString().toInt(),
                getDaysBetweenPayout(),
                setupspot_visible_globally_s.isChecked,
                getChatLocalization(),
                additionalSecurity.payoutRestriction,
                additionalSecurity.requireContent,
                additionalSecurity.contentType,
                additionalSecurity.customInstructions,
                false,
                false,
                false,
                setupspot_marketplace_s.isChecked, false,
        { address ->
            payinSpot(address, spot_name_et.text.toString())
        },
        {
            // Error callback: the throwable passed by spotCreator is logged, and the unlocked
            // button lets the user retry.
            Log.e("SetUpSpotActivity", "Spot Setup failed", it)
            standardPopup("Spot Set Up failed", "No response from server, please try again later", "Close")
                    save_btn.setClickable(true)
        })
    }

    /**
     * The range rule allows 10 to 10000 meters whatever security option is chosen; the 500 meter
     * limit for content verification is checked in the save listener instead.
     */
    private fun setUpValidator() {
        Log.d("RANGE", maxRange.toString())
        Log.d("CURRENTRANGE", range_et.text.toString())
        // Example: "Park Bench 2" is a valid name, while "abc" is too short and "My Spot!" fails
        // on the exclamation mark; duration must be 1 to 12.
        val validations = arrayOf<Validation<*>>(
                RegexValidation(EditTextField(spot_name_et), "^[\\s\\w]{4,18}$", getString(R.string.spots_name_et_validation)),
                // Before the start balance minimum: this rule clears the field's error when it passes.
                MinimalPayoutValidation(DoubleEditTextField(EditTextField(start_balance_et)), DoubleEditTextField(EditTextField(payout_amount_et)), getString(R.string.spots_minimal_payout_validation)),
                DoubleMinimumValidation(DoubleEditTextField(EditTextField(start_balance_et)), 0.1, getString(R.string.spots_start_balance_et_validation)),
                DoubleMinimumValidation(DoubleEditTextField(EditTextField(payout_amount_et)), 0.01, getString(R.string.spots_payout_amount_et_validation)),
                RangeValidation(IntEditTextField(EditTextField(duration_et)), 1, 12, getString(R.string.spots_duration_et_validation)),
                RangeValidation(IntEditTextField(EditTextField(range_et)), 10, 10000, "Range must be between 10 and 10 000 meters"),
        )
        // Keeps the rules in array order, which matters for the two rules on the start balance
        // field.
        validator = Validator(listOf(*validations))
    }

    /**
     * Requires the start balance to cover at least ten payouts. It is registered on the start
     * balance field but also re-runs whenever the payout field changes.
     */
    private class MinimalPayoutValidation internal constructor(
            private val startBalanceField: Field<Double?>,
            private val payoutAmountField: Field<Double?>,
            private val errorMessage: String
    ) : Validation<Double?>(startBalanceField) {

        init {
            // Lets a change to the payout alone clear or set the start balance error without the
            // balance being edited.
            payoutAmountField.onValueChange {
                validate()
            }
        }

        override fun validate(): Boolean {
            val balance = startBalanceField.value
            val payout = payoutAmountField.value
            // A null value from either field counts as passing here, leaving that field to the
            // other rules.
            if (balance == null || payout == null) return true
            startBalanceField.error(null)
            // Example: balance 1.0 with payout 0.1 gives 10.0 and passes; payout 0.2 gives 5.0 and
            // fails. A payout of 0.0 divides to Infinity and passes this rule.
            if ((balance / payout) >= 10.0) return true
            field.error(errorMessage)
            return false
        }
    }

    /**
     * Funds the newly created spot address with the start balance after device authentication,
     * then stores the payment records. Returns without action when there is no user or no stored
     * seed.
     */
    fun payinSpot(receiveAccount: String, title: String) {

        val user = UserManager.getUser()
        user?.let {
            val entropy = WeNanoApp.sPrefs.seed ?: return
            // Converted from the field text before authentication; the same amount is sent and
            // stored in every record below.
            val amountNANO = NanoAmount.ofNano(start_balance_et.text.toString()).toNano()

            //Authenticate before payment
            authenticationHelper?.beginAuthentication { success: Boolean ->
                if (success) {
                    val spinner = findViewById<ProgressBar>(R.id.spotsetup_spinner)
                    // Blocks touches on the whole window while the send runs; the send callback
                    // clears the flag and hides the spinner on both outcomes.
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    spinner.visibility = View.VISIBLE
                    spotsetup_status.setText("Processing transaction")
                    // Sends from the user's account to the spot address, signed with the private
                    // key at index 0 derived from the stored seed.
                    transactionHelper.send(it.accountID, receiveAccount, amountNANO, NanoKeys.createPrivateKey(entropy, 0)) {
                        spinner.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        val amount = amountNANO.toDouble()
                        // Inside this callback "it" is the send result, while "user" is the
                        // signed-in user captured above.
                        if (it.sent) {
                            val hash = it.hash
                            displayTransactionPopup(true, title, amount, "")
                            spotsetup_status.setText("")
                            // setOnClickListener also makes the button clickable again, so after a
                            // sent payment the save button opens the map at this spot instead of
                            // saving again.
                            save_btn.setOnClickListener {
                                val i = Intent(this, NanoSpotsMapsActivity::class.java)
                                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                i.putExtra("address", receiveAccount)
                                startActivity(i)
                            }

                            // Records use epoch seconds: whole seconds here, fractional seconds in
                            // the activity and message below.
                            val epochTime: Long = System.currentTimeMillis() / 1000
                            val transaction = Transaction(
                                    user.accountID, hash
                                    , false, true
                                    , user.accountID, receiveAccount
                                    , user.nickName, title
                                    , amount, "Thank you!"
                                    , epochTime.toDouble(), ""
                                    , "send", "Spot", false)
                            // Its id joins the transaction hash and the account id, giving one
                            // entry per payment from this account.
                            val activity = com.obneren.WeNanoLight.Models.Activity(hash + user.accountID, "", user.accountID, "Spot",
                                    user.accountID, receiveAccount, "$title Spot added to the map!", "Thank you!!", "-$amount Nano", System.currentTimeMillis() / 1000.0, false, false, true,
                                    "$title Spot added to the map!", "", "")

                            fb.addTransactionToDB(transaction)
                            fb.addActivityToDB(activity)
                            //create groupchat
                            val messageID = UUID.randomUUID().toString()
                            val message = SpotMessage(
                                    messageID, receiveAccount, user.accountID
                                    , false, false, false
                                    , "Added this Spot!"
                                    , true, false, ""
                                    , "", false, ""
                                    , false, false, user.accountID
                                    , user.nickName, amount, it.hash
                                    , receiveAccount, "$title Spot"
                                    , System.currentTimeMillis() / 1000.0, false, false
                                    , false, "asset"
                                    , "activeSpot", "", ""
                            )
                            // Stores the message, then marks the spot address active and
                            // subscribes to its hub; the empty lambda ignores the subscription
                            // result.
                            fb.addSpotMessage(message)
                            FirebaseHelper().activateSpot(receiveAccount)
                            fb.subscribeToSpothub(receiveAccount) {}
                        } else {
                            // The failure popup shows the send error, and its dismiss listener
                            // unlocks the save button.
                            displayTransactionPopup(false, title, amount, it.error)
                        }
                    }
                } else {
                    // Only the status text changes when authentication fails.
                    spotsetup_status.setText("Authentication failed")
                }
            }
        }
    }

    /**
     * Starts the map screen in a fresh task, clearing this one, and passes the spot address to it.
     */
    private fun openMap(address: String) {
        val i = Intent(this, NanoSpotsMapsActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        i.putExtra("address", address)
        startActivity(i)
    }

    /**
     * Maps the checked payout chip to days between payouts: once 0, daily 1, weekly 7. Any other
     * id, including no chip checked, throws NotImplementedError out of addSpotToDB.
     */
    private fun getDaysBetweenPayout(): Int {
        return when (payout_frequency_cp.checkedChipId) {
            payout_frequency_once.id -> 0
            payout_frequency_every_day.id -> 1
            payout_frequency_every_week.id -> 7
            else -> throw NotImplementedError("Chip not implemented!")
        }
    }

    /**
     * Maps the checked chat chip to the string stored with the spot; an unchecked group throws the
     * same way as the payout mapping.
     */
    private fun getChatLocalization(): String {
        return when (spotchat_localization_cp.checkedChipId) {
            spotchat_localization_teleport.id -> "Teleport"
            spotchat_localization_local.id -> "Local"
            spotchat_localization_closed.id -> "Closed"
            else -> throw NotImplementedError("Chip not implemented!")
        }
    }

    /**
     * None and basic differ only in the first argument and both send "Any" with no instructions;
     * only the content option carries the popup's video-only choice as "Video" and its custom
     * instructions.
     */
    internal fun getAdditionalSecurity(): AdditionalSecurity {
        var requiredContentType = if (this.videoOnly) "Video" else "Any"
        return when (spot_additional_security_cp.checkedChipId) {
            spot_additional_security_none.id -> AdditionalSecurity(false, false, "Any", "")
            spot_additional_security_basic.id -> AdditionalSecurity(true, false, "Any", "")
            spot_additional_security_content.id -> AdditionalSecurity(true, true, requiredContentType, customInstructions)
            else -> throw NotImplementedError("Chip not implemented!")
        }
    }

    /**
     * Adds a zero-radius circle at the spot and resizes it on every range edit. The zoom is 16
     * minus log2 of radius over 125: 500 m gives 14, 125 m gives 16 and 10000 m about 9.7, so each
     * doubling of the range zooms out one level.
     */
    private fun showRange(map:GoogleMap) {
        val circle: Circle = map.addCircle(CircleOptions()
                .center(this.location)
                .strokeColor(Color.parseColor("#40CABC5D"))
                .strokeWidth(1f)
                .fillColor(Color.parseColor("#40CABC5D"))
                .radius(0.0))
        range_et.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val range = s.toString()
                if (range.isBlank() == false) {
                    circle.radius = range.toDouble()
                    var currentZoom = 16.0 - ln(circle.radius / 500 * 4) / ln(2.0)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, currentZoom.toFloat()))
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    /**
     * Alert with one neutral button that only dismisses it; the spot creation failure path uses
     * it.
     */
    private fun standardPopup(title:String, message:String, buttonTitle:String) {
        var alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)
        alertDialog.setNeutralButton(buttonTitle) { dialogInterface, i ->
            dialogInterface.dismiss()
        }
        alertDialog.show()
    }

    /**
     * Alert form of the payment confirmation: the positive button starts addSpotToDB and the
     * negative one only dismisses.
     */
    fun confirmPaymentPopup(amount: String, receiver: String) {
        var alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle("Confirm Payments")
        alertDialog.setMessage("Are you sure you want to pay $amount to set up $receiver Spot?")
        alertDialog.setPositiveButton("Start Payment") { dialogInterface, which ->
            addSpotToDB()
        }
        alertDialog.setNegativeButton("Cancel"){ dialogInterface, which ->
            dialogInterface.dismiss()
        }
        alertDialog.show()
    }

    /**
     * Dims the window and shows a centered popup at 85 percent of the screen width asking to
     * confirm the amount; confirm starts spot creation, while cancel, back or an outside tap only
     * closes it.
     */
    fun confirmTransactionPopup(amount: String, receiver: String) {
        val root: ViewGroup = this.window.decorView.rootView as ViewGroup
        applyDim(root, .5f)
        val inflater: LayoutInflater = getLayoutInflater() as LayoutInflater
        val view = inflater.inflate(R.layout.popup_confirm, null)

        val tempPopupWindow = PopupWindow(view)
        val metrics = DisplayMetrics()
        val manager = getWindowManager()
        manager.getDefaultDisplay().getMetrics(metrics)
        val screenSize = metrics.heightPixels
        // Example: a screen 1080 pixels wide gives a popup 918 pixels wide.
        tempPopupWindow.width = ((metrics.widthPixels) * .85).toInt()
        // Every way of closing the popup goes through this listener, which removes the dim,
        // clears the status text and enables the save button again.
        tempPopupWindow.setOnDismissListener {
            clearDim(root)
            spotsetup_status.setText("")
            save_btn.isClickable = true
        }

        view.findViewById<TextView>(R.id.confirmpopup_description).setText("Are you sure you want to pay $amount Nano to set up $receiver Spot?")

        // Dismissal runs the reset listener first, and addSpotToDB then locks the save button
        // again for the creation request.
        view.findViewById<Button>(R.id.confirmpopup_confirm_btn).setOnClickListener {
            tempPopupWindow.dismiss()
            addSpotToDB()
        }

        view.findViewById<Button>(R.id.confirmpopup_cancel_btn).setOnClickListener {
            tempPopupWindow.dismiss()
            save_btn.isClickable = true
        }


        // Focusable with a background drawable, so outside taps and the back key dismiss the popup
        // and run the dismiss listener.
        tempPopupWindow.isOutsideTouchable = true
        tempPopupWindow.isFocusable = true
        tempPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Elevation needs API 21 and popup enter and exit transitions need API 23, hence the
        // nested checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tempPopupWindow.elevation = 10F
            // If API level 23 or higher then execute the code
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tempPopupWindow.enterTransition = Slide(Gravity.TOP)
                tempPopupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
        }

        // Animates pending layout changes in the root layout as the popup appears.
        TransitionManager.beginDelayedTransition(spotsetup_activity)
        tempPopupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        tempPopupWindow.showAtLocation(spotsetup_activity, Gravity.CENTER, 0, 0)

    }

    /**
     * Reports the send result. After success the only button finishes the activity; after failure
     * "Try Again" closes the popup with the save button unlocked and "Cancel" finishes.
     */
    fun displayTransactionPopup(transactionSent: Boolean, spot:String, amount: Double, error: String) {
        val root: ViewGroup = this.window.decorView.rootView as ViewGroup
        applyDim(root, .5f)
        val inflater: LayoutInflater = layoutInflater
        val view = inflater.inflate(R.layout.popup_standard, null)

        val tempPopupWindow = PopupWindow(view)
        val metrics = DisplayMetrics()
        val manager = getWindowManager()
        manager.getDefaultDisplay().getMetrics(metrics)
        val screenSize = metrics.heightPixels
        tempPopupWindow.width = ((metrics.widthPixels) * .85).toInt()
        tempPopupWindow.setOnDismissListener {
            clearDim(root)
            spotsetup_status.setText("")
            // After a sent payment the button is left as payinSpot set it, rewired to open the
            // map.
            if (!transactionSent) {
                save_btn.isClickable = true
            }
        }
        // The close button is hidden in both cases, leaving the buttons set below, outside taps
        // and back as the ways out.
        view.findViewById<Button>(R.id.standardpopup_close_btn).visibility = View.GONE
        if (transactionSent) {
            view.findViewById<TextView>(R.id.standardpopup_header).setText("Transaction Sent!")
            view.findViewById<TextView>(R.id.standardpopup_description).setText("You have successfully setup the $spot Spot. Thank you!")
            view.findViewById<Button>(R.id.standardpopup_action_btn).visibility = View.GONE
            view.findViewById<Button>(R.id.standardpopup_secondary_btn).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.standardpopup_secondary_btn).setText("Back To Map")

            view.findViewById<Button>(R.id.standardpopup_secondary_btn).setOnClickListener{
                tempPopupWindow.dismiss()
                finish()
            }


        } else {
            view.findViewById<TextView>(R.id.standardpopup_header).setText("Transaction Failed!")
            view.findViewById<TextView>(R.id.standardpopup_description).setText("Transaction failed with error: ${error}")

            view.findViewById<Button>(R.id.standardpopup_action_btn).setText("Try Again")
            view.findViewById<Button>(R.id.standardpopup_action_btn).setOnClickListener{
                tempPopupWindow.dismiss()
                save_btn.isClickable = true
            }

            view.findViewById<Button>(R.id.standardpopup_secondary_btn).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.standardpopup_secondary_btn).setText("Cancel")
            view.findViewById<Button>(R.id.standardpopup_secondary_btn).setOnClickListener{
                tempPopupWindow.dismiss()
                finish()
            }
        }


        tempPopupWindow.isOutsideTouchable = true
        tempPopupWindow.isFocusable = true
        tempPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tempPopupWindow.elevation = 10F
            // If API level 23 or higher then execute the code
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tempPopupWindow.enterTransition = Slide(Gravity.TOP)
                tempPopupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
        }

        TransitionManager.beginDelayedTransition(spotsetup_activity)
        tempPopupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        tempPopupWindow.showAtLocation(spotsetup_activity, Gravity.CENTER, 0, 0)
    }

    /**
     * Edits the video-only switch and custom instructions used by content verification. Controls
     * start from the stored values; only Update writes them back, while Close or an outside tap
     * discards the edits.
     */
    fun showCustomVerificationPopup() {
        val root: ViewGroup = this.window.decorView.rootView as ViewGroup
        applyDim(root, .5f)
        val inflater: LayoutInflater = layoutInflater
        val view = inflater.inflate(R.layout.popup_customize_verification, null)

        val tempPopupWindow = PopupWindow(view)
        val metrics = DisplayMetrics()
        val manager = getWindowManager()
        manager.getDefaultDisplay().getMetrics(metrics)
        val screenSize = metrics.heightPixels
        tempPopupWindow.width = ((metrics.widthPixels) * .85).toInt()
        tempPopupWindow.setOnDismissListener {
            clearDim(root)
        }

        view.findViewById<Button>(R.id.popup_customizeverification_close_btn).setOnClickListener{
            tempPopupWindow.dismiss()
        }

        if (videoOnly) {
            view.findViewById<Switch>(R.id.popup_customizeverification_videoonly_switch).isChecked = true
        }
        view.findViewById<EditText>(R.id.popup_customizeverification_et).setText(customInstructions)

        view.findViewById<Button>(R.id.popup_customizeverification_update_btn).setOnClickListener{
            videoOnly = view.findViewById<Switch>(R.id.popup_customizeverification_videoonly_switch).isChecked
            customInstructions = view.findViewById<EditText>(R.id.popup_customizeverification_et).text.toString()
            // Example: video-only off and no instructions restores the default description;
            // setting either one shows the custom settings message.
            if (videoOnly || customInstructions != "") {
                spot_additional_security_subdescription.setText("You have set custom settings for visual verification")
            } else {
                spot_additional_security_subdescription.setText("Require the user to verify their visit with a picture or video")
            }
            tempPopupWindow.dismiss()
        }


        tempPopupWindow.isOutsideTouchable = true
        tempPopupWindow.isFocusable = true
        tempPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tempPopupWindow.elevation = 10F
            // If API level 23 or higher then execute the code
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tempPopupWindow.enterTransition = Slide(Gravity.TOP)
                tempPopupWindow.exitTransition = Slide(Gravity.RIGHT)
            }
        }

        TransitionManager.beginDelayedTransition(spotsetup_activity)
        tempPopupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        tempPopupWindow.showAtLocation(spotsetup_activity, Gravity.CENTER, 0, 0)
    }

    /**
     * Draws a translucent black rectangle over the parent through its overlay, so no view is
     * added. A dimAmount of .5 gives alpha 127 after truncation, and the bounds use the parent's
     * size at call time.
     */
    fun applyDim(parent: ViewGroup, dimAmount: Float){
        val dim: Drawable = ColorDrawable(Color.BLACK)
        dim.setBounds(0, 0, parent.getWidth(), parent.getHeight())
        dim.alpha = (255 * dimAmount).toInt()
        val overlay: ViewGroupOverlay = parent.getOverlay()
        overlay.add(dim)
    }

    /**
     * Clears every drawable in the overlay, not just the last one, so one call undoes any number
     * of applyDim calls on the same parent.
     */
    fun clearDim(parent: ViewGroup) {
        val overlay: ViewGroupOverlay = parent.getOverlay()
        overlay.clear()
    }
}
