/*
 * Tracks camera movement so the view model knows when the map is moving and can reload spots once
 * it stops. Every move sets the moving flag. On idle the flag is cleared and spots are requested
 * for the visible bounds and current zoom. The bounds and camera position are then recorded, and,
 * unless all spots are loaded, business markers are shown or hidden by zoom.
 */
package com.obneren.WeNanoLight.maps.clusterManager

import android.util.Log
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.CameraPosition
import com.google.android.libraries.maps.model.LatLngBounds
import com.obneren.WeNanoLight.WeNanoApp
import com.obneren.WeNanoLight.maps.NanoSpotsHelper
import com.obneren.WeNanoLight.viewmodels.NanoSpotsViewModel

class NanoSpotsClusterOnCameraMovementListener(private val mMap: GoogleMap, private val viewModel: NanoSpotsViewModel,
                                               private val nanoSpotsHelper: NanoSpotsHelper): GoogleMap.OnCameraIdleListener,
    GoogleMap.OnCameraMoveListener {

    private var mPreviousCameraPosition: CameraPosition? = null
    private var mPreviousLatLngBounds: LatLngBounds? = null
    private val tag = "MapsOnCameraIdleListen"

    override fun onCameraIdle() {
        /**
         * If we get idle then we retrieve all spots within the visible region
         */
        viewModel.toggleMovingMap(false)
        Log.d(tag, "We have observed an idle camera event")

        Log.d(tag, "Okay so we are going to filter the visible spots based on the visible region")

        val mapbounds =
            mMap.projection.visibleRegion.latLngBounds
        // The !! requires heatMapMode to hold a value by the first idle event; otherwise this
        // throws.
        val spotMode = viewModel.heatMapMode.value!!
        Log.d("ZOOOM", mMap.cameraPosition.zoom.toString())
        viewModel.getQuerySnapshotLiveData(
            mapbounds,
            mMap.cameraPosition.zoom
        )

        mPreviousLatLngBounds = mapbounds
        mPreviousCameraPosition = mMap.cameraPosition

        // When loadAllSpots is set, business visibility is not tied to zoom here.
        if (!WeNanoApp.sPrefs.loadAllSpots){
            nanoSpotsHelper.toggleDisplayBusiness(mMap.cameraPosition.zoom)
        }
    }

    override fun onCameraMove() {
        Log.d(tag, "We should not allow UI updates now until")
        viewModel.toggleMovingMap(true)
    }
}
