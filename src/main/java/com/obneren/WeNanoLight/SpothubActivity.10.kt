package com.obneren.WeNanoLight

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager

/**
 * Screen for one spot that hosts the teleport, media-source and send-money popups. lastMedia and
 * the teleport price and cut are kept here so those popups and their listeners can read them.
 */
class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {
    var lastMedia : SpotMedia? = null
    private var teleportCut : Double? = null
    var teleportPrice: Double? = null

    private lateinit var authenticationHelper : AuthenticationHelper
    lateinit var spotAnnotation: SpotAnnotation

    /**
     * Silently does nothing if the price, the user or the wallet seed is missing. These checks run
     * before the button is disabled, so in that case it stays clickable.
     */
    fun payTeleport() {
        val price : Double = this.teleportPrice ?: return
        val user : User     = UserManager.getUser() ?: return
        val seed : ByteArray = WeNanoApp.sPrefs.getSeed() ?: return

        var payAmount : Double = price
        var cutAmount : Double = 0.0

        // The cut is a fraction of the price. For example, a price of 2.0 with a cut of 0.1 gives
        // cutAmount 0.2 and payAmount 1.8. A null, zero or negative cut sends the whole price as
        // payAmount.
        if (teleportCut != null) {
            if ((this.teleportCut ?: 0.0) > 0.0) {
                cutAmount = (this.teleportCut ?: 0.0) * price
                payAmount = price - cutAmount
            }
        }

        // 60 * 60 * 24 * 7 = 604800 seconds.
        val teleportDuration : Int = 60 * 60 * 24 * 7 // One week in seconds.

        // Prevent multiple clicks:
        val teleportButton: TextView = findViewById(R.id.spothub_teleport_btn)
        teleportButton.isEnabled = false

        // The payment only runs after authentication completes. The callback receives the full
        // price and also its split into payAmount and cutAmount.
        authenticationHelper.beginAuthentication(PayTeleportCallback(
            this@SpothubActivity, price, teleportDuration, user, payAmount, seed, cutAmount, "Teleported to the chat for 1 week!"))
    }

    /**
     * Asks the user to confirm the one-week teleport. The listeners receive the popup so they can
     * dismiss it. Paying is left to the confirm listener.
     */
    public fun confirmTeleportPopup() {
        val rootView      = window.decorView.rootView as ViewGroup
        applyDim(rootView, 0.5f)

        val inflater       = this@SpothubActivity.layoutInflater
        val popupView      = inflater.inflate(R.layout.popup_confirm, null)
        val popupWindow    = PopupWindow(popupView)

        // Set size of popup, centralized.
        val displayMetrics = DisplayMetrics()
        this@SpothubActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height : Int = displayMetrics.heightPixels

        // The popup is 85% of the screen width. For example, 1080 px gives 918 px.
        val width : Int = (displayMetrics.widthPixels * 0.85).toInt()
        popupWindow.width  = width

        // Every way of closing the popup, whether a button, the back key or an outside tap, goes
        // through this listener, so the dim applied above is always removed.
        popupWindow.setOnDismissListener { clearDim(rootView) }

        // Define texts in the view.
        val popUpDescription     : TextView = popupView.findViewById(R.id.confirmpopup_description)
        popUpDescription.text = "Do you want to pay " + teleportPrice + " Nano to access this SpotChat for one week? Teleporting does not enable payouts from the Spot."

        val popUpConfirmButton   : Button   = popupView.findViewById(R.id.confirmpopup_confirm_btn)
        ConfirmTeleportClickListener(this@SpothubActivity, popupWindow).also { popUpConfirmButton.setOnClickListener(it) }

        val popUpEscapeButton    : Button   = popupView.findViewById(R.id.confirmpopup_cancel_btn)
        ConfirmTeleportCancelListener(popupWindow).also { popUpEscapeButton.setOnClickListener(it) }

        val constraintLayout = findViewById<ConstraintLayout>(R.id.activity_spothub)

        // A background drawable, even a transparent one, is needed for outside taps to dismiss a
        // PopupWindow on older Android versions. Being focusable lets the popup take key input and
        // the back key.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Elevation is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val slideIn = Slide()
            slideIn.slideEdge = Gravity.TOP

            val slideOut = Slide()
            slideOut.slideEdge = Gravity.RIGHT
        }

        TransitionManager.beginDelayedTransition(constraintLayout)
        // The height is set just before showing, so the popup wraps its content.
        popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(constraintLayout, Gravity.CENTER, 0, 0)
    }

    /**
     * Reuses the confirm layout as a choice between two options. "Picture" opens CameraXActivity
     * and "Video" opens CameraXVideoActivity. Only the back key or an outside tap closes it
     * without a choice.
     */
    public fun selectSourceTypePopup() {
        val rootView = window.decorView.rootView as ViewGroup
        applyDim(rootView, 0.5f)

        val inflater = this@SpothubActivity.layoutInflater
        val sourceTypeSelectionPopup = inflater.inflate(R.layout.popup_confirm, null)
        val popupWindow = PopupWindow(sourceTypeSelectionPopup)

        // Set size of popup, centralized.
        val displayMetrics = DisplayMetrics()
        this@SpothubActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height : Int = displayMetrics.heightPixels
        val width : Int = (displayMetrics.widthPixels * 0.85).toInt()
        popupWindow.width  = width

        // Define function to clear rootView on popup dismissal.
        popupWindow.setOnDismissListener { clearDim(rootView) }

        // Define texts in the view.
        val popUpDescription  : TextView = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_description)
        popUpDescription.text = "Do you want to take a picture or record video?"
        val popUpHeader       : TextView = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_header)
        popUpHeader.text      = "Picture Or Video"
        val confirmButton     : Button = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_confirm_btn)
        confirmButton.text = "Picture"
        val cancelButton      : Button = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_cancel_btn)
        cancelButton.text    = "Video"

        val cancelButton1 = sourceTypeSelectionPopup.findViewById<Button>(R.id.confirmpopup_cancel_btn)
        // Gives the Video choice the standard button background.
        cancelButton1.background = resources.getDrawable(R.drawable.standard_button, null)

        val popUpConfirmButton   : Button   = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_confirm_btn)

        popUpConfirmButton.setOnClickListener {
            // The popup is dismissed before the camera screen starts.
            popupWindow.dismiss()
            val cameraIntent = Intent(this@SpothubActivity, CameraXActivity::class.java)
            startActivity(cameraIntent)
        }

        val popupClick : Button   = sourceTypeSelectionPopup.findViewById(R.id.confirmpopup_cancel_btn)
        popupClick.setOnClickListener {
            val cameraIntent = Intent(this@SpothubActivity, CameraXVideoActivity::class.java)
            // Here the video screen is started first and the popup dismissed afterwards.
            startActivity(cameraIntent)
            popupWindow.dismiss()
        }



        val constraintLayout = findViewById<ConstraintLayout>(R.id.activity_spothub)

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val slideIn = Slide()
            slideIn.slideEdge = Gravity.TOP

            val slideOut = Slide()
            slideOut.slideEdge = Gravity.RIGHT
        }

        TransitionManager.beginDelayedTransition(constraintLayout)
        popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT

        popupWindow.showAtLocation(
            constraintLayout,
            Gravity.CENTER,
            0,
            0
        )
    }


    /**
     * A null person addresses the spot itself. With a person, isContent takes precedence, and
     * isRandom is only read when isContent is false.
     */
    fun openSendMoneyPopup(person: Person?, isRandom: Boolean, isContent: Boolean) {
        val rootView      = window.decorView.rootView as ViewGroup
        applyDim(rootView, 0.5f)

        val inflater      = this@SpothubActivity.layoutInflater
        val sendMoneyView = inflater.inflate(R.layout.popup_send_money, null)
        val popupWindow   = PopupWindow(sendMoneyView)

        // Set size of popup, centralized.
        val displayMetrics = DisplayMetrics()
        this@SpothubActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height : Int = displayMetrics.heightPixels

        val width : Int = (displayMetrics.widthPixels * 0.85).toInt()
        popupWindow.width  = width

        popupWindow.setOnDismissListener { clearDim(rootView) }

        ////////////////////////////////////////////////////////////////////////////////////////////
        // Define texts in the view.

        if (person == null) {
            sendMoneyView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Send to " + this.spotAnnotation.spot.title
            sendMoneyView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(R.drawable.active_spot)
        }

        if (person != null) {
            if (isContent) {
                // Tipping content needs lastMedia. Without it, the method returns before the popup
                // is shown.
                val mediaToTip = this.lastMedia ?: return
                sendMoneyView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Tip " + person.nickName + "s " + mediaToTip.mediaType

                val storage  = Firebase.storage
                val storageRef  = storage.getReference()
                val context = WeNanoApp.instance.applicationContext

                // The uploaded photo is used only when the person has no avatar and has an image
                // set. The picture arrives asynchronously once the download URL resolves, so the
                // popup may appear before it.
                if (!person.useAvatar && person.imageSmall != "") {
                    val storageRef = storageRef.child(person.imageBig)
                    storageRef.downloadUrl.addOnSuccessListener(SendMoneyAvatarListener(sendMoneyView))
                } else {
                    // Lowercased to match Android drawable names, which must be lowercase. If no
                    // drawable matches, getIdentifier returns 0. An empty key falls back to the
                    // alien image.
                    val imageID: String = person.avatarKey.toLowerCase()
                    val resId: Int
                    if (imageID != "") {
                        resId = context.resources.getIdentifier(imageID, "drawable", context.packageName)
                    } else {
                        resId = R.drawable.alien
                    }

                    sendMoneyView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(resId)
                }
            } else if (!isRandom) {
                sendMoneyView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Send to " + person.nickName

                val storage  = Firebase.storage
                val storageRef  = storage.getReference()
                val context = WeNanoApp.instance.applicationContext

                if (!person.useAvatar && person.imageSmall != "") {
                    val storageRef = storageRef.child(person.imageBig)
                    storageRef.downloadUrl.addOnSuccessListener(SendMoneyNameListener(sendMoneyView))
                } else {
                    val imageID: String = person.avatarKey.toLowerCase()
                    val resId: Int
                    if (imageID != "") {
                        resId = context.resources.getIdentifier(imageID, "drawable", context.packageName)
                    } else {
                        resId = R.drawable.alien
                    }

                    sendMoneyView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(resId)
                }
            } else {
                sendMoneyView.findViewById<TextView>(R.id.popup_sendmoney_header).text = "Send to random user"
                sendMoneyView.findViewById<ImageView>(R.id.popup_sendmoney_image).setImageResource(R.drawable.alien)
            }
        }

        // The amount field's focus and text listeners both get the whole popup view, so they can
        // update other widgets in it.
        sendMoneyView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).setOnFocusChangeListener(SendMoneyFocusListener(sendMoneyView))
        sendMoneyView.findViewById<EditText>(R.id.popup_sendmoney_amount_et).addTextChangedListener(AmountTextWatcher(sendMoneyView))

        // Process text input and button press. Initiates payment if variables valid.
        sendMoneyView.findViewById<Button>(R.id.popup_sendmoney_send).setOnClickListener(SendMoneyClickListener(this@SpothubActivity, sendMoneyView, popupWindow, person, isContent))
        sendMoneyView.findViewById<Button>(R.id.popup_sendmoney_close_btn).setOnClickListener(SendMoneyCloseListener(popupWindow))

        ////////////////////////////////////////////////////////////////////////////////////////////

        val constraintLayout = findViewById<ConstraintLayout>(R.id.activity_spothub)

        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 10.0F
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val slideIn = android.transition.Slide()
            slideIn.slideEdge = Gravity.TOP

            val slideOut = android.transition.Slide()
            slideOut.slideEdge = Gravity.RIGHT
        }

        android.transition.TransitionManager.beginDelayedTransition(constraintLayout)
        popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT
        // Placed 200 px below the top edge instead of centred like the other popups.
        popupWindow.showAtLocation(constraintLayout, Gravity.TOP, 0, 200)
    }

}
