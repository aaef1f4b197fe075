/*
 * Edit screen for an existing Spot that loads the Spot passed in the launching intent, shows its
 * settings in form fields, chips and switches, and writes the edited values back through
 * FirebaseHelper. onCreate builds the validator, fills the form with updateStyle, and only then
 * attaches listeners, so filling the form does not fire the edit handlers. A map fragment shows
 * the Spot's marker and a circle for its payout range, and the circle follows the range field as
 * it is edited. For Spots past their end time, a node account query decides whether the secondary
 * button deletes the Spot or requests a refund. Save, delete and refund end in a popup whose
 * button closes the screen.
 */
package com.obneren.WeNanoLight

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import android.transition.Slide
import androidx.transition.Transition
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
import com.google.android.material.chip.ChipGroup
import com.obneren.WeNanoLight.API.API
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AccountInfo
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.RPCApiHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Helpers.applyDim
import com.obneren.WeNanoLight.Helpers.clearDim
import com.obneren.WeNanoLight.Models.AdditionalSecurity
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Spot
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

import kotlin.math.log

/**
 * Activity that also implements Parcelable, carrying only its spot through a Parcel, and receives
 * the map through OnMapReadyCallback.
 */
class EditSpotActivity(): AppCompatActivity(), Parcelable, OnMapReadyCallback {

    /**
     * Parcel constructor used by CREATOR; it restores only the spot and fails with a
     * NullPointerException if the parcel holds no Spot.
     */
    constructor(parcel: Parcel) : this() {
        spot = parcel.readParcelable(Spot::class.java.classLoader)!!
    }

    private val spotCreator: SpotCreator = SpotCreator(API(this))
    private val commonHelper = CommonHelper()
    private val authenticationHelper = AuthenticationHelper(this, this)
    private var nodeRequest = RPCApiHelper(this)
    /**
     * Store used by every write in this screen (update, delete and refund all call updateSpot on
     * it).
     */
    var fb: FirebaseHelper = FirebaseHelper()
    private var transactionHelper = TransactionHelper(this)
    /**
     * Assigned in setUpValidator during onCreate, so any save click must come after onCreate has
     * run.
     */
    private lateinit var validator: Validator
    /**
     * Upper range limit in meters: 500 when the Content security option is selected and 10000
     * otherwise. updateStyle and the security chip listener both set it.
     */
    private var maxRange = 10000
    /**
     * Assigned from the intent extra in onCreate, or from the Parcel constructor; methods read it
     * before the form, and the custom verification popup writes into it directly.
     */
    lateinit var spot: Spot

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_spot)
        // Keeps the soft keyboard hidden when the screen opens, so the first field is not focused
        // with the keyboard covering the map.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The caller must put a Spot under the key "spot"; without it the non-null assertion
        // throws and the screen does not open.
        spot = intent.getParcelableExtra("spot")!!

        val mapFragment = supportFragmentManager.findFragmentById(R.id.spotedit_map) as SupportMapFragment
        mapFragment.getMapAsync(this)
        // The map view is made non-clickable so taps on the preview do not pan or zoom it; the
        // camera is moved only in code.
        val mapView: View? = (supportFragmentManager.findFragmentById(R.id.spotedit_map) as SupportMapFragment).view
        mapView?.isClickable = false

        // The validator is built before the fields are filled and before listeners exist, and
        // handleListeners runs last so that the setText and setChecked calls in updateStyle do not
        // trigger the duration watcher or the chip group listeners.
        setUpValidator()
        updateStyle()
        handleListeners()
    }

    override fun onStart() {
        super.onStart()

    }

    /**
     * Fills the form from spot and picks the screen's state. It sets the security chip and
     * maxRange from the two payout flags, the frequency chip from daysBetweenPayout and the chat
     * chip from chatLocalization. It then checks whether the Spot is inactive, ended or running,
     * and sets the status text, the secondary button and the duration field to match.
     */
    fun updateStyle() {
        findViewById<TextView>(R.id.spotedit_status).text = "Change the settings you want, and update when finished"

        findViewById<EditText>(R.id.spotedit_name_et).setText(spot.title)
        // Name and start balance are shown but locked; the validator still checks them on save.
        findViewById<EditText>(R.id.spotedit_name_et).isEnabled = false
        findViewById<EditText>(R.id.spotedit_payout_amount_et).setText(spot.minPayout.toString())
        findViewById<EditText>(R.id.spotedit_start_balance_et).setText(spot.initialAmount.toString())
        findViewById<EditText>(R.id.spotedit_start_balance_et).isEnabled = false
        findViewById<EditText>(R.id.spotedit_range_et).setText(spot.distancePayout.toString())
        findViewById<Switch>(R.id.spotedit_visible_globally_s).isChecked = spot.isGlobal
        findViewById<Switch>(R.id.spotedit_marketplace_s).isChecked = spot.hasMarketplace

        // payoutRestriction false means the None option, whatever payoutContentRequirement holds.
        if (!spot.payoutRestriction) {
            findViewById<Chip>(R.id.spotedit_additional_security_none).isChecked = true
            findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "No additional verification for payouts"
            findViewById<TextView>(R.id.spotedit_additional_security_customize).visibility = View.GONE

            maxRange = 10000

        } else if (spot.payoutContentRequirement) {
            findViewById<Chip>(R.id.spotedit_additional_security_content).isChecked = true
            if (spot.payoutContentType.lowercase() == "video" || spot.verificationInstructions != "") {
                findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "You have set custom verification settings for this Spot"
            } else {
                findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "Require the user to verify their visit with a picture or video"
            }
            // Content Spots cannot be set to daily payouts, so the daily chip is disabled here as
            // the chip listener does.
            findViewById<Chip>(R.id.spotedit_payout_frequency_every_day).isEnabled = false

            findViewById<TextView>(R.id.spotedit_additional_security_customize).visibility = View.VISIBLE

            // The range limit drops to 500 meters, matching the check in setUpdateClick.
            maxRange = 500

        } else {
            findViewById<Chip>(R.id.spotedit_additional_security_basic).isChecked = true
            findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "With 'Basic' you manually verify a user for payouts once, and they can get future payouts as long as they are verified"
            findViewById<TextView>(R.id.spotedit_additional_security_customize).visibility = View.GONE

            maxRange = 10000
        }

        // Any value other than 0 or 1 selects the weekly chip; for example a stored 3 shows as
        // weekly and is saved back as 7 by getDaysBetweenPayout.
        if (spot.daysBetweenPayout.toInt() == 0) {
            findViewById<Chip>(R.id.spotedit_payout_frequency_once).isChecked = true
        } else if (spot.daysBetweenPayout.toInt() == 1) {
            findViewById<Chip>(R.id.spotedit_payout_frequency_every_day).isChecked = true
        } else {
            findViewById<Chip>(R.id.spotedit_payout_frequency_every_week).isChecked = true
        }

        // Values other than the three listed leave no chat chip checked, and getChatLocalization
        // then throws on save.
        when (spot.chatLocalization) {
            "Teleport" -> {
                findViewById<Chip>(R.id.spotedit_spotchat_localization_teleport).isChecked = true
                findViewById<TextView>(R.id.spotedit_spotchat_localization_subdescription).text = "With 'Teleport' a user outside the range of the Spot can pay a fee to buy access to chat in this Spotchat"
            }
            "Local" -> {
                findViewById<Chip>(R.id.spotedit_spotchat_localization_local).isChecked = true
                findViewById<TextView>(R.id.spotedit_spotchat_localization_subdescription).text = "With 'Local' only users inside the range of the Spot can access and chat in this Spotchat + moderators and members"
            }
            "Closed" -> {
                findViewById<Chip>(R.id.spotedit_spotchat_localization_closed).isChecked = true
                findViewById<TextView>(R.id.spotedit_spotchat_localization_subdescription).text = "With 'Closed' the Spotchat is closed for everyone except moderators and members"
            }
        }

        // An inactive Spot locks both buttons, so neither save nor the secondary action can run.
        if (!spot.active) {
            findViewById<TextView>(R.id.spotedit_status).text = "This Spot is no longer active"
            findViewById<Button>(R.id.spotedit_save_btn).isEnabled = false
            findViewById<Button>(R.id.spotedit_secondary_btn).isEnabled = false
        } else if ((System.currentTimeMillis() / 1000).toDouble() > spot.timeEnds) {
            Log.d("UPDATE SPOT", "ENDED")
            // The callback runs when the node answers about the Spot's account; a null result or a
            // non-empty error leaves the secondary button disabled.
            nodeRequest.accountInfo(spot.spotAccount){ ai ->
                if (ai != null) {
                    if (ai.error == "") {
                        // A balance under 0.01 Nano has nothing to refund, so the button deletes
                        // instead; at or above 0.01 it requests a refund.
                        if (ai.balanceNANO < 0.01) {
                            // Ended, should add remaining months and donate to update, else delete it
                            findViewById<Button>(R.id.spotedit_secondary_btn).isEnabled = true
                            findViewById<Button>(R.id.spotedit_secondary_btn).text = "Delete Spot"
                            findViewById<TextView>(R.id.spotedit_status).text = "Spot has ended and balance is below min payout, delete it to complete remove it from the map, or extend it and donate to it to make it active again"
                            setDeleteClick()
                        } else {
                            // Ended, should add remaining months and donate to update or get refund, else delete it
                            findViewById<Button>(R.id.spotedit_secondary_btn).isEnabled = true
                            findViewById<Button>(R.id.spotedit_secondary_btn).text = "Get Refund"
                            findViewById<TextView>(R.id.spotedit_status).text = "This spot has ended. You can get a refund of the remaining amount, or you can extend it by adding months to the duration, and updating it. Refund will be sent to the account that set up the Spot originally"
                            setRefundClick()
                        }
                    } else {
                        findViewById<Button>(R.id.spotedit_secondary_btn).isEnabled = false
                    }
                } else {
                    findViewById<Button>(R.id.spotedit_secondary_btn).isEnabled = false
                }
            }

            // An ended Spot starts with duration 0, which fails the 1 to 12 range check, so save
            // is refused until the owner enters a new duration.
            findViewById<EditText>(R.id.spotedit_duration_et).setText(0.toString())
        } else {
            // For a running Spot the account is queried through UpdateStyleHandler.
            nodeRequest.accountInfo(spot.spotAccount, UpdateStyleHandler(this))

            // Remaining months, counting 30-day months of 86400 seconds each. Example: 45 days
            // left gives 3888000 / 2592000 = 1.5, shown as 1.
            var diffDuration = ((spot.timeEnds - System.currentTimeMillis() / 1000).toDouble() / 60 / 60 / 24 / 30)
            // Clamped to the 1 to 12 range that the duration validation accepts, so a running Spot
            // opens in a state that can be saved.
            if (diffDuration < 1) { diffDuration = 1.0 }
            if (diffDuration > 12) { diffDuration = 12.0 }

            findViewById<EditText>(R.id.spotedit_duration_et).setText(diffDuration.toInt().toString())
        }
    }

    /**
     * Sets the secondary button to request a refund from the server, then mark the Spot inactive
     * and removed and save it, so it leaves the map whatever happens to the refund.
     */
    fun setRefundClick() {
        findViewById<Button>(R.id.spotedit_secondary_btn).setOnClickListener {
            // Sent without waiting for a result; the popup that follows reports processing, not
            // completion.
            ServerRequest(this).refundSpot(spot)

            spot.active = false
            spot.removed = true
            fb.updateSpot(spot)

            showAlertPopup("Refund processing", "Your refund is now processing. The spot has also " +
                    "been removed from the map", tag = "", btnTitle = "Close")
        }
    }

    /**
     * Sets the save button to validate, apply the extra Content limits, mark the Spot active and
     * write it. It is registered in handleListeners and again by the duration watcher, and each
     * call replaces the previous listener.
     */
    fun setUpdateClick() {
        findViewById<Button>(R.id.spotedit_save_btn).setOnClickListener {
            // Nothing happens on a tap when no user is signed in.
            UserManager.user?.let { usr ->
                if (!validator.validate()) {

                    // The validator shows its own field errors, so this returns without further
                    // messages.
                    return@setOnClickListener
                }

                val additionalSecurity = getAdditionalSecurity()
                // Extra limits for Content Spots that the validator does not check: range at most
                // 500 meters and payout at least 0.1 Nano.
                if (additionalSecurity.requireContent) {
                    // The range field is parsed as Int here, after the validator has already
                    // checked it.
                    if (findViewById<EditText>(R.id.spotedit_range_et).text.toString().toInt() > 500) {
                        findViewById<TextView>(R.id.spotedit_status).text = "Max range of 500 meters for Spots that require photo or video as verification"
                        findViewById<EditText>(R.id.spotedit_range_et).error = "Max range of 500 meters"
                        return@setOnClickListener
                    }
                    if (findViewById<EditText>(R.id.spotedit_payout_amount_et).text.toString().toDouble() < 0.1) {
                        findViewById<TextView>(R.id.spotedit_status).text = "Minimum payout of 0.1 Nano for Spots that require photo or video as verification"
                        findViewById<EditText>(R.id.spotedit_payout_amount_et).error = "Minimum 0.1 Nano"
                        return@setOnClickListener
                    }
                }

                // Saving always reactivates the Spot and clears removed, which is how an ended
                // Spot is extended.
                spot.active = true
                spot.removed = false
                updateSpotToDB()


                // The popup's button finishes the activity, so a save ends the edit session.
                showAlertPopup("Spot Updated", "Spot settings updated", tag = "", btnTitle = "Close")
            }
        }
    }

    /**
     * Sets the secondary button to mark the Spot inactive and removed and save it; no server
     * request is made, unlike the refund path.
     */
    fun setDeleteClick() {
        findViewById<Button>(R.id.spotedit_secondary_btn).setOnClickListener {
            spot.active = false
            spot.removed = true
            fb.updateSpot(spot)

            showAlertPopup("Spot Removed", "The spot has is " +
                    "now removed from the map", tag = "", btnTitle = "Close")
        }
    }

    /**
     * Registers the back button, the duration watcher, both chip group listeners and the customize
     * link, and finally the default save handler.
     */
    fun handleListeners() {

        findViewById<Button>(R.id.editspot_back_btn).setOnClickListener {
            finish()
        }

        // Watches the duration field; a positive value relabels the save button as an update and
        // re-registers the save handler. Empty or zero input leaves the button as it is.
        findViewById<EditText>(R.id.spotedit_duration_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    if (s.toString() != "") {
                        // toInt assumes digits only; a non-numeric value would throw here.
                        if (s.toString().toInt() > 0) {
                            findViewById<Button>(R.id.spotedit_save_btn).text = "Update Spot"
                            findViewById<TextView>(R.id.spotedit_status).text = "Duration has now been extended, change settings you want and continue when happy"
                            setUpdateClick()
                            return
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Updates only the chat subtext; the chosen value is read from the checked chip by
        // getChatLocalization at save time.
        findViewById<ChipGroup>(R.id.spotedit_spotchat_localization_cp).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                findViewById<Chip>(R.id.spotedit_spotchat_localization_teleport).id -> {
                    findViewById<TextView>(R.id.spotedit_spotchat_localization_subdescription).text = "With 'Teleport' a user outside the range of the Spot can pay a fee to buy access to chat in this Spotchat"
                }
                findViewById<Chip>(R.id.spotedit_spotchat_localization_local).id -> {
                    findViewById<TextView>(R.id.spotedit_spotchat_localization_subdescription).text = "With 'Local' only users inside the range of the Spot can access and chat in this Spotchat, in addition to members and moderators"
                }
                findViewById<Chip>(R.id.spotedit_spotchat_localization_closed).id -> {
                    findViewById<TextView>(R.id.spotedit_spotchat_localization_subdescription).text = "With 'Closed' the Spotchat is closed for everyone except moderators and members"
                }
            }
        }

        // Keeps maxRange, the customize link and the allowed payout frequencies in step with the
        // chosen security option.
        findViewById<ChipGroup>(R.id.spotedit_additional_security_cp).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                findViewById<Chip>(R.id.spotedit_additional_security_none).id -> {
                    findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "No additional verification for payouts"
                    findViewById<Chip>(R.id.spotedit_payout_frequency_every_week).isEnabled = true
                    findViewById<Chip>(R.id.spotedit_payout_frequency_every_day).isEnabled = true

                    maxRange = 10000

                    findViewById<TextView>(R.id.spotedit_additional_security_customize).visibility = View.GONE
                }
                findViewById<Chip>(R.id.spotedit_additional_security_basic).id -> {
                    findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "With 'Basic' you manually verify a user for payouts once, and they can get future payouts as long as they are verified"
                    findViewById<Chip>(R.id.spotedit_payout_frequency_every_week).isEnabled = true
                    findViewById<Chip>(R.id.spotedit_payout_frequency_every_day).isEnabled = true

                    maxRange = 10000

                    findViewById<TextView>(R.id.spotedit_additional_security_customize).visibility = View.GONE
                }
                // Content forces payout frequency to once and disables daily, the same rule
                // updateStyle applies on load.
                findViewById<Chip>(R.id.spotedit_additional_security_content).id -> {
                    if (spot.payoutContentType.lowercase() != "video" && spot.verificationInstructions == "") {
                        findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "Require the user to verify their visit with a picture or video"
                    } else {
                        findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "You have set custom verification settings for this Spot"
                    }
                    findViewById<TextView>(R.id.spotedit_additional_security_customize).visibility = View.VISIBLE

                    maxRange = 500

                    // Checking once before disabling daily keeps a daily selection from staying
                    // checked while its chip is disabled.
                    findViewById<Chip>(R.id.spotedit_payout_frequency_once).isChecked = true
                    findViewById<Chip>(R.id.spotedit_payout_frequency_every_week).isEnabled = true
                    findViewById<Chip>(R.id.spotedit_payout_frequency_every_day).isEnabled = false
                }
            }
        }

        findViewById<TextView>(R.id.spotedit_additional_security_customize).setOnClickListener {
            showCustomVerificationPopup()
        }

        // Default save handler, so save works even if the duration field is never changed.
        setUpdateClick()
    }

    /**
     * Shows a plain AlertDialog with one neutral button that just dismisses it.
     */
    private fun standardPopup(title : String?, message : String, buttonTitle: String) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setNeutralButton(buttonTitle, StandardPopupClickListener())
        alertDialogBuilder.show()
    }

    /**
     * Copies every editable field into spot and writes it. Callers must validate first, since each
     * field is parsed without checks and a blank field throws.
     */
    fun updateSpotToDB() {

        // Months are turned into seconds as 30-day months. Example: 3 gives 3 * 30 * 24 * 60 * 60
        // = 7776000 seconds.
        val durationInSeconds = findViewById<EditText>(R.id.spotedit_duration_et).text.toString().toInt() * 30 * 24 * 60 * 60 // Months * Days * Hours * Min * Secs
        // The new end time counts from now, not from the old timeEnds, so saving a running Spot
        // resets its end to now plus the chosen months.
        val timeEnds = System.currentTimeMillis() / 1000 + durationInSeconds

        val additionalSecurity = getAdditionalSecurity()
        spot.minPayout = findViewById<EditText>(R.id.spotedit_payout_amount_et).text.toString().toDouble()
        spot.timeEnds = timeEnds.toDouble()
        spot.distancePayout = findViewById<EditText>(R.id.spotedit_range_et).text.toString().toLong()
        // The chip maps to 0, 1 or 7 days, stored as a Double.
        spot.daysBetweenPayout = getDaysBetweenPayout().toDouble()
        spot.chatLocalization = getChatLocalization()
        // Saving with None or Basic sets the content type to Any and clears the custom
        // instructions, because getAdditionalSecurity returns those values for both options.
        spot.payoutRestriction = additionalSecurity.payoutRestriction
        spot.payoutContentRequirement = additionalSecurity.requireContent
        spot.payoutContentType = additionalSecurity.contentType

        spot.isGlobal = findViewById<Switch>(R.id.spotedit_visible_globally_s).isChecked
        spot.hasMarketplace = findViewById<Switch>(R.id.spotedit_marketplace_s).isChecked
        spot.payoutContentType = additionalSecurity.contentType
        spot.verificationInstructions = additionalSecurity.customInstructions

        // A single write that also carries the active and removed flags set by the caller.
        fb.updateSpot(spot)
    }

    /**
     * Builds the validation list for name, start balance, payout, duration and range, plus the
     * cross-field payout check. The range message embeds maxRange as it is when this runs.
     */
    private fun setUpValidator() {
        // The name pattern accepts 4 to 18 word or whitespace characters, such as "Park Bench 2".
        validator = Validator(listOf(
            RegexValidation(EditTextField(findViewById(R.id.spotedit_name_et)), "^[\\s\\w]{4,18}$", getString(R.string.spots_name_et_validation)),
            DoubleMinimumValidation(DoubleEditTextField(EditTextField(findViewById(R.id.spotedit_start_balance_et))), 0.1, getString(R.string.spots_start_balance_et_validation)),
            DoubleMinimumValidation(DoubleEditTextField(EditTextField(findViewById(R.id.spotedit_payout_amount_et))), 0.01, getString(R.string.spots_payout_amount_et_validation)),
            RangeValidation(IntEditTextField(EditTextField(findViewById(R.id.spotedit_duration_et))),
                1,
                12,
                getString(R.string.spots_duration_et_validation)),
            RangeValidation(IntEditTextField(EditTextField(findViewById(R.id.spotedit_range_et))), 10, maxRange, "Range must be between 10 and $maxRange meters"),
            MinimalPayoutValidation(
                IntEditTextField(EditTextField(findViewById(R.id.spotedit_start_balance_et))),
                DoubleEditTextField(EditTextField(findViewById(R.id.spotedit_payout_amount_et))),
                spot.remainingAmount,
                getString(R.string.spots_minimal_payout_validation)
            )
        ))
    }

    /**
     * Runs once the map fragment is ready, which can be after onCreate has finished.
     */
    override fun onMapReady(map: GoogleMap) {

        map.uiSettings.isMapToolbarEnabled = false

        // The circle is drawn first, and showRange also attaches the watcher that keeps it and the
        // zoom in step with the range field.
        showRange(map)

        val lat = spot.latitude
        val lng = spot.longitude
        val coord = LatLng(lat, lng)
        // Zoom is 16 - log2(2r / 500), at least 13. Example: r = 500 gives 15, r = 250 gives 16,
        // and r = 2000 gives 13 exactly; any larger range stays at 13.
        map.moveCamera(
            CameraUpdateFactory.newLatLngZoom(coord,
                (16 - (log(2.0 * (spot.distancePayout / 500.0), 2.0))).coerceAtLeast(13.0)
                    .toFloat()))

        // The marker icon is anchored at its center so it sits over the Spot's coordinate and the
        // range circle's center.
        map.addMarker(MarkerOptions()
            .position(coord)
            .icon(commonHelper.getBitmapDescriptor( this@EditSpotActivity, R.drawable.active_spot, 1.0))
            .anchor(0.5f, 0.5f))

    }

    /**
     * Maps the checked frequency chip to days between payouts; with no chip checked it throws
     * NotImplementedError.
     */
    private fun getDaysBetweenPayout(): Int {
        return when(findViewById<ChipGroup>(R.id.spotedit_payout_frequency_cp).checkedChipId) {
            findViewById<Chip>(R.id.spotedit_payout_frequency_once).id -> 0
            findViewById<Chip>(R.id.spotedit_payout_frequency_every_day).id -> 1
            findViewById<Chip>(R.id.spotedit_payout_frequency_every_week).id -> 7
            else -> throw NotImplementedError("Chip not implemented!")
        }
    }

    /**
     * Maps the checked chat chip to the stored string that updateStyle reads back; with no chip
     * checked it throws.
     */
    private fun getChatLocalization(): String {
        return when(findViewById<ChipGroup>(R.id.spotedit_spotchat_localization_cp).checkedChipId) {
            findViewById<Chip>(R.id.spotedit_spotchat_localization_teleport).id -> "Teleport"
            findViewById<Chip>(R.id.spotedit_spotchat_localization_local).id -> "Local"
            findViewById<Chip>(R.id.spotedit_spotchat_localization_closed).id -> "Closed"
            else -> throw NotImplementedError("Chip not implemented!")
        }
    }

    /**
     * Builds the security settings from the checked chip: None yields two false flags, Basic sets
     * only the first, and Content sets both and carries the spot's current content type and
     * instructions.
     */
    private fun getAdditionalSecurity(): AdditionalSecurity {
        return when(findViewById<ChipGroup>(R.id.spotedit_additional_security_cp).checkedChipId) {
            findViewById<Chip>(R.id.spotedit_additional_security_none).id -> AdditionalSecurity(false, false, "Any", "")
            findViewById<Chip>(R.id.spotedit_additional_security_basic).id -> AdditionalSecurity(true, false, "Any", "")
            // The Content values come from spot, so the custom verification popup must write into
            // spot before save for its changes to be kept.
            findViewById<Chip>(R.id.spotedit_additional_security_content).id -> AdditionalSecurity(true, true,
                spot.payoutContentType,
                spot.verificationInstructions)
            else -> throw NotImplementedError("Chip not implemented!")
        }
    }

    /**
     * Draws a translucent range circle at the Spot and hands it, with the map and center, to a
     * watcher on the range field.
     */
    private fun showRange(map: GoogleMap) {
        val lat = spot.latitude
        val lng = spot.longitude
        val coord = LatLng(lat, lng)

        // The circle starts at the Spot's range. The range field's watcher updates its radius in meters.
        val circle = map.addCircle(
            CircleOptions()
                .center(coord)
                .strokeColor(Color.parseColor("#40CABC5D"))
                .strokeWidth(1F)
                .fillColor(Color.parseColor("#40CABC5D"))
                .radius(spot.distancePayout.toDouble()))

        // Registered only after the map is ready, so range edits made before that do not move the
        // circle.
        findViewById<EditText>(R.id.spotedit_range_et).addTextChangedListener(ShowRangeTextWatcher(circle, map, coord))
    }

    /*
    **
    **
    Popups
    **
    **
     */

    fun showAlertPopup(header: String, message: String, tag: String, btnTitle: String) {

        // The popup is shown only for a signed-in user; otherwise nothing is shown and the screen
        // stays open.
        UserManager.user?.let { usr ->

            // Set background
            val container = (window.decorView.rootView as ViewGroup)
            // The dim is removed by AlertPopupDismissListener when the popup closes in any way.
            container.applyDim(0.5f)

            // Inflate view
            val customView: View = layoutInflater.inflate(R.layout.popup_alert, null)

            // Init popup window
            val popupWindow = PopupWindow(customView)

            // Get screen dimensions
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            // The popup is 85 percent of the screen width; its height is set to wrap content just
            // before showing.
            popupWindow.width = (displayMetrics.widthPixels * 0.85).toInt()

            // Set values
            customView.findViewById<TextView>(R.id.popupalert_header).text = header
            customView.findViewById<TextView>(R.id.popupalert_description).text = message
            customView.findViewById<Button>(R.id.popupalert_mainbtn).text = btnTitle

            // Handle listeners
            customView.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener {
                popupWindow.dismiss()
                // Closing the alert also closes the activity, so each save, delete or refund
                // returns to the previous screen.
                finish()
            }

            popupWindow.setOnDismissListener(AlertPopupDismissListener(container))
            popupWindow.isOutsideTouchable = true
            // A focusable popup with outside touch enabled and a background drawable can be closed
            // by tapping outside it, which also runs the dismiss listener.
            popupWindow.isFocusable = true
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // Android lollipop update
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.elevation = 10.0F

            }
            // Android 6.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popupWindow.enterTransition = Slide(Gravity.TOP)
                popupWindow.exitTransition = Slide(Gravity.RIGHT)
            }

            // Show popup
            TransitionManager.beginDelayedTransition(findViewById<ScrollView>(R.id.activity_edit_spot))
            // Shown centered over the activity's root ScrollView.
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT

            popupWindow.showAtLocation(
                findViewById<ScrollView>(R.id.activity_edit_spot), // Location to display popup window
                Gravity.CENTER, // Exact position of layout to display popup
                0, // X offset
                0  // Y offset
            )
        }
    }

    /**
     * Opens a popup for the Content option's settings, preloaded from spot. Update writes the
     * video switch and instructions straight into spot and refreshes the subtext; Close dismisses
     * without writing.
     */
    fun showCustomVerificationPopup() {
        // Set background
        val container = (window.decorView.rootView as ViewGroup)
        // Cleared by CustomVerificationDismissListener on any dismissal.
        container.applyDim(0.5f)

        // Inflate view
        val customView: View = layoutInflater.inflate(R.layout.popup_customize_verification, null)

        // Init popup window
        val popupWindow = PopupWindow(customView)

        // Get screen dimensions
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        popupWindow.width = (displayMetrics.widthPixels * 0.85).toInt()

        // Set values
        popupWindow.setOnDismissListener(CustomVerificationDismissListener(container))
        // Close only dismisses, so edits made in the popup are dropped.
        customView.findViewById<Button>(R.id.popup_customizeverification_close_btn)
            .setOnClickListener(CustomVerificationCloseListener(popupWindow))

        // Set current instructions in view
        if (spot.payoutContentType.lowercase() == "video") {
            // Only "video", in any case, checks the switch; any other type leaves it unchecked.
            customView.findViewById<Switch>(R.id.popup_customizeverification_videoonly_switch).isChecked = true
        }
        customView.findViewById<EditText>(R.id.popup_customizeverification_et).setText(spot.verificationInstructions)

        // Handle listeners
        customView.findViewById<Button>(R.id.popup_customizeverification_update_btn).setOnClickListener {
            // Stored in lowercase as "video" or "any", while getAdditionalSecurity uses "Any" for
            // the other options; comparisons elsewhere lowercase first.
            spot.payoutContentType = if (customView.findViewById<Switch>(R.id.popup_customizeverification_videoonly_switch).isChecked) "video" else "any"
            spot.verificationInstructions = customView.findViewById<EditText>(R.id.popup_customizeverification_et).text.toString()

            // Custom means a video-only type or instructions that are not empty, the same test
            // updateStyle uses.
            if (spot.payoutContentType.lowercase() == "video" || spot.verificationInstructions != "") {
                findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "You have set custom settings for visual verification"
            } else {
                findViewById<TextView>(R.id.spotedit_additional_security_subdescription).text = "Require the user to verify their visit with a picture or video"
            }

            // Only spot changes here; nothing is written to the store until the next save.
            popupWindow.dismiss()
        }

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Android lollipop update
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F

        }
        // Android 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        // Show popup
        TransitionManager.beginDelayedTransition(findViewById<ScrollView>(R.id.activity_edit_spot))
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT

        popupWindow.showAtLocation(
            findViewById<ScrollView>(R.id.activity_edit_spot), // Location to display popup window
            Gravity.CENTER, // Exact position of layout to display popup
            0, // X offset
            0  // Y offset
        )
    }

    /**
     * Cross-field check that the payout can be paid at least 10 times. It uses the larger of the
     * start balance and the Spot's remaining amount, and reports the error on the start balance
     * field.
     */
    private class MinimalPayoutValidation(
        private val startBalanceField: Field<Int?>,
        private val payoutAmountField: Field<Double?>,
        private val remainingAmount: Double,
        private val errorMessage: String): Validation<Int?>(startBalanceField) {

        init {
            // Reruns the check when the payout changes, since the wrapped field is the start
            // balance.
            payoutAmountField.onValueChange {
                validate()
            }
        }

        /**
         * Divides the larger of remainingAmount and the whole-number start balance by the payout.
         * Example: start 5, remaining 2, payout 0.3 gives 5 / 0.3 ≈ 16.7, which passes; payout 0.6
         * gives about 8.3, which fails.
         */
        override fun validate(): Boolean {
            val startBalance = startBalanceField.value
            val payoutAmount = payoutAmountField.value

            // Empty or unparsable input passes here; the single-field validations report those
            // cases.
            if (startBalance == null || payoutAmount == null) return true
            startBalanceField.error(null)

            // The start balance is compared as an Int, so remainingAmount wins whenever it is
            // larger.
            if (remainingAmount > startBalance!!.toInt()) {
                if (remainingAmount / payoutAmount!! >= 10) return true
            } else {
                if (startBalance?.toInt()!!.div(payoutAmount) >= 10) return true
            }

            // field is the start balance field passed to the Validation base class.
            field.error(errorMessage)
            return false
        }
    }

    /**
     * Removes the screen dim when the alert popup closes.
     */
    class AlertPopupDismissListener(private var container: ViewGroup): PopupWindow.OnDismissListener {

        override fun onDismiss() {
            container.clearDim()
        }
    }

    /**
     * Used by standardPopup; its button only dismisses the dialog.
     */
    class StandardPopupClickListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }


    /**
     * Removes the screen dim when the custom verification popup closes by any route.
     */
    class CustomVerificationDismissListener(private var container: ViewGroup): PopupWindow.OnDismissListener {

        override fun onDismiss() {
            container.clearDim()
        }
    }

    /**
     * Close button of the custom verification popup; dismissal also triggers the dim-clearing
     * listener.
     */
    class CustomVerificationCloseListener(private var popupWindow: PopupWindow): View.OnClickListener {

        override fun onClick(view: View?) {
            popupWindow.dismiss()
        }
    }

    /**
     * Function object for account queries that applies the ended-Spot button choice: a balance
     * below 0.01 sets delete, otherwise refund, and a null result or an error disables the button.
     */
    class UpdateStyleAccountInfoCallback(
        private val activity: EditSpotActivity
    ): (AccountInfo?) -> Unit {
        override fun invoke(ai: AccountInfo?) {
            if (ai != null) {
                if (ai.error == "") {
                    if (ai.balanceNANO < 0.01) {
                        activity.findViewById<Button>(R.id.spotedit_secondary_btn).isEnabled = true
                        activity.findViewById<Button>(R.id.spotedit_secondary_btn).text = "Delete Spot"
                        activity.findViewById<TextView>(R.id.spotedit_status).text = "Spot has ended and balance is below min payout, delete it to complete remove it from the map, or extend it and donate to it to make it active again"
                        activity.setDeleteClick()
                    } else {
                        activity.findViewById<Button>(R.id.spotedit_secondary_btn).isEnabled = true
                        activity.findViewById<Button>(R.id.spotedit_secondary_btn).text = "Get Refund"
                        activity.findViewById<TextView>(R.id.spotedit_status).text = "This spot has ended. You can get a refund of the remaining amount, or you can extend it by adding months to the duration, and updating it. Refund will be sent to the account that set up the Spot originally"
                        activity.setRefundClick()
                    }
                } else {
                    activity.findViewById<Button>(R.id.spotedit_secondary_btn).isEnabled = false
                }
            } else {
                activity.findViewById<Button>(R.id.spotedit_secondary_btn).isEnabled = false
            }

        }
    }

    /**
     * Keeps the range circle and the camera zoom in step with the range field's text.
     */
    class ShowRangeTextWatcher(
        private val circle: Circle,
        private val map: GoogleMap,
        private val coord: LatLng
    ) : TextWatcher {

        /**
         * The radius follows the text in meters; empty text or a value of zero or less sets it to
         * 0.
         */
        override fun afterTextChanged(s: Editable?) {
            s?.let {
                if (s.toString() != "") {
                    if (s.toString().toInt() > 0) {
                        circle.radius = s.toString().toDouble()
                    } else {
                        circle.radius = 0.0
                    }
                } else {
                    circle.radius = 0.0
                }
            }

            // Same zoom rule as onMapReady: 16 - log2(2r / 500), raised to at least 13. Example:
            // 1000 meters gives log2(4) = 2, so zoom 14.
            val calculated = 16 - (log(2.0 * (circle.radius / 500), 2.0))
            val actualZoom = if (calculated > 13) { calculated } else { 13.0 }

            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(coord,
                    actualZoom.toFloat()))
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    }

    /**
     * No file descriptors are written, so the contents flag is 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only spot is written; the helpers and validator are not part of the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(spot, flags)
    }

    /**
     * Parcelable creator that rebuilds an instance through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<EditSpotActivity> {
        override fun createFromParcel(parcel: Parcel): EditSpotActivity {
            return EditSpotActivity(parcel)
        }

        override fun newArray(size: Int): Array<EditSpotActivity?> {
            return arrayOfNulls(size)
        }
    }
}
