/*
 * Shows a centered popup over the maps activity that lets the user toggle seven spot categories,
 * with each switch starting from its stored value in WeNanoApp.sPrefs. The activity's root view is
 * dimmed while the popup is open, and the dismiss listener clears the dim, so the apply button,
 * the close button and an outside touch all undim it. Apply writes all seven switch states back to
 * preferences, dismisses the popup, and asks the view model to reload spots for the map's current
 * visible bounds and zoom, followed by businesses. Each call builds a fresh popup, and nothing is
 * kept between calls.
 */
package com.obneren.WeNanoLight.maps

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.Switch

import androidx.coordinatorlayout.widget.CoordinatorLayout
import android.transition.Slide
import androidx.transition.TransitionManager

import com.google.android.libraries.maps.GoogleMap
import com.obneren.WeNanoLight.Helpers.applyDim
import com.obneren.WeNanoLight.Helpers.clearDim
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp
import com.obneren.WeNanoLight.viewmodels.NanoSpotsViewModel

@SuppressLint("ResourceType")
/**
 * Class that manages all map filter dialog functions
 */
class MapFilterDialog {

    private var activity: Activity
    private val viewModel: NanoSpotsViewModel
    private val mMap: GoogleMap

    /**
     * Constructor
     */
    constructor(activity: Activity, viewModel: NanoSpotsViewModel, mMap: GoogleMap) {
        this.activity = activity
        this.viewModel = viewModel
        this.mMap = mMap
    }
    /**
     * Display map filter dialog
     */
    fun displayMapFilterPopup() {
        // The whole decor root is dimmed, not only the map, and this same view is handed to
        // clearDim on dismiss.
        val dim = activity.window.decorView.rootView as ViewGroup
        applyDim(dim, 0.5f)
        val inflater = activity.layoutInflater
        val popupView = inflater.inflate(R.layout.popup_mapfilter, null)
        val popupWindow = PopupWindow(popupView)

        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        // Width is 85% of the display width in pixels, so a 1080 px wide display gives 918 px.
        popupWindow.width = (width * 0.85).toInt()

        // Set all switches
        val business_switch : Switch = popupView.findViewById<Switch>(R.id.mapfilter_business_switch)
        // Switches show stored values, and nothing is written until apply, so closing without
        // applying leaves preferences unchanged.
        business_switch.isChecked = WeNanoApp.sPrefs.getBusinessSpots()

        val myspots_switch : Switch = popupView.findViewById<Switch>(R.id.mapfilter_myspots_switch)
        myspots_switch.isChecked = WeNanoApp.sPrefs.getMySpots()

        val payablespots_switch : Switch = popupView.findViewById<Switch>(R.id.mapfilter_payablespots_switch)
        payablespots_switch.isChecked = WeNanoApp.sPrefs.getPayableSpots()

        val notpayablespots_switch : Switch = popupView.findViewById<Switch>(R.id.mapfilter_notpayablespots_switch)
        notpayablespots_switch.isChecked = WeNanoApp.sPrefs.getUnpayableSpots()

        val specialspots_switch : Switch = popupView.findViewById<Switch>(R.id.mapfilter_specialspots_switch)
        specialspots_switch.isChecked = WeNanoApp.sPrefs.getSpecialSpots()

        val spotmarket_switch : Switch = popupView.findViewById<Switch>(R.id.mapfilter_spotmarket_switch)
        spotmarket_switch.isChecked = WeNanoApp.sPrefs.getSpotMarkets()

        val charity_switch : Switch = popupView.findViewById<Switch>(R.id.mapfilter_charity_switch)
        charity_switch.isChecked = WeNanoApp.sPrefs.getCharitySpots()


        // Runs on every dismissal path, including the dismiss calls in both button handlers.
        popupWindow.setOnDismissListener(PopupWindow.OnDismissListener {
            clearDim(dim)
        })

        /* click on apply button */
        popupView.findViewById<Button>(R.id.mapfilter_apply).setOnClickListener(View.OnClickListener {
            /* Save switch states */
            WeNanoApp.sPrefs.setMySpots(popupView.findViewById<Switch>(R.id.mapfilter_myspots_switch).isChecked)
            WeNanoApp.sPrefs.setPayableSpots(popupView.findViewById<Switch>(R.id.mapfilter_payablespots_switch).isChecked)
            WeNanoApp.sPrefs.setUnpayableSpots(popupView.findViewById<Switch>(R.id.mapfilter_notpayablespots_switch).isChecked)
            WeNanoApp.sPrefs.setSpecialSpots(popupView.findViewById<Switch>(R.id.mapfilter_specialspots_switch).isChecked)
            WeNanoApp.sPrefs.setBusinessSpots(popupView.findViewById<Switch>(R.id.mapfilter_business_switch).isChecked)
            WeNanoApp.sPrefs.setSpotMarkets(popupView.findViewById<Switch>(R.id.mapfilter_spotmarket_switch).isChecked)
            WeNanoApp.sPrefs.setCharitySpots(popupView.findViewById<Switch>(R.id.mapfilter_charity_switch).isChecked)
            // Dismissing first triggers clearDim, and the reload then reads the map's projection
            // and camera as they stand at the moment of the click.
            popupWindow.dismiss()
            // Reload spots
           viewModel.getQuerySnapshotLiveData(mMap.getProjection().getVisibleRegion().latLngBounds,
               mMap.getCameraPosition().zoom)
            // Businesses are reloaded by a separate view model call after the spot query.
            viewModel.getBusinesses()
        })

        /* click on close button */
        popupView.findViewById<Button>(R.id.mapfilter_close_btn).setOnClickListener(View.OnClickListener {
            // Only dismisses, so the dim is cleared but no preference is saved.
            popupWindow.dismiss()
        })

        // Set props
        popupWindow.isOutsideTouchable = true
        // Outside-touchable plus focusable lets a touch outside the popup or the back key dismiss
        // it, and ColorDrawable(0) gives a fully transparent background behind the layout's own
        // drawing.
        popupWindow.isFocusable = true
        popupWindow.setBackgroundDrawable(ColorDrawable(0))
        // Elevation is only set on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(10.0f)
        }

        // Animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Enter slides in from the top and exit slides out to the right, on API 23 and above
            // only.
            popupWindow.enterTransition = Slide(Gravity.TOP)
            popupWindow.exitTransition = Slide(Gravity.RIGHT)
        }

        // Starts a delayed transition on the activity's maps_activity layout, so layout changes
        // there in the next frame are animated.
        TransitionManager.beginDelayedTransition(activity.findViewById<View>(R.id.maps_activity) as CoordinatorLayout)
        // Height wraps the inflated content and is set before showing.
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // display the popup in the center
        popupWindow.showAtLocation(activity.findViewById<View>(R.id.maps_activity) as CoordinatorLayout?, Gravity.CENTER, 0, 0)
    }
}
