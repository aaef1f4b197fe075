// Stand-in for the Maps SDK v3 beta SupportMapFragment: a fragment with a plain view that answers getMapAsync with one GoogleMap.
package com.google.android.libraries.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null

    /** The map this fragment shows (for runs and tests); made on first use. */
    val googleMap: GoogleMap
        get() = map ?: GoogleMap(this).also { map = it }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    /** Answers on the main looper; the first answer also reports the camera idle once the map is "loaded". */
    fun getMapAsync(callback: OnMapReadyCallback?) {
        Handler(Looper.getMainLooper()).post {
            val first = map == null
            callback?.onMapReady(googleMap)
            if (first) googleMap.mapReady()
        }
    }
}
