package com.obneren.WeNanoLight

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Parcelable
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.model.LatLng
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.obneren.WeNanoLight.Models.MarketItem
import com.obneren.WeNanoLight.Models.Person
import com.obneren.WeNanoLight.Models.PrivateChat
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.UserManager

/**
 * Spot screen that shows market item, alert and disclaimer popups over the activity_spothub
 * layout.
 */
class SpothubActivity : AppCompatActivity(), OnMapReadyCallback, Parcelable  {

    /**
     * Account IDs that get the edit button on every item, not only on their own.
     */
    private var moderators = ArrayList<String>()

    /**
     * Must be set before any popup reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var spotAnnotation: SpotAnnotation

    /**
     * Shows one item with a main action picked by role and distance: seller, in range (free
     * contact), or out of range (chat, possibly paid). Nothing is shown when no user is signed in.
     */
    fun showMarketItemPopup(marketItem: MarketItem)
    {
        val user = UserManager.user
        if(user != null) {
            // Each coordinate falls back to 0.0 when no location is known.
            val currentLocationObject = WeNanoApp.currentLocationObject
            val userLocation = LatLng(
                currentLocationObject?.latitude ?: 0.0,
                currentLocationObject?.longitude ?: 0.0
            )
            // toLong() truncates, so 150.9 becomes 150 and still passes a limit of 150.
            val distanceFromSpot =
                distanceCurToSpot(spotAnnotation.coordinate, userLocation)?.toLong() ?: -1L
            // Free contact is allowed within three times the spot's payout distance
            val canContactSeller = distanceFromSpot <= spotAnnotation.spot.distancePayout* 3

            val parent = window.decorView.rootView as ViewGroup
            applyDim(parent, 0.5f)

            val inflater =
                getLayoutInflater().inflate(R.layout.popup_view_item, null)
            // This local `window` hides the activity's `window` from here on. The dim target above
            // still reads the activity window, and the listeners below refer to the popup.
            val window = PopupWindow(inflater)

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels

            // 85% of the screen width, e.g. 1080 px gives 918 px. Height wraps the content.
            window.width = (displayMetrics.widthPixels * 0.85).toInt()

            // Every way of closing (outside tap, back, close button, any dismiss() call) passes
            // through here, so the dim from applyDim is always removed.
            window.setOnDismissListener { clearDim(parent) }

            val tvTitle = inflater.findViewById<TextView>(R.id.viewitem_title)
            tvTitle.text = marketItem.title
            val tvDescription = inflater.findViewById<TextView>(R.id.viewitem_description)
            tvDescription.text = marketItem.description
            val tvAmount = inflater.findViewById<TextView>(R.id.viewitem_amountlabel)
            tvAmount.text = marketItem.price.toString() + " Nano"

            // The seller check comes first, so sellers always get the "Set As Sold" variant, even
            // when they are in range.
            if(marketItem.seller == user.accountID){
                inflater.findViewById<TextView>(R.id.viewitem_info).text =
                    "You have listed this item, set is as sold or tap the edit button in the top right to change setting or remove listing"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).text =
                    "Set As Sold"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).background =
                    this.getDrawable(R.drawable.cancel_button)

                inflater.findViewById<TextView>(R.id.viewitem_edit_btn).visibility = View.VISIBLE

            }
            else if(canContactSeller) {
                inflater.findViewById<TextView>(R.id.viewitem_info).text =
                    "You are within 3 x the range of this Spot and can contact the seller for free"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).text =
                    "Contact Seller"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).background =
                    this.getDrawable(R.drawable.standard_button)

                inflater.findViewById<TextView>(R.id.viewitem_edit_btn).visibility = View.INVISIBLE

            }
            else
            {
                inflater.findViewById<TextView>(R.id.viewitem_info).text =
                    "You are outside the 3 x range of this Spot. You can still contact the seller over private chat, but you might have to pay a small amount to start the conversation"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).text =
                    "Chat With Seller"
                inflater.findViewById<Button>(R.id.viewitem_main_btn).background =
                    this.getDrawable(R.drawable.standard_button)

                inflater.findViewById<TextView>(R.id.viewitem_edit_btn).visibility = View.INVISIBLE

            }

            // Runs after the three branches so moderators get the edit button even when a branch
            // above hid it; moving it earlier would let those branches hide it again.
            if(moderators.contains(user.accountID)){
                inflater.findViewById<TextView>(R.id.viewitem_edit_btn).visibility = View.VISIBLE
            }

            val storageRef = Firebase.storage.reference
            val context = WeNanoApp.instance.applicationContext

            // With a path set, the image is filled in only once the download URL resolves. An
            // empty path shows the app logo at once.
            if(marketItem.imagePath.isNotEmpty()) {
                val imageRef = storageRef.child(marketItem.imagePath)
                imageRef.downloadUrl.addOnSuccessListener(ImageLoadedListener(inflater))
            }
            else
            {
                val imgView = inflater.findViewById<ImageView>(R.id.viewitem_image)
                imgView.setImageResource(R.drawable.app_logo)
            }

            // The listener receives the range decision made above, together with this popup so it
            // can close it.
            inflater.findViewById<Button>(R.id.viewitem_main_btn).setOnClickListener(
                ContactSellerListener(this, user, marketItem, window, canContactSeller))

            inflater.findViewById<TextView>(R.id.viewitem_edit_btn).setOnClickListener(
                object: View.OnClickListener {
                    override fun onClick(v: View) {
                        window.dismiss()

                        val intent = Intent(
                            this@SpothubActivity,
                            ListItemActivity::class.java
                        )
                        // Sends the existing item and its spot with isNew false, so
                        // ListItemActivity edits this listing rather than creating one.
                        intent.putExtra("marketItem", marketItem)
                        intent.putExtra("spot", spotAnnotation.spot)
                        intent.putExtra("isNew", false)
                        startActivity(intent)
                    }
                })

            inflater.findViewById<Button>(R.id.viewitem_close_btn).setOnClickListener(
                CloseListener(window)
            )

            window.isOutsideTouchable = true
            // Focusable lets the back key dismiss the popup and gives its buttons input.
            window.isFocusable = true

            // A non-null background lets the popup close on an outside touch on older platform
            // versions. The transparent colour leaves the layout's own shape visible.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.elevation = 10.0F
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val slideIn = android.transition.Slide()
                slideIn.slideEdge = Gravity.TOP

                val slideOut = android.transition.Slide()
                slideOut.slideEdge = Gravity.RIGHT
            }

            // Animates the next layout change of the activity root.
            android.transition.TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))

            window.height = WindowManager.LayoutParams.WRAP_CONTENT

            // Centered over the activity root with no offset.
            window.showAtLocation(findViewById(R.id.activity_spothub) as ConstraintLayout, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Generic alert whose main-button action depends on tag. Nothing is shown when no user is
     * signed in.
     */
    fun showAlertPopup(header: String, message: String, tag: String, btnTitle: String)
    {
       val currentUser = UserManager.user

        if(currentUser != null) {
            val parent = window.decorView.rootView as ViewGroup
            applyDim(parent, 0.5f)

            val inflater =
                getLayoutInflater().inflate(R.layout.popup_alert, null)
            val window = PopupWindow(inflater)

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels

            window.width = (displayMetrics.widthPixels * 0.85).toInt()

            val tvHeader = inflater.findViewById<TextView>(R.id.popupalert_header)
            tvHeader.text = header
            val tvDescription = inflater.findViewById<TextView>(R.id.popupalert_description)
            tvDescription.text = message
            val tvMainButton = inflater.findViewById<Button>(R.id.popupalert_mainbtn)
            tvMainButton.text = btnTitle

            // Tags are matched exactly and are case-sensitive. "Intro" leads to "Rules", which
            // leads to the source type chooser. Any other unknown tag gets the default listener.
            if(tag == "Intro"){
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                    object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Dismiss first: its listener clears the dim straight away, and the
                            // next popup then applies its own. The reverse order would wipe the
                            // new popup's dim.
                            window.dismiss()
                            showAlertPopup(
                                "Rules",
                                "No Nudity \n \n No Violence \n \n No Hateful Imagey \n \n  " +
                                        "Use your best judgement and we will also use ours. \n \n Attempts to post content unsuitable for general audiences will not be approved. Repeated attempts to post unsuitable content could result in a ban from key app features.",
                                "Rules", "Continue")
                        }
                    })
            }
            else if(tag == "Rules")
            {
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                    object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Dismissing first clears this popup's dim before the next popup is
                            // shown.
                            window.dismiss()
                            selectSourceTypePopup()
                        }
                    })
            }
            else if(tag == "VerificationContent")
            {
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                    VerificationContentListener(this, window)
                )
            }
            else if(tag == "FallBack") {
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            window.dismiss()
                            val intent = Intent(
                                this@SpothubActivity,
                                VerifyLocationFallbackActivity::class.java
                            )
                            intent.putExtra("spot", spotAnnotation.spot)
                            // Sends 0.0 for each coordinate when no location is known.
                            intent.putExtra("latitude",
                                WeNanoApp.currentLocationObject?.latitude ?: 0.0)
                            intent.putExtra("longitude",
                                WeNanoApp.currentLocationObject?.longitude ?: 0.0)
                            startActivity(intent)
                        }
                    }
                )
            }
            else
            {
                inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                   DefaultAlertListener(window)
                )
            }

            // Clears the dim however the alert is closed.
            window.setOnDismissListener { clearDim(parent) }

            window.isOutsideTouchable = true
            window.isFocusable = true

            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.elevation = 10.0F
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val slideIn = Slide()
                slideIn.slideEdge = Gravity.TOP

                val slideOut = Slide()
                slideOut.slideEdge = Gravity.RIGHT
            }

            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))

            window.height = WindowManager.LayoutParams.WRAP_CONTENT

            window.showAtLocation(findViewById(R.id.activity_spothub) as ConstraintLayout, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shows the disclaimer; Continue opens the private chat with person. privateChat may be null
     * and is passed on as is.
     */
    fun showMarketDisclaimerPopup(person: Person, privateChat: PrivateChat?)
    {
        val currentUser = UserManager.user

        if(currentUser != null) {
            val parent = window.decorView.rootView as ViewGroup
            applyDim(parent, 0.5f)

            val inflater =
                getLayoutInflater().inflate(R.layout.popup_alert, null)
            val window = PopupWindow(inflater)

            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels

            window.width = (displayMetrics.widthPixels * 0.85).toInt()

            val tvHeader = inflater.findViewById<TextView>(R.id.popupalert_header)
            tvHeader.text = "DISCLAIMER"
            val tvDescription = inflater.findViewById<TextView>(R.id.popupalert_description)
            tvDescription.text = "WE DO NOT SELL, RENT OR OTHERWISE MAKE AVAILABLE ANY GOODS, REAL ESTATE OR SERVICES. " +
                                "WE ARE NOT RESPONSIBLE OR LIABLE FOR ANY SUCH LISTINGS, " +
                                "FOR ANY TRANSACTIONS LISTINGS (EXCEPT AS SET FORTH IN THIS AGREEMENT) " +
                                "AND SUCH LISTINGS DO NOT CONSTITUTE AN OFFER FROM THE COMPANY. " +
                                "PLEASE USE CAUTION AND COMMON SENSE WHEN BUYING, SELLING, LEASING, HIRING " +
                                "OR OTHERWISE PARTICIPATING IN ANY TRANSACTION REGARDING A LISTING, OR MAKING " +
                                "OR RECEIVING PAYMENT FOR ANY LISTING."
            val tvMainButton = inflater.findViewById<Button>(R.id.popupalert_mainbtn)
            tvMainButton.text = "Continue"

            inflater.findViewById<Button>(R.id.popupalert_mainbtn).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        // Dismissing first clears the dim before the chat screen opens.
                        window.dismiss()
                        val intent = Intent(
                            this@SpothubActivity,
                            PrivateChatActivity::class.java
                        )
                        intent.putExtra("person", person)
                        intent.putExtra("privateChat", privateChat)
                        startActivity(intent)
                    }
                }
            )

            // Clears the dim however the disclaimer is closed.
            window.setOnDismissListener { clearDim(parent) }

            window.isOutsideTouchable = true
            window.isFocusable = true

            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.elevation = 10.0F
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val slideIn = Slide()
                slideIn.slideEdge = Gravity.TOP

                val slideOut = Slide()
                slideOut.slideEdge = Gravity.RIGHT
            }

            TransitionManager.beginDelayedTransition(findViewById<ConstraintLayout>(R.id.activity_spothub))

            window.height = WindowManager.LayoutParams.WRAP_CONTENT

            window.showAtLocation(
                findViewById(R.id.activity_spothub) as ConstraintLayout,
                Gravity.CENTER,
                0,
                0
            );
        }
    }
}
