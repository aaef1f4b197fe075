/*
 * Keeps a single ISS marker and a payout-radius circle on a GoogleMap, held in issMarker and
 * issCircle. The first addOrMoveIss call creates the marker in the given MarkerManager collection,
 * and later calls only move the existing marker and circle and retag them with the new annotation.
 * The circle is created separately by drawISSCircle, so it moves only if it was drawn. Both
 * objects carry their SpotAnnotation as a tag, and the marker's title is overwritten with the
 * fixed string from getISS.
 */
package com.obneren.WeNanoLight.maps

import android.content.Context
import android.graphics.Color

import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.Circle
import com.google.android.libraries.maps.model.CircleOptions
import com.google.android.libraries.maps.model.Marker
import com.google.android.libraries.maps.model.MarkerOptions
import com.google.maps.android.collections.MarkerManager
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.R

class NanoISSHelper {
    private val context: Context
    private val mMap: GoogleMap
    private val tag: String = "NanoISSHelper"

    /**
     * Null until the first addOrMoveIss call adds the marker.
     */
    var issMarker: Marker? = null
    var issCircle: Circle? = null

    /**
     * Constructor
     */
    constructor(context: Context, mMap: GoogleMap) {
        this.mMap = mMap
        this.context = context
    }

    /**
     * Get ISS marker string
     */
    companion object {
        fun getISS() : String {
            return "iss"
        }
    }

    /**
     * Add or move ISS on map (if already existing)
     */
    fun addOrMoveIss(spotAnnotation: SpotAnnotation, zoom: Float, collection: MarkerManager.Collection) {
        // The choice depends only on issMarker, so zoom is used only on the first add, and later
        // zoom changes never resize the icon.
        if (issMarker != null) {
            moveIssAndCircle(spotAnnotation)
        } else {
            addIssOnMap(spotAnnotation, zoom, collection)
        }
    }

    private fun moveIssAndCircle(annotation: SpotAnnotation) {
        issMarker?.setTag(annotation)
        issMarker?.setPosition(annotation.getPosition())
        // If drawISSCircle was never called, issCircle is null and only the marker moves.
        issCircle?.setCenter(annotation.getPosition())
    }

    /**
     * Add ISS on map
     */
    private fun addIssOnMap(annotation: SpotAnnotation, zoom: Float, clusters: MarkerManager.Collection) {
        // Icon scale is zoom times 0.18, capped at 0.6. For example, zoom 3 gives 0.54, and zoom 4
        // gives 0.72, which is capped to 0.6.
        var size: Double = zoom * 0.18
        if (size > 0.6) {
            size = 0.6
        }
        issMarker = clusters.addMarker(MarkerOptions()
            .position(annotation.coordinate)
            .title(annotation.spot.title)
            .icon(CommonHelper().getBitmapDescriptor(context, R.drawable.iss, size))
            .alpha(1f)
            .anchor(0.5f,0.5f))
        issMarker!!.setTag(annotation)
        // Replaces the title taken from the spot with the getISS string.
        issMarker!!.setTitle(getISS())
    }

    fun drawISSCircle(spot: SpotAnnotation) {
        val red: Int = Color.argb(93, 128, 202, 188)
        val stroke: Int = Color.rgb(79, 153, 140)

        val circleOptions: CircleOptions = CircleOptions()
            .clickable(false)
            .center(spot.coordinate)
            .radius(spot.spot.distancePayout.toDouble())
            .strokeWidth(10f)
            .strokeColor(stroke)
            .fillColor(red)

        // Each call adds a new circle to the map and replaces the reference held in issCircle.
        issCircle = mMap.addCircle(circleOptions)
        issCircle!!.setTag(spot)
    }
}
