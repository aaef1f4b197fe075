/*
 * Draws the user's heat zone as a clickable 5 km circle around a Heat location. The circle is
 * stored in nanoSpotsHelper.userHeatZone, and any previous zone is removed first, so at most one
 * such circle stays on the map.
 */
package com.obneren.WeNanoLight.maps

import android.graphics.Color

import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.CircleOptions
import com.obneren.WeNanoLight.Models.Heat

class HeatMapHelper(
    val mMap: GoogleMap,
    val nanoSpotsHelper: NanoSpotsHelper
) {
    fun addUserHeat(heat : Heat) {
        nanoSpotsHelper.userHeatZone?.remove()
        val circle =  mMap.addCircle(CircleOptions()
                .clickable(true)
                .center(heat.location)
                .radius(5000.0)
                .strokeWidth(1f)
                .fillColor(Color.parseColor("#BFFF00C8"))
            )
        // The Heat object is kept on the circle so code that gets the circle back can recover its
        // data.
        circle.tag = heat

        nanoSpotsHelper.userHeatZone = circle

    }
}
