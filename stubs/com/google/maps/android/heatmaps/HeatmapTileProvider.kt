// Stand-in for maps-utils v3 heat maps (HeatmapTileProvider, Gradient): keeps the points and settings; no tiles are drawn.
package com.google.maps.android.heatmaps

import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.TileProvider

class Gradient(val colors: IntArray, val startPoints: FloatArray) {
    init {
        require(colors.size == startPoints.size) { "colors and startPoints should be same length" }
        require(colors.isNotEmpty()) { "No colors have been defined" }
        for (i in 1 until startPoints.size) require(startPoints[i] > startPoints[i - 1]) { "startPoints should be in increasing order" }
    }
}

class HeatmapTileProvider private constructor(builder: Builder) : TileProvider {
    /** The points the heat map would draw. */
    var points: List<LatLng> = builder.data
        private set
    /**
     * This stays null unless the builder was given a gradient, whereas maps-utils falls back to
     * its default gradient.
     */
    val gradient: Gradient? = builder.gradient
    val opacity = builder.opacity
    val radius = builder.radius

    fun setData(data: Collection<LatLng>) {
        require(data.isNotEmpty()) { "No input points." }
        points = ArrayList(data)
    }

    class Builder {
        internal var data: List<LatLng> = emptyList()
        internal var gradient: Gradient? = null
        internal var opacity = 0.7
        internal var radius = 20

        fun data(data: Collection<LatLng>) = apply {
            require(data.isNotEmpty()) { "No input points." }
            this.data = ArrayList(data)
        }
        fun gradient(gradient: Gradient) = apply { this.gradient = gradient }
        fun opacity(opacity: Double) = apply {
            require(opacity in 0.0..1.0) { "Opacity must be in range [0, 1]" }
            this.opacity = opacity
        }
        fun radius(radius: Int) = apply {
            require(radius in 10..50) { "Radius not within bounds." }
            this.radius = radius
        }
        fun build(): HeatmapTileProvider {
            check(data.isNotEmpty()) { "No input data: you must use either .data or .weightedData before building" }
            return HeatmapTileProvider(this)
        }
    }
}
