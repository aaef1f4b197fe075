/*
 * Shows a centered popup over the maps screen for one business promotion, with its title, item and
 * price, a buy-in status row, a live promotion listener and one action button. The promotion, the
 * user's signup record and the buy-in status sit in Ref.ObjectRef holders, so the style updater,
 * the listener callback, the click listener and the payment lambda all read and replace the same
 * values. Paying goes from a confirmation dialog to authentication, then a send of the item price
 * to the business tip account, then server registration and two Firebase records. Nothing is shown
 * unless the location helper has a current location.
 */
package com.obneren.WeNanoLight.maps

import android.app.ActionBar
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TableLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import android.transition.Slide
import androidx.transition.TransitionManager

import com.rotilho.jnano.commons.NanoKeys
import com.obneren.WeNanoLight.Business
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.AuthenticationHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.TransactionHelper
import com.obneren.WeNanoLight.Helpers.applyDim
import com.obneren.WeNanoLight.Helpers.removeDim
import com.obneren.WeNanoLight.LocationHelper
import com.obneren.WeNanoLight.Models.Activity
import com.obneren.WeNanoLight.Models.Promotion
import com.obneren.WeNanoLight.Models.PromotionUser
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.Models.Transaction
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.WeNanoApp
import com.obneren.WeNanoLight.R

import java.math.BigDecimal
import kotlin.jvm.internal.Ref

/**
 * Holds the helpers one popup needs, and the activity supplies the window, inflater, display
 * metrics and the maps layout the popup is anchored to.
 */
class PromotionPopup(private val activity : FragmentActivity, var locationHelper : LocationHelper)
{
    val commonHelper = CommonHelper()
    val firebaseHelper = FirebaseHelper()
    /**
     * The application context serves the transaction helper, the server request and the status row
     * inflation, while the dialog and authentication take the activity itself.
     */
    private val context = activity.applicationContext
    private var authenticationHelper = AuthenticationHelper(activity, activity)
    private var transactionHelper = TransactionHelper(context)
    var serverRequest = ServerRequest(context)

    /**
     * Builds and shows the popup for the given business and promotion, and promotionUser may be
     * null, in which case its holder starts out empty.
     */
    fun displayPromotionPopup(business: Business, promotion: Promotion, promotionUser : PromotionUser?)
    {
        val location = this.locationHelper.currentLocation

        // With no current location the method returns without dimming, without attaching the
        // listener and without showing anything, since the action button listener is handed this
        // location.
        if(location != null) {

            //Dim elements
            val rootView = activity.getWindow().getDecorView().getRootView()
            val viewGroup = rootView as ViewGroup
            // Status starts as NA and is changed by updateStyle and by a successful payment, and
            // because it is a shared holder the next button tap sees the latest value.
            val templatePromoStatus = Ref.ObjectRef<UserPromoStatus>().apply { element = UserPromoStatus.NA }
            val currentPromotion = Ref.ObjectRef<Promotion>().apply { element = promotion }
            val currentPromotionUser = Ref.ObjectRef<PromotionUser>().apply { element = promotionUser }

            // The dim is only undone in the dismiss listener set below, so every way of closing
            // the popup must go through dismiss.
            viewGroup.applyDim(0.5f)

            //Load master and custom popup
            val layoutInflater =
                this.activity.getLayoutInflater()!!
            val customView = layoutInflater!!.inflate(
                R.layout.popup_promotion,
                null
            )
            val deliveryPopup = PopupWindow(customView)
            val displayMetrics = DisplayMetrics()
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
            var heightPx = displayMetrics.heightPixels
            // Width is 85% of the screen width, truncated: a 1080 px wide display gives 918 px,
            // while the height is set to wrap content further down.
            deliveryPopup.setWidth((displayMetrics.widthPixels * 0.85).toInt())

            //Fill promotion info text
            (customView!!.findViewById(R.id.promoinfo_header) as TextView).setText(currentPromotion.element.title)
            (customView!!.findViewById(R.id.promoinfo_product) as TextView).setText(currentPromotion.element.itemDescription)
            (customView!!.findViewById(R.id.promoinfo_price_value) as TextView).setText(currentPromotion.element.itemPrice.toString() + " Nano")

            // Runs only when a user and a stored seed both exist, and otherwise does nothing, and
            // the price is read from the holder at call time, so a price replaced by the listener
            // is the one paid.
            val payPromo = {
                val user = UserManager.getUser()
                if(user != null) {
                    val seed = WeNanoApp.sPrefs.getSeed()
                    if (seed != null) {
                        val promoHexSeed = seed


                    val tipAccount = business.tipAccount
                    val amount = currentPromotion.element.itemPrice

                    // Authentication gates the send, and the action button stays disabled while
                    // the payment runs, so further taps cannot start a second send, then it is
                    // enabled again on success and on every failure path.
                    authenticationHelper.beginAuthentication { success ->
                        if (success) {
                            (customView!!.findViewById(R.id.promoinfo_userstatus) as TextView).setText("Processing payment")
                            (customView!!.findViewById(R.id.promo_action_btn) as Button).isEnabled = false
                            // The private key is derived from the stored seed at index 0, the
                            // price is turned into a BigDecimal, and the callback reports whether
                            // the block was sent, its hash or an error.
                            transactionHelper.send(
                                user!!.accountID,
                                tipAccount,
                                BigDecimal(amount),
                                NanoKeys.createPrivateKey(promoHexSeed, 0)
                            ) { sendResponse ->
                                if (sendResponse.sent) {
                                    // BoughtIn marks the user as paid, and the button is
                                    // relabelled for showing a QR code; what the next tap does is
                                    // decided by PromoActionClickListener from this status.
                                    templatePromoStatus.element = UserPromoStatus.BoughtIn
                                    (customView!!.findViewById(R.id.promo_action_btn) as Button).isEnabled = true
                                    (customView!!.findViewById(R.id.promo_action_btn) as Button).setText("Display QR!")
                                    (customView!!.findViewById(R.id.promoinfo_userstatus) as TextView).setText("You have bought in, tap below to display a QR code and show it to the business to get your product!")

                                    //Register payment with server
                                    val blockHash = sendResponse.hash
                                    // The server is told about the buy with the block hash, and
                                    // the empty callback means the Firebase writes below go ahead
                                    // whatever the server answers.
                                    serverRequest.promoRegisterBuy(currentPromotion.element, blockHash) { }

                                    // Time is stored as seconds since the epoch in a Double, so
                                    // 12,345 ms becomes 12.345, and the user's account appears
                                    // both as owner and as sender of this send record.
                                    val transactionForFirebase = Transaction(
                                        user!!.accountID,
                                        blockHash,
                                        false,
                                        true,
                                        user!!.accountID,
                                        tipAccount,
                                        user.nickName,
                                        business.title,
                                        amount,
                                        currentPromotion.element.itemDescription,
                                        (System.currentTimeMillis() / 1000.0),
                                        "",
                                        "send",
                                        "promotion",
                                        false
                                    )

                                    // The id joins the block hash and the account id, giving one
                                    // activity entry per payment and user, and the amount is shown
                                    // with a leading minus because it leaves the user's account.
                                    val activityForFirebase = Activity(
                                        blockHash + user!!.accountID,
                                        "",
                                        user!!.accountID,
                                        "promotion",
                                        user!!.accountID,
                                        tipAccount,
                                        "Sent to a " + business.title + " promo",
                                        "Promotion " + currentPromotion.element.title,
                                        "-" + amount + " Nano",
                                        (System.currentTimeMillis() / 1000.0),
                                        false,
                                        false,
                                        true,
                                        "Payed " + amount + " Nano to a " + business.title + " promotion",
                                        "",
                                        ""
                                    )

                                    //Add to db
                                    firebaseHelper.addTransactionToDB(transactionForFirebase)
                                    // Both records are written only after a successful send, never
                                    // on authentication or send failure.
                                    firebaseHelper.addActivityToDB(activityForFirebase)

                                } else {
                                    (customView!!.findViewById(R.id.promoinfo_userstatus) as TextView).setText("Payment failed with error: " + sendResponse.error)
                                    (customView!!.findViewById(R.id.promo_action_btn) as Button).isEnabled = true
                                }
                            }
                        } else {
                            (customView!!.findViewById(R.id.promoinfo_userstatus) as TextView).setText("Authentication failed")
                            (customView!!.findViewById(R.id.promo_action_btn) as Button).isEnabled = true
                         }
                       }
                     }
                  }
            }

            // Asks for confirmation before any payment: Start Payment runs payPromo and Cancel
            // just closes the dialog, leaving the popup and status unchanged.
            val showPromoPopup: (String, String) -> Unit = { amount : String, promoTitle : String ->
                //Ask for confirmation
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Confirm Promo Payment")
                builder.setMessage("Do you want to pay " + amount + " Nano as part of this promotion?")
                // Add the buttons
                builder.setPositiveButton("Start Payment", DialogInterface.OnClickListener { dialog, id -> payPromo() })
                builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, id -> dialog.dismiss() })

                builder.show()
            }

            // Signups, sold count, time left, status and action button follow the promotion and
            // the user's signup record.
            val updateStyle = PromotionStyleUpdater(this, business, customView, currentPromotion, templatePromoStatus, currentPromotionUser)
            // The status row is rebuilt on each call, and removeAllViews keeps it to a single row.
            val updateUser =
                {
                    ->
                    updateStyle()

                    //Get parent search element
                    val parentSearchLayout = customView!!.findViewById<TableLayout>(R.id.promo_linear_layout)
                    parentSearchLayout!!.removeAllViews()

                    val returnItem = LayoutInflater.from(context).inflate(R.layout.template_promotion, null);
                    (returnItem!!.findViewById(R.id.template_pro_promo_title) as TextView).setText("Buy-in status: ")
                    (returnItem!!.findViewById(R.id.template_pro_promo_status) as TextView).setText(templatePromoStatus.element.name)

                    //Add element to parent
                    parentSearchLayout.addView(returnItem)
                }

            // The first call fills the status row before the popup is shown, so it never appears
            // empty.
            updateUser()

            //Now attach listener for promo, to check for promo updates
            // A null promotion from the listener is ignored. A non-null one replaces the captured
            // promotion, so later taps use its latest price and title.
            firebaseHelper.listenToPromotion(currentPromotion.element.promotionID,
                PromotionLoadCallback(this, currentPromotion, currentPromotionUser, updateStyle))

            //Generate action button
            // Sign up, buy-in check (payment after confirmation), QR display and delivery
            // confirmation follow the status set by updateStyle.
            (customView.findViewById(R.id.promo_action_btn) as Button).setOnClickListener(
                PromoActionClickListener(this, templatePromoStatus, deliveryPopup, currentPromotion, updateStyle,
                    business, location, customView, currentPromotionUser, showPromoPopup))

            // Removing the dim here covers the back button, taps outside and any other dismissal
            // in one place.
            deliveryPopup.setOnDismissListener({
                viewGroup.removeDim()
            })

            //Init back button
            val btnBack = customView.findViewById(R.id.promoinfo_back_btn) as Button
            // Dismissing rather than hiding the view makes the dim come off through the listener
            // above.
            btnBack.setOnClickListener {
                deliveryPopup.dismiss()
            }

            // Outside touch plus focus let taps outside the popup and the back key close it, and
            // focus also lets the popup's own views get input.
            deliveryPopup.setOutsideTouchable(true)
            deliveryPopup.setFocusable(true)

            // A transparent background lets the inflated layout draw its own shape without a
            // default frame around it.
            deliveryPopup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Elevation on PopupWindow exists from API 21, so older devices show the popup without
            // a shadow.
            if (Build.VERSION.SDK_INT >= 21) {
                deliveryPopup.setElevation(10.0f)
            }

            // Enter and exit transitions need API 23, and the popup slides in from the top and
            // leaves to the right.
            if (Build.VERSION.SDK_INT >= 23) {
                deliveryPopup.setEnterTransition(Slide(Gravity.TOP))
                deliveryPopup.setExitTransition(Slide(Gravity.RIGHT))
            }
            // Changes to the maps layout in the next frame are animated by this delayed
            // transition.
            TransitionManager.beginDelayedTransition(
                this.activity.findViewById<CoordinatorLayout>(R.id.maps_activity)
            )

            // Wrap content lets the height follow the inflated layout, including the rebuilt
            // status row.
            deliveryPopup.setHeight(ActionBar.LayoutParams.WRAP_CONTENT)

            // The popup is centered on the maps layout with no offset.
            deliveryPopup.showAtLocation(
                this.activity.findViewById<CoordinatorLayout>(R.id.maps_activity),
                Gravity.CENTER, 0, 0
            )


        }
    }
}
