/*
 * Resizes a map circle from typed text and moves the camera so the circle fits around a fixed
 * location. Only afterTextChanged acts; the other two callbacks are empty.
 */
package com.obneren.WeNanoLight

import android.text.Editable
import android.text.TextWatcher
import com.google.android.libraries.maps.CameraUpdateFactory
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.Circle
import com.google.android.libraries.maps.model.LatLng
import kotlin.math.ln

class RangeTextWatcher(private val circle: Circle, private val map: GoogleMap, private val location: LatLng) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val text = s.toString()
        if (!text.isBlank()){
            // Blank or non-numeric text returns early, so the circle and camera keep their
            // previous state.
            circle.radius = text.toDoubleOrNull() ?: return
            // zoom level chosen so that the circle fits the view
            val zoom = 16 - (ln((circle.radius/500)*4) / ln(2.0))
            // The zoom works out to 14 minus log2(radius/500): radius 500 gives 14, 1000 gives 13,
            // so each doubling of the radius zooms out one level.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom.toFloat()))
        }
    }

    // unused watchers
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
