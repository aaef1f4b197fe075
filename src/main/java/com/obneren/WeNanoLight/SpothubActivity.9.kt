package com.obneren.WeNanoLight

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.UserManager
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {

    private val PICK_IMAGE_REQUEST: Int
    private val TAKE_PICTURE_REQUEST: Int
    var currentPhotoPath: String? = null
    private val RECORD_VIDEO_REQUEST: Int

    internal val serverRequest: ServerRequest
    private lateinit var auth: FirebaseAuth
    internal var isBanned: Boolean = false
    internal var payoutInProgress: Boolean = false

    internal lateinit var spotAnnotation: SpotAnnotation
    private var authenticationHelper: AuthenticationHelper


    @Throws(IOException::class)
    private fun createImageFile(): File {

        // The timestamp keeps names sortable, and createTempFile adds random digits between prefix
        // and suffix, so two shots in the same second still get separate files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )

        currentPhotoPath = "file://${image.absolutePath}"
        return image
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("RUNNING ACT", "MESSAGE")
        // Without a current location every result is dropped, including picked images and photos,
        // before the request code is looked at.
        val myLatLon = WeNanoApp.currentLocationObject ?: return



        // Only RESULT_OK is handled; cancelled or failed results are just logged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == TAKE_PICTURE_REQUEST) {
                Log.d("ACT", "PICTURE TAKEN ${data?.data}")
                // The camera branch does not read data; it relies on the file set up through
                // currentPhotoPath.
                addCameraPicture()
            } else if (requestCode == PICK_IMAGE_REQUEST) {
                Log.d("ACT", "PICTURE TAKEN ${data?.data}")
                if (data != null && data.data != null) {
                    val uri = data.data ?: return
                    Log.d("RUNNING ACT", uri.toString())
                    addLibraryPicture(uri)
                } else {
                    Log.d("RUNNING ACT", "2")
                }
            } else if (requestCode == RECORD_VIDEO_REQUEST) {
                if (data != null && data.data != null) {
                    val uri = data.data ?: return

                    Log.d("FilePathInOnResult", uri.toString())
                    // The picked video goes straight to SendPayoutRequestActivity together with
                    // the spot and the location at the time of the result.
                    val sendVideoIntent = Intent(this, SendPayoutRequestActivity::class.java)

                    sendVideoIntent.putExtra("spot", this.spotAnnotation.spot)
                    sendVideoIntent.putExtra("latitude", myLatLon.latitude)
                    sendVideoIntent.putExtra("longitude", myLatLon.longitude)
                    sendVideoIntent.putExtra("isVideo", false)
                    sendVideoIntent.putExtra("uri", uri.toString())


                    startActivity(sendVideoIntent)
                } else {
                    Log.d("RUNNING ACT", "2")
                }
            }

        } else {
            Log.d("ACTRESULT", "FAILED")
        }
    }

    private fun hideKeyboard(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    fun  distanceCurToSpot(latLongSpot: LatLng, latLongLocation: LatLng): Double ? {
        // The helper takes the location first and the spot second, the reverse of this method's
        // parameters.
        return CommonHelper.distanceBetween(latLongLocation, latLongSpot)
    }

    fun handlePersonPopup(person: Person) {

        this.openSendMoneyPopup(person, false, false)

    }

    fun sendDonation(amountNano: Double, message: String) {
        val currentUser = UserManager.user ?: return
        val seed = WeNanoApp.sPrefs.seed ?: return

        // Donations need at least 0.1 Nano, while person transfers and tips accept 0.01.
        if (amountNano < 0.1){
            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Amount too low, minimum 0.1 Nano"
            return
        }


        // The transfer only runs as the action after the user passes authentication.
        authenticationHelper.beginAuthentication(
                action = sendDonationAction(
                        activity = this,
                        user = currentUser,
                        amountNano = amountNano,
                        seed = seed,
                        message = message
                )
        )

    }


    internal fun sendToPerson(amountNano: Double, message: String, person: Person){


        val currentUser = UserManager.user ?: return
        val seed = WeNanoApp.sPrefs.seed ?: return


        if (amountNano < 0.01){
            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Amount too low, minimum 0.01 Nano"
            return
        }

        authenticationHelper.beginAuthentication(
                action = sendToPersonAction(
                        activity = this,
                        amountNano = amountNano,
                        userFrom = currentUser,
                        userTo = person,
                        seed = seed,
                        message = message
                )
        )
    }


    fun tipMedia(amount: Double, message: String, like: Boolean, spotMedia: SpotMedia){

        val currentUser = UserManager.user ?: return
        val seed = WeNanoApp.sPrefs.seed ?: return

        if (amount < 0.01){
            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Amount too low, minimum 0.01 Nano"
            return
        }

        authenticationHelper.beginAuthentication(
                action = tipMediaAction(
                        activity = this,
                        currentUser = currentUser,
                        spotMedia = spotMedia,
                        amount = amount,
                        seed = seed,
                        message = message
                )
        )

    }

    fun payoutBtnAction(selectedSpot: SpotAnnotation) {

        // Each rejection resets payoutInProgress so a later tap can start a payout again.
        if (this.isBanned){
            this.standardPopup("Payout Failed","You are banned from this Spot, and therefore not eligble to get a payout. Contact one of the moderators if you have any questions", "Close")

            this.payoutInProgress = false
            return

        }

        if (WeNanoApp.currentLocationObject == null) {
            this.standardPopup("Payout Failed","It appears you are not sharing your location, we need it to enable payouts", "Close")

            this.payoutInProgress = false
            return
        }

        if (WeNanoApp.currentLocationObject?.isFromMockProvider!!) {
            this.standardPopup("Payout Failed","It appears you are mocking your location. This can lead to your account being suspended for payouts", "Close")

            this.payoutInProgress = false
            return
        }



        // The button is disabled only after all local checks pass, so a rejected attempt leaves it
        // unchanged.
        val payoutBtn = findViewById<TextView>(R.id.spothub_bottom_payout_btn)
        payoutBtn.isEnabled = false


        // The device ID is read from ANDROID_ID only while the stored value is empty; later
        // payouts reuse the stored one.
        if (WeNanoApp.sPrefs.deviceID == "") {
            val deviceID: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)


            WeNanoApp.sPrefs.deviceID = deviceID
        }


        // The payout continues in the callback once the server has answered the verification
        // check.
        this.serverRequest.checkVerification(payoutBtnActionCallback(activity = this, selectedSpot = selectedSpot))
    }



    fun preStartPayout(currentSpot: SpotAnnotation) {

        val currentUser = this.auth.currentUser

        if (currentUser == null || currentUser.uid == null) {
            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Error with generating request, Code 1. Please contact support"
            return
        }

        // Declared lateinit so it can be assigned from the timer built below.
        lateinit var runnable: Runnable

        // These Booleans are copied by value into the callback and timer, so changes made there
        // never reach these locals.
        var spotStateActive: Boolean = false
        var spotFound: Boolean = false

        val handler = Handler(Looper.myLooper())

        // The lists are passed by reference, so the callback and timer share the same instances.
        var linePlaces = arrayListOf<Location>()
        var doc = arrayListOf<LatLng>()

        val runnablenew = preStartPayoutCallback(
            activity = this,
            doc = doc,
            spotStateActive = spotStateActive,
            spotFound = spotFound,
            currentSpot = currentSpot,
            linePlaces = linePlaces,
            handler = handler
        )


        runnable = preStartPayoutTimer(runnable = runnablenew, spotStateActive = spotStateActive, handler = handler, doc = doc)


        // The runnable is posted before the watcher is attached, so the first run happens on the
        // next loop pass of the current thread.
        handler.post(runnable)


        preStartPayoutWatcher(handler = handler, runnable = runnable)


    }


    fun startPayout(currentSpot: SpotAnnotation,
                    locationData: ArrayList<LatLng>,
                    locations: ArrayList<Location>) {

        val currentUser = UserManager.user ?: return

        val myLatLon: LatLng
        val myLocation = WeNanoApp.currentLocationObject
        if (myLocation == null) {
            this.standardPopup("No Location","It appears you are not sharing your location, ending payout" , "Close")

            // Payout state and the button are restored before the verification check runs again,
            // so the user can retry.
            this.payoutInProgress = false
            val payoutBtn = this.findViewById<TextView>(R.id.spothub_bottom_payout_btn)
            payoutBtn.isEnabled = true
            this.checkVerification()

            return
        } else {
            myLatLon = LatLng(myLocation.latitude, myLocation.longitude)
        }

        val payoutBtn = this.findViewById<TextView>(R.id.spothub_bottom_payout_btn)
        payoutBtn.text = "Processing"

        val payoutTextLabel = this.findViewById<TextView>(R.id.spothub_bottom_payouttext)
        payoutTextLabel.text = "verifying payout"

        val spot = currentSpot.spot

        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(this)
        // Without working Google Play Services no SafetyNet token can be requested, so the payout
        // stops here.
        if (result != ConnectionResult.SUCCESS) {

            val infoLabel = findViewById<TextView>(R.id.spothub_infolabel)
            infoLabel.text = "Please update Google Play Services to latest version before trying again."

            return
        }

        // The location trail gathered by preStartPayout goes to the server together with the
        // SafetyNet result.
        getSafetyNetToken(startPayoutCallback(
            activity = this,
            spot = spot,
            currentUser = currentUser,
            myLatLong = myLatLon,
            locationData = locationData,
            currentSpot = currentSpot
        ))

    }


    internal fun enterPhoneNr(selectedSpot: SpotAnnotation) {


        // Verification needs the current position; without it the payout state is reset and the
        // button enabled again.
        if (WeNanoApp.currentLocationObject == null) {
            this.standardPopup("Verification failed","It looks like you are not sharing your location, please enable to continue", "close")


            this.payoutInProgress = false
            val payoutBtn = this.findViewById<TextView>(R.id.spothub_bottom_payout_btn)
            payoutBtn.isEnabled = true

            return
        }


        val currentLatLng = LatLng(
            WeNanoApp.currentLocationObject!!.latitude,
            WeNanoApp.currentLocationObject!!.longitude
        )

        val ctx = this


        val builder = AlertDialog.Builder(ctx).apply {
            setTitle("Enter PhoneNr")
            setMessage("For security reason we need to verify that your account belongs to a real person. This verification is only required for payouts from public spots. Please enter a +, your countrycode, and then your phone number to begin verification. Voip numbers not accepted ")
        }


        val dialogLayout = getEditTextLayout(ctx)
        builder.setView(dialogLayout)


        // The tags set in getEditTextLayout are the only way to find these views, since their ids
        // are generated.
        val infoLabel = dialogLayout.findViewWithTag<com.google.android.material.textfield.TextInputLayout>(

            "textInputLayoutTag"

        )
        val editText = dialogLayout.findViewWithTag<TextInputEditText>("textInputEditTextTag")



        builder.setPositiveButton("Submit", enterPhoneNrClickListener(
                activity = this,
                editText = editText,
                currentSpot = selectedSpot,
                currentLatLng = currentLatLng
        ))

        // Cancel has no listener, so it only closes the dialog.
        builder.setNeutralButton("Cancel", null)

        // Back presses and outside taps cannot close the dialog; only Submit or Cancel can.
        builder.setCancelable(false)

        val dialog = builder.create()

        // Showing a dialog on a finishing activity can fail, so it is skipped then.
        if (!this.isFinishing) {
            dialog.show()
            // getButton returns the button only after show(), so Submit is disabled after showing
            // and the text watcher enables it again.
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.isEnabled = false

            editText.addTextChangedListener(phoneNrTextWatcher(infoLabel, dialog))
        }


    }

    internal fun enterTwillioCode(phoneNr: String, currentSpot: SpotAnnotation, userLocation: LatLng) {
        val ctx = this


        val builder = AlertDialog.Builder(ctx).apply {
            setTitle("Enter Code")
        }


        val dialogLayout = getEditTextLayout(ctx)

        builder.setView(dialogLayout)

        val infoLabel = dialogLayout.findViewWithTag<com.google.android.material.textfield.TextInputLayout>(

            "textInputLayoutTag"

        )
        val editText = dialogLayout.findViewWithTag<TextInputEditText>("textInputEditTextTag")



        // The phone number and location are passed on so the code check can go back to the same
        // spot.
        builder.setPositiveButton("Submit", enterTwillioCodeClickListener(
            activity = this,
            editText = editText,
            phoneNr = phoneNr,
            userLocation = userLocation,
            currentSpot = currentSpot
        ))


        builder.setNeutralButton("Cancel", null)

        builder.setCancelable(false)

        val dialog = builder.create()

        if (!this.isFinishing) {
            dialog.show()
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.isEnabled = false

            editText.addTextChangedListener(twillioCodeTextWatcher(infoLabel, dialog))
        }
    }


    fun getEditTextLayout(context: Context): ConstraintLayout {

        // The container and the input field share the same layout params
        val params = ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val constraintLayout =  ConstraintLayout(context).apply {
            layoutParams = params
            id = View.generateViewId()
        }



        val textInputLayout = TextInputLayout(context).apply {
            boxBackgroundMode=TextInputLayout.BOX_BACKGROUND_OUTLINE
            // The same params object is already the container's layoutParams, so these margins
            // apply to both views.
            params.setMargins(32.toDp(context), 8.toDp(context), 32.toDp(context), 8.toDp(context))
            layoutParams = params
            hint = ""
            id = View.generateViewId()
            // Callers look up these views by tag, so the tags must match the strings used in
            // enterPhoneNr and enterTwillioCode.
            tag = "textInputLayoutTag"

        }

        val editText = TextInputEditText(context).apply {
            id = View.generateViewId()
            tag = "textInputEditTextTag"

        }

        textInputLayout.addView(editText)

        ConstraintSet().apply { this.clone(constraintLayout) }

        constraintLayout.addView(textInputLayout)

        return constraintLayout

    }



    fun verificationSuccessDialog(currentSpot: SpotAnnotation) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Verification Successful")
        builder.setMessage("You are now verified, and ready to get your first payout")

        // The dialog is dismissed first so that any popup shown below is not stacked on top of it.
        builder.setPositiveButton("Get Payout") { dialog, _ ->
            dialog.dismiss()

            // Location and mocking are checked again because time has passed during verification;
            // the null check runs first, so the !! only ever sees a present location.
            if (WeNanoApp.currentLocationObject == null || WeNanoApp.currentLocationObject?.isFromMockProvider!!) {
                this.standardPopup("Payout Failed","It appears you are mocking your location. This can lead to your account being suspended for payouts", "Close")

                this.payoutInProgress = false
                val payoutBtn = this.findViewById<TextView>(R.id.spothub_bottom_payout_btn)
                payoutBtn.isEnabled = true

                return@setPositiveButton
            }


            preStartPayout(currentSpot)



        }

        if (!this.isFinishing) {
            builder.show()
        }
    }

}
