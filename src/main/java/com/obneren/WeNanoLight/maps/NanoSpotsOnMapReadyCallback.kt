/*
 * Connects a Google map to the nano-spots screen once the map is ready. onMapReady stores the map
 * and gives the same instance to NanoSpotsHelper. It then hides the compass and built-in location
 * button, installs the click listeners, starts location updates, sets up clustering and calls the
 * helper's get methods. clickedOnMyLocationButton only acts after that has run. The class is a
 * CoroutineScope bound to the main dispatcher.
 */
package com.obneren.WeNanoLight.maps

import android.app.Activity
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.OnMapReadyCallback
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.currentLocation
import com.obneren.WeNanoLight.LocationHelper
import com.obneren.WeNanoLight.Models.Heat
import com.obneren.WeNanoLight.WeNanoApp

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class NanoSpotsOnMapReadyCallback(private val activity: FragmentActivity,
                                  private val nanoSpotsHelper: NanoSpotsHelper,
                                  private var locationHelper: LocationHelper
)
    :
    OnMapReadyCallback,
    CoroutineScope {

    private val tag = "WeNanoSpotsOnMapReadyCallback.kt"

    /**
     * Set only in onMapReady. Reading it earlier throws, so clickedOnMyLocationButton does nothing
     * before the map is ready.
     */
    lateinit var mMap: GoogleMap
        private set

    // Coroutine variables
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    override fun onMapReady(googleMap: GoogleMap) {
        // Must be assigned first, since setupOnClickListeners and the location calls below all
        // read mMap.
        mMap = googleMap

        // Share the map with the helper
        nanoSpotsHelper.mMap = googleMap

        mMap.uiSettings.isCompassEnabled = false
        // With the built-in button hidden, clickedOnMyLocationButton does the recentering instead.
        mMap.uiSettings.isMyLocationButtonEnabled = false

        setupOnClickListeners()

        locationHelper.enableMyLocationOnGoogleMaps(mMap)
        locationHelper.registerLocationListener()
        nanoSpotsHelper.setupClusterer()

        Log.d(tag, "The map is ready!")

        nanoSpotsHelper.getISS()

        // Both branches make the same two calls. When loadAllSpots is false, business display is
        // also toggled from the camera's current zoom.
        if (WeNanoApp.sPrefs.loadAllSpots) {
            nanoSpotsHelper.getSpecialAndCharities()
            nanoSpotsHelper.getBusinesses()
        }
        else {
            nanoSpotsHelper.getSpecialAndCharities()
            nanoSpotsHelper.getBusinesses()
            nanoSpotsHelper.toggleDisplayBusiness(mMap.cameraPosition.zoom)
        }
    }

    fun clickedOnMyLocationButton() {
        // With no known location, or before the map is ready, nothing happens.
        if (locationHelper.currentLocation != null && ::mMap.isInitialized) {
            // The non-null assertion rests on the check just above.
            val currentLocation = locationHelper.currentLocation!!
            mMap.currentLocation(currentLocation)
            nanoSpotsHelper.resetMap()
        }
    }

    private fun setupOnClickListeners() {
        // Long click
        mMap.setOnMapLongClickListener (NanoSpotsLongClickListener(activity as Activity, nanoSpotsHelper))
        mMap.setOnCircleClickListener() { // Heat Zone click
            // Only the user's own heat zone reacts, and clicks on any other circle do nothing.
            if ((nanoSpotsHelper.userHeatZone != null) && (it == nanoSpotsHelper.userHeatZone)) {
                // The tag is read before remove(). If it is not a Heat, the circle is still
                // removed but nothing is saved.
                val heat = nanoSpotsHelper.userHeatZone?.tag as? Heat
                nanoSpotsHelper.userHeatZone?.remove()
                if (heat != null) {
                    // The heat is marked inactive and then stored through a fresh FirebaseHelper.
                    heat.active = false
                    FirebaseHelper().updateHeat(heat)
                }
            }
        }
    }
}
