/*
 * Handles taps on the ISS marker by moving the view model's selection to that marker's spot and
 * redrawing the ISS circle around it; other markers fall through to the map's default click
 * handling.
 */
package com.obneren.WeNanoLight.maps.clusterManager

import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.Marker
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.maps.NanoISSHelper
import com.obneren.WeNanoLight.viewmodels.NanoSpotsViewModel

class IssMarkerClickListener(private val viewModel: NanoSpotsViewModel, private val nanoISSHelper: NanoISSHelper) :
    GoogleMap.OnMarkerClickListener {
    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker.title != NanoISSHelper.getISS())
            return false

        // The tag must hold a SpotAnnotation, or this cast throws.
        val spot = marker.tag as SpotAnnotation

        nanoISSHelper.issCircle?.remove()
        viewModel.updateSelectedIss(spot)
        nanoISSHelper.drawISSCircle(spot)

        return true
    }

}
