/*
 * Draws the highlight circle for the one spot selected on the map. The circle's radius is the
 * spot's distancePayout, and it grows from zero over 500 ms. changeClickedSpot first removes any
 * circle already drawn and returns that circle's SpotAnnotation, so the caller can restore the
 * previous spot. The annotation travels in the circle's tag, and currentlySelectedCircle holds the
 * only circle this helper keeps.
 */
package com.obneren.WeNanoLight.maps

import android.animation.IntEvaluator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.animation.AccelerateDecelerateInterpolator

import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.Circle
import com.google.android.libraries.maps.model.CircleOptions
import com.obneren.WeNanoLight.Models.SpotAnnotation

class ClusterItemClickListenerHelper(private val googleMap: GoogleMap) {
    private var currentlySelectedCircle: Circle? = null

    fun changeClickedSpot(spotAnnotation: SpotAnnotation): SpotAnnotation? {
        val removedSpotAnnotation = if (currentlySelectedCircle != null) removeDrawnCircle() else null
        val acceptableCircle = createCircleForSpot(spotAnnotation)
        // The tag is how removeDrawnCircle later knows which annotation it is removing.
        acceptableCircle.tag = spotAnnotation
        animateCircle(spotAnnotation, acceptableCircle)
        currentlySelectedCircle = acceptableCircle
        return removedSpotAnnotation
    }

    private fun createCircleForSpot(spotAnnotation: SpotAnnotation): Circle {
        val acceptable = Color.argb(93, 128, 202, 188)
        val border = Color.rgb(79, 153, 140)
        return googleMap.addCircle(CircleOptions().apply{
            clickable(false)
            center(spotAnnotation.coordinate)
            // Circle radius is in meters, so distancePayout is treated as a distance in meters.
            radius(spotAnnotation.spot.distancePayout.toDouble())
            strokeWidth(10f)
            strokeColor(border)
            fillColor(acceptable)
        })
    }

    private fun animateCircle(spotAnnotation: SpotAnnotation, acceptableCircle: Circle) {
        val animation = ValueAnimator()
        animation.repeatCount = 0
        // The end value is truncated to Int, so a distancePayout of 250.7 ends at a radius of
        // 250.0. The circle's initial full radius is replaced by 0 on the first frame.
        animation.setIntValues(0, spotAnnotation.spot.distancePayout.toInt())
        animation.duration = 500
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.setEvaluator(IntEvaluator())
        animation.addUpdateListener { valueAnimator -> acceptableCircle.radius = (valueAnimator.getAnimatedValue() as Int).toDouble() }
        animation.start()
    }

    /**
     * Returns null when no circle is drawn, or when the drawn circle has no tag.
     */
    fun removeDrawnCircle(): SpotAnnotation? {
        currentlySelectedCircle?.let {
            val removedSpotAnnotation = when (it.tag) {
                null -> null
                else -> it.tag as SpotAnnotation
            }
            it.remove()
            currentlySelectedCircle = null
            return removedSpotAnnotation
        }
        currentlySelectedCircle = null
        return null
    }
}
