// Stand-in for maps-utils v3 MarkerManager: splits a map's markers into collections, each with its own marker-click listener.
package com.google.maps.android.collections

import android.os.Handler
import android.os.Looper
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.Marker
import com.google.android.libraries.maps.model.MarkerOptions

open class MarkerManager(private val map: GoogleMap) : GoogleMap.OnMarkerClickListener {
    private val collections = ArrayList<Collection>()
    private val named = HashMap<String, Collection>()

    init {
        // Like the real manager, it becomes the map's marker-click listener once the main looper runs.
        Handler(Looper.getMainLooper()).post { map.setOnMarkerClickListener(this) }
    }

    fun newCollection() = Collection().also { collections.add(it) }

    fun newCollection(id: String): Collection {
        require(id !in named) { "collection id is not unique: $id" }
        return newCollection().also { named[id] = it }
    }

    /** Hands the click to the listener of the collection that holds the marker. */
    override fun onMarkerClick(marker: Marker): Boolean =
        collections.firstOrNull { marker in it.markers }?.listener?.onMarkerClick(marker) ?: false

    inner class Collection {
        private val markerSet = LinkedHashSet<Marker>()
        internal var listener: GoogleMap.OnMarkerClickListener? = null

        val markers: kotlin.collections.Collection<Marker> get() = markerSet.filter { !it.isRemoved }

        fun addMarker(options: MarkerOptions): Marker = map.addMarker(options).also { markerSet.add(it) }

        fun remove(marker: Marker): Boolean = markerSet.remove(marker).also { if (it) marker.remove() }

        fun setOnMarkerClickListener(listener: GoogleMap.OnMarkerClickListener?) { this.listener = listener }
    }
}
