package com.obneren.WeNanoLight.maps

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import android.transition.Slide
import androidx.transition.TransitionManager

import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.applyDim
import com.obneren.WeNanoLight.Helpers.clearDim
import com.obneren.WeNanoLight.Models.Heat
import com.obneren.WeNanoLight.Models.UserManager
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.NewSpotActivity
import com.obneren.WeNanoLight.viewmodels.NanoSpotsViewModel

// Listener class for when a user long presses the map. This leads to the confirm spot set up popup.
class NanoSpotsLongClickListener(
    private val activity: Activity,
    private val nanoSpotsHelper: NanoSpotsHelper
) :
    GoogleMap.OnMapLongClickListener {

    private var nanoSpotsViewModel: NanoSpotsViewModel? = null
    private var firebaseHelper: FirebaseHelper = FirebaseHelper()

    /**
     * Only a zoom level strictly above 9 opens the popup; at 9 or wider the long press is ignored.
     */
    override fun onMapLongClick(location: LatLng) {

        // Do not allow the popup windows to open when the zoom level is too wide.
        if (nanoSpotsHelper.mMap.cameraPosition.zoom > 9) {

            // In case of a long click on the map, the user has to go through some confirmation steps.

            // In heat map mode the user chooses between setting a zone and setting up a spot.
            if (nanoSpotsHelper.viewModel.heatMapMode.value == true) zoneOrSpotPopup(location)
            else confirmSpotSetup(location)
        }
    }

    // METHOD FOR CONFIRMING A NEW SPOT WHEN LONG PRESSING THE MAP
    // presents a popup with short instructions, in case of confirmation leads to the set up spot activity.
    private fun confirmSpotSetup(location: LatLng) {

        // PRESENTING A POPUP WITH ONE CHOICE TO BE CONFIRMED OR CANCELLED
        // the screen behind the popup gets dimmed
        val anchorView = activity.window.decorView.rootView
        val containerView = anchorView as ViewGroup
        applyDim(containerView, 0.5f)

        // inflate the layout of the popup window
        val inflater = activity.layoutInflater
        // Inflated with no parent, so the root's layout params are dropped; width and height are
        // set on the window instead.
        val popupView = inflater.inflate(R.layout.popup_confirm, null)
        val popupWindow = PopupWindow(popupView)
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val height = outMetrics.heightPixels
        val width = outMetrics.widthPixels
        val percentageWidth = .85
        // For example, a 1080 px wide display gives a popup 918 px wide.
        val mywidth = (width * percentageWidth).toInt()

        popupWindow.width = mywidth

        // configure the dismiss listener to remove the dim effect
        popupWindow.setOnDismissListener {
            clearDim(containerView)
        }

        // prepare the text that will appear on the popup, these are all strings hardcoded
        val confirm_popup_header = "Set Up a WeNano Spot"
        val confirm_popup_description =
            "When you set up a public WeNano Spot you send money to a new account that is not yours. " +
                    "You will not have direct access to these funds. " +
                    "When the Spot ends, you can be entitled to a refund of the remaining amount"
        val confirm_popup_confirm_btn = "Continue"

        // get, format and assign the on screen text of the different elements
        val header = popupView.findViewById<TextView>(R.id.confirmpopup_header)
        header.text = confirm_popup_header

        val description = popupView.findViewById<TextView>(R.id.confirmpopup_description)
        description.text = confirm_popup_description

        // two button popup set up
        val confirm_btn = popupView.findViewById<Button>(R.id.confirmpopup_confirm_btn)
        confirm_btn.text = confirm_popup_confirm_btn

        popupView.findViewById<Button>(R.id.confirmpopup_confirm_btn).setOnClickListener {

            // in the case the user confirms, the user places the spot exactly (NewSpotActivity), which leads to the set up spot activity.
            popupWindow.dismiss()
            val intent = Intent(activity.applicationContext, NewSpotActivity::class.java)
            // The keys "latitude" and "longitude" must match what the receiving activity reads;
            // both are passed as Double.
            intent.putExtra("latitude", location.latitude)
            intent.putExtra("longitude", location.longitude)
            intent.putExtra("zoom", nanoSpotsHelper.mMap.cameraPosition.zoom)
            activity.startActivity(intent)
        }
        popupView.findViewById<Button>(R.id.confirmpopup_cancel_btn).setOnClickListener { popupWindow.dismiss() }

        // An outside touch dismisses the popup only while it is focusable and has a background
        // drawable.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        // A transparent background lets the inflated layout supply the visible shape.
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            popupWindow.elevation = 10.0F

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(activity.findViewById<CoordinatorLayout>(R.id.maps_activity))
        // The height wraps the content, so a longer description grows the popup.
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Centred on the map layout with no offset.
        popupWindow.showAtLocation(
            activity.findViewById<CoordinatorLayout>(R.id.maps_activity),
            Gravity.CENTER,
            0,
            0
        )
    } // confirmation popup end

    /**
     * Two-choice popup: move or create the user's heat zone at the pressed location, or switch to
     * the spot set-up confirmation.
     */
    private fun zoneOrSpotPopup(location: LatLng) {

        // PRESENTING A POPUP WITH TWO CHOICES: SET ZONE HERE OR SET UP A NEW SPOT
        // the screen behind the popup gets dimmed
        val anchorView = activity.window.decorView.rootView
        // The decor root view is cast so the dim helpers can work on it as a ViewGroup.
        val containerView = anchorView as ViewGroup
        applyDim(containerView, 0.5f)

        val inflater = activity.layoutInflater
        val popupView = inflater.inflate(R.layout.popup_standard, null)
        val popupWindow = PopupWindow(popupView)
        val display = activity.windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val height = outMetrics.heightPixels
        val width = outMetrics.widthPixels
        val percentageWidth = .85
        val mywidth = (width * percentageWidth).toInt()

        popupWindow.width = mywidth

        // configure the dismiss listener to remove the dim effect
        popupWindow.setOnDismissListener {
            clearDim(containerView)
        }

        val standard_popup_header = "Set Zone or Set Up New Spot?"
        val standard_popup_description =
            "You are in heatmap mode, do you want to set your WeNano zone at this location or add a new Spot?"
        val standard_popup_action_btn = "Set Zone"
        val standard_popup_secondary_btn = "Set Up New Spot"

        // get, format and assign the on screen text of the different elements
        val header = popupView.findViewById<TextView>(R.id.standardpopup_header)
        header.text = standard_popup_header

        val description = popupView.findViewById<TextView>(R.id.standardpopup_description)
        description.text = standard_popup_description

        val action_btn = popupView.findViewById<Button>(R.id.standardpopup_action_btn)
        action_btn.text = standard_popup_action_btn

        popupView.findViewById<Button>(R.id.standardpopup_action_btn).setOnClickListener {
            // on action btn click, execute the action:
            // if a heat zone exists, move the zone of this user to the chosen location, otherwise add a new one.
            val user = UserManager.user

            // Without a signed-in user the button does nothing and the popup stays open.
            if (user != null) {

                // With an existing zone, its map object is removed first and the record is stored
                // with updateHeat; otherwise addHeat creates it. Either way the new heat is drawn
                // locally before the store call.
                if (nanoSpotsHelper.userHeatZone != null) {

                    // remove the old heat zone and store the new one as an update
                    nanoSpotsHelper.userHeatZone?.remove()
                    // The timestamp is stored in whole seconds, so 12,345 ms becomes 12.
                    val newHeat = Heat(user.accountID, System.currentTimeMillis() / 1000.0, location, true)
                    nanoSpotsHelper.heatMapHelper?.addUserHeat(newHeat)
                    firebaseHelper.updateHeat(newHeat)

                } else {

                    val newHeat = Heat(user.accountID, System.currentTimeMillis() / 1000.0, location, true)
                    nanoSpotsHelper.heatMapHelper?.addUserHeat(newHeat)
                    firebaseHelper.addHeat(newHeat)

                }

                popupWindow.dismiss()
            }
        }

        val secondary_btn = popupView.findViewById<Button>(R.id.standardpopup_secondary_btn)
        secondary_btn.text = standard_popup_secondary_btn
        popupView.findViewById<Button>(R.id.standardpopup_secondary_btn).setOnClickListener {
            // open the spot set up confirmation instead
            confirmSpotSetup(location)
            popupWindow.dismiss()
        }

        val close_btn = popupView.findViewById<Button>(R.id.standardpopup_close_btn)
        close_btn.visibility = View.VISIBLE
        popupView.findViewById<Button>(R.id.standardpopup_close_btn).setOnClickListener { popupWindow.dismiss() }

        // An outside touch dismisses the popup only while it is focusable and has a background
        // drawable.
        popupWindow.isOutsideTouchable = true
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            popupWindow.elevation = 10.0F

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        TransitionManager.beginDelayedTransition(activity.findViewById<CoordinatorLayout>(R.id.maps_activity))
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.showAtLocation(
            activity.findViewById<CoordinatorLayout>(R.id.maps_activity),
            Gravity.CENTER,
            0,
            0
        )
    }
}
