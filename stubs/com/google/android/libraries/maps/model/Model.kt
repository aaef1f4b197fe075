// Stand-in for the Maps SDK v3 beta model classes (com.google.android.libraries.maps.model): plain values and the handles a map hands out.
package com.google.android.libraries.maps.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.google.android.libraries.maps.GoogleMap

/** A point on the earth: latitude clamped to [-90, 90], longitude wrapped to [-180, 180). */
class LatLng(latitude: Double, longitude: Double) : Parcelable {
    val latitude: Double = latitude.coerceIn(-90.0, 90.0)
    val longitude: Double = if (longitude >= -180.0 && longitude < 180.0) longitude
        else ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?) = other is LatLng && other.latitude == latitude && other.longitude == longitude
    override fun hashCode() = latitude.hashCode() * 31 + longitude.hashCode()
    override fun toString() = "lat/lng: ($latitude,$longitude)"
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LatLng> = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(parcel: Parcel) = LatLng(parcel.readDouble(), parcel.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
        }
    }
}

/** A rectangle in latitude/longitude; when southwest.longitude > northeast.longitude it crosses the 180th meridian. */
class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    private fun lngIn(lng: Double) = if (southwest.longitude <= northeast.longitude)
        lng >= southwest.longitude && lng <= northeast.longitude else lng >= southwest.longitude || lng <= northeast.longitude

    fun contains(point: LatLng) = point.latitude >= southwest.latitude && point.latitude <= northeast.latitude && lngIn(point.longitude)

    val center: LatLng
        get() {
            var east = northeast.longitude
            if (southwest.longitude > east) east += 360.0
            return LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + east) / 2)
        }

    override fun equals(other: Any?) = other is LatLngBounds && other.southwest == southwest && other.northeast == northeast
    override fun hashCode() = southwest.hashCode() * 31 + northeast.hashCode()
    override fun toString() = "LatLngBounds{southwest=$southwest, northeast=$northeast}"

    class Builder {
        private var south = Double.POSITIVE_INFINITY
        private var north = Double.NEGATIVE_INFINITY
        private var west = Double.POSITIVE_INFINITY
        private var east = Double.NEGATIVE_INFINITY

        fun include(point: LatLng): Builder {
            south = minOf(south, point.latitude); north = maxOf(north, point.latitude)
            // West and east are a plain minimum and maximum, so the result never crosses the 180th
            // meridian: points at 170 and -170 give west -170 and east 170, a 340-degree box,
            // where the real builder picks the 20-degree box across the meridian.
            west = minOf(west, point.longitude); east = maxOf(east, point.longitude)
            return this
        }

        fun build(): LatLngBounds {
            check(!south.isInfinite()) { "no included points" }
            return LatLngBounds(LatLng(south, west), LatLng(north, east))
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * Only target and zoom are kept; the real CameraPosition also has tilt and bearing.
 */
class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    override fun equals(other: Any?) = other is CameraPosition && other.target == target && other.zoom == zoom
    override fun hashCode() = target.hashCode() * 31 + zoom.hashCode()
    override fun toString() = "CameraPosition{target=$target, zoom=$zoom}"
}

class VisibleRegion(@JvmField val latLngBounds: LatLngBounds)

/** An icon: a bitmap or a drawable resource id. */
class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image, 0)

    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(null, resourceId)
}

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title: String? = null
    internal var snippet: String? = null
    internal var icon: BitmapDescriptor? = null
    internal var anchorU = 0.5f
    internal var anchorV = 1f
    internal var alpha = 1f

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun alpha(alpha: Float) = apply { this.alpha = alpha }
}

/** A marker on a map; its setters change what the map holds, remove() takes it off the map. */
class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = requireNotNull(options.position) { "MarkerOptions has no position" }
        @JvmName("position_") set
    var title: String? = options.title
        @JvmName("title_") set
    var tag: Any? = null
        @JvmName("tag_") set
    var snippet: String? = options.snippet
    var icon: BitmapDescriptor? = options.icon
    var alpha: Float = options.alpha
    val anchorU = options.anchorU
    val anchorV = options.anchorV
    var isVisible = true
    var isRemoved = false
        private set

    fun setPosition(latLng: LatLng) { position = latLng }
    fun setTitle(title: String?) { this.title = title }
    fun setTag(tag: Any?) { this.tag = tag }

    fun remove() {
        isRemoved = true
        map.removed(this)
    }

    override fun toString() = "Marker{title=$title, position=$position}"
}

class CircleOptions {
    internal var center: LatLng? = null
    internal var radius = 0.0
    internal var strokeWidth = 10f
    internal var strokeColor = 0xff000000.toInt()
    internal var fillColor = 0
    internal var clickable = false

    fun center(center: LatLng) = apply { this.center = center }
    fun radius(radius: Double) = apply { this.radius = radius }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun strokeColor(color: Int) = apply { strokeColor = color }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun clickable(clickable: Boolean) = apply { this.clickable = clickable }
}

/** A circle on a map (radius in metres). */
class Circle internal constructor(private val map: GoogleMap, options: CircleOptions) {
    var center: LatLng = requireNotNull(options.center) { "CircleOptions has no center" }
        @JvmName("center_") set
    var radius: Double = options.radius
    var strokeWidth: Float = options.strokeWidth
    var strokeColor: Int = options.strokeColor
    var fillColor: Int = options.fillColor
    var isClickable: Boolean = options.clickable
    var tag: Any? = null
        @JvmName("tag_") set
    var isRemoved = false
        private set

    fun setCenter(center: LatLng) { this.center = center }
    fun setTag(tag: Any?) { this.tag = tag }

    fun remove() {
        isRemoved = true
        map.removed(this)
    }
}

/** Something that supplies map tiles (here nothing is drawn). */
interface TileProvider

class TileOverlayOptions {
    internal var tileProvider: TileProvider? = null
    fun tileProvider(provider: TileProvider?) = apply { tileProvider = provider }
}

class TileOverlay internal constructor(private val map: GoogleMap, options: TileOverlayOptions) {
    val tileProvider: TileProvider? = options.tileProvider
    var isVisible = true
    /** How often the tile cache was cleared (each clear means the tiles would be drawn again). */
    var cacheClears = 0
        private set

    fun clearTileCache() { cacheClears++ }
    fun remove() = map.removed(this)
}
