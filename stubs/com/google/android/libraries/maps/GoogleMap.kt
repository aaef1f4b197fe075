// Stand-in for the Maps SDK v3 beta map (com.google.android.libraries.maps): a map that keeps what is added, its camera, and hands clicks and camera moves to the listeners set.
package com.google.android.libraries.maps

import android.os.Handler
import android.os.Looper
import com.google.android.libraries.maps.model.CameraPosition
import com.google.android.libraries.maps.model.Circle
import com.google.android.libraries.maps.model.CircleOptions
import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.LatLngBounds
import com.google.android.libraries.maps.model.Marker
import com.google.android.libraries.maps.model.MarkerOptions
import com.google.android.libraries.maps.model.TileOverlay
import com.google.android.libraries.maps.model.TileOverlayOptions
import com.google.android.libraries.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class GoogleMapOptions {
    var ambientEnabled = false
        private set
    fun ambientEnabled(enabled: Boolean) = apply { ambientEnabled = enabled }
}

class UiSettings {
    var isMapToolbarEnabled = true
    var isCompassEnabled = true
    var isMyLocationButtonEnabled = true
}

/** A camera change; computed against the map when applied (newLatLngBounds needs the map's size). */
class CameraUpdate internal constructor(internal val compute: (GoogleMap) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom) }

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.cameraPosition.zoom) }

    /** Centres the bounds and picks the largest zoom at which they fit in the map less [padding] pixels each side. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { it.fit(bounds, padding) }
}

/** Turns a camera into the visible region (Web Mercator, 256 dp tiles), like the map's projection. */
class Projection internal constructor(private val map: GoogleMap) {
    val visibleRegion: VisibleRegion
        @JvmName("visibleRegion_") get() = map.visibleRegion()
    fun getVisibleRegion() = visibleRegion
}

class GoogleMap internal constructor(private val host: SupportMapFragment) {
    fun interface OnMapClickListener { fun onMapClick(point: LatLng) }
    fun interface OnMapLongClickListener { fun onMapLongClick(point: LatLng) }
    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnCircleClickListener { fun onCircleClick(circle: Circle) }
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }

    private val main = Handler(Looper.getMainLooper())
    private var camera = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM)
    private var padding = intArrayOf(0, 0, 0, 0)
    private val markerList = ArrayList<Marker>()
    private val circleList = ArrayList<Circle>()
    private val overlayList = ArrayList<TileOverlay>()

    private var mapClickListener: OnMapClickListener? = null
    private var mapLongClickListener: OnMapLongClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var circleClickListener: OnCircleClickListener? = null
    private var cameraMoveListener: OnCameraMoveListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null

    val uiSettings = UiSettings()
    /**
     * Setting this true only stores the flag and draws no location dot; the real map throws
     * SecurityException when the app lacks location permission.
     */
    var isMyLocationEnabled = false

    // What the map holds now (for runs and tests).
    val markers: List<Marker> get() = ArrayList(markerList)
    val circles: List<Circle> get() = ArrayList(circleList)
    val tileOverlays: List<TileOverlay> get() = ArrayList(overlayList)

    val cameraPosition: CameraPosition
        @JvmName("cameraPosition_") get() = camera
    fun getCameraPosition() = camera

    val projection: Projection
        @JvmName("projection_") get() = Projection(this)
    fun getProjection() = projection

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) { padding = intArrayOf(left, top, right, bottom) }

    fun addMarker(options: MarkerOptions) = Marker(this, options).also { markerList.add(it) }
    fun addCircle(options: CircleOptions) = Circle(this, options).also { circleList.add(it) }
    fun addTileOverlay(options: TileOverlayOptions) = TileOverlay(this, options).also { overlayList.add(it) }

    internal fun removed(item: Any) {
        markerList.remove(item); circleList.remove(item); overlayList.remove(item)
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) { mapClickListener = listener }
    fun setOnMapLongClickListener(listener: OnMapLongClickListener?) { mapLongClickListener = listener }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClickListener = listener }
    fun setOnCircleClickListener(listener: OnCircleClickListener?) { circleClickListener = listener }
    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) { cameraMoveListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { cameraIdleListener = listener }

    /** The camera changes at once; the move and idle listeners hear of it on the main looper, as from the real map. */
    fun moveCamera(update: CameraUpdate) {
        val next = update.compute(this)
        camera = CameraPosition(next.target, next.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
        main.post {
            cameraMoveListener?.onCameraMove()
            cameraIdleListener?.onCameraIdle()
        }
    }

    /**
     * The real map animates over time and calls the move listener many times before idle; here the
     * update lands at once and each listener is called once, as in moveCamera.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    internal fun mapReady() = main.post { cameraIdleListener?.onCameraIdle() }

    // The user, for runs and tests.
    fun performMapClick(point: LatLng) { mapClickListener?.onMapClick(point) }
    fun performLongClick(point: LatLng) { mapLongClickListener?.onMapLongClick(point) }

    /** A tap on a marker: the listener may consume it; otherwise the map centres on the marker. */
    fun performMarkerClick(marker: Marker): Boolean {
        if (marker.isRemoved) return false
        val consumed = markerClickListener?.onMarkerClick(marker) ?: false
        // Only the camera moves here; the real map's default also opens the marker's info window.
        if (!consumed) moveCamera(CameraUpdateFactory.newLatLng(marker.position))
        return consumed
    }

    fun performCircleClick(circle: Circle) {
        if (!circle.isRemoved && circle.isClickable) circleClickListener?.onCircleClick(circle)
    }

    /** A drag or pinch by the user to this camera. */
    fun performCameraGesture(target: LatLng, zoom: Float) = moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom))

    // Projection: world coordinates in [0, 1], x east, y south.
    private fun size(): Pair<Int, Int> {
        val v = host.view
        if (v != null && v.width > 0 && v.height > 0) return v.width to v.height
        val dm = (host.context ?: return 1080 to 1920).resources.displayMetrics
        return dm.widthPixels to dm.heightPixels
    }

    private fun density() = host.context?.resources?.displayMetrics?.density ?: 1f
    private fun scale(zoom: Float) = 256.0 * density() * 2.0.pow(zoom.toDouble())
    private fun worldX(lng: Double) = (lng + 180.0) / 360.0
    private fun worldY(lat: Double): Double {
        val s = sin(lat * PI / 180.0).coerceIn(-0.9999, 0.9999)
        return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
    }
    private fun lat(y: Double) = 360.0 / PI * atan(exp((0.5 - y.coerceIn(0.0, 1.0)) * 2 * PI)) - 90.0
    private fun lng(x: Double) = x * 360.0 - 180.0

    internal fun visibleRegion(): VisibleRegion {
        val (w, h) = size()
        val s = scale(camera.zoom)
        val cx = padding[0] + (w - padding[0] - padding[2]) / 2.0
        val cy = padding[1] + (h - padding[1] - padding[3]) / 2.0
        val tx = worldX(camera.target.longitude)
        val ty = worldY(camera.target.latitude)
        val south = lat(ty + (h - cy) / s)
        val north = lat(ty - cy / s)
        return if (w / s >= 1.0) VisibleRegion(LatLngBounds(LatLng(south, -180.0), LatLng(north, 180.0)))
        else VisibleRegion(LatLngBounds(LatLng(south, lng(tx - cx / s)), LatLng(north, lng(tx + (w - cx) / s))))
    }

    internal fun fit(bounds: LatLngBounds, pad: Int): CameraPosition {
        val (w, h) = size()
        val availW = w - padding[0] - padding[2] - 2 * pad
        val availH = h - padding[1] - padding[3] - 2 * pad
        check(availW > 0 && availH > 0) { "Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied." }
        val west = worldX(bounds.southwest.longitude)
        var dx = worldX(bounds.northeast.longitude) - west
        if (dx < 0) dx += 1.0
        val top = worldY(bounds.northeast.latitude)
        val dy = worldY(bounds.southwest.latitude) - top
        val base = 256.0 * density()
        val zoom = minOf(if (dx > 0) log2(availW / (dx * base)) else MAX_ZOOM.toDouble(),
            if (dy > 0) log2(availH / (dy * base)) else MAX_ZOOM.toDouble())
        return CameraPosition(LatLng(lat(top + dy / 2), lng(west + dx / 2)), zoom.toFloat())
    }

    companion object {
        const val MIN_ZOOM = 2f
        const val MAX_ZOOM = 21f
    }
}
