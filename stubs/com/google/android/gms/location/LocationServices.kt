// Stand-in for play-services-location (fused location client, location requests and results, settings client): a device part that hands on to android.location.LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

class LocationRequest {
    var interval = 3_600_000L
    var fastestInterval = 600_000L
    var smallestDisplacement = 0f
    var priority = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
    }
}

/** One delivery of fixes, oldest first. */
class LocationResult(val locations: List<Location>) {
    val lastLocation: Location get() = locations.last()
}

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The manager's last known fix, GPS first, then network; null when it has none. */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult(PROVIDERS.firstNotNullOfOrNull { p -> runCatching { manager.getLastKnownLocation(p) }.getOrNull() })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }

    /** Registers with the manager for GPS and network fixes and passes each on to [callback] on [looper] (else the main looper). */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void?> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        val providers = PROVIDERS.filter { it in manager.allProviders }
        // The request's priority and interval are not used: both GPS and network are always asked,
        // at fastestInterval, whereas the fused provider treats interval as the desired rate and
        // picks its sources by priority.
        for (p in providers) manager.requestLocationUpdates(p, request.fastestInterval, request.smallestDisplacement,
            listener, looper ?: Looper.getMainLooper())
        registered[callback] = manager to listener
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        registered.remove(callback)?.let { (m, l) -> m.removeUpdates(l) }
        return Tasks.forResult(null)
    }

    companion object {
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        private val registered = HashMap<LocationCallback, Pair<LocationManager, LocationListener>>()
    }
}

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()
        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }
        fun build() = LocationSettingsRequest(ArrayList(requests))
    }
}

class LocationSettingsResponse internal constructor(val isGpsUsable: Boolean, val isNetworkLocationUsable: Boolean)

class SettingsClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** Succeeds while the device has location turned on; fails (resolution required) when it is off. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        if (!manager.isLocationEnabled)
            // The real client fails here with a ResolvableApiException whose resolution opens the
            // settings dialog; this plain ApiException has no resolution, and the request's
            // LocationRequests are never looked at.
            return Tasks.forException(ApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off")))
        return Tasks.forResult(LocationSettingsResponse(manager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
    }
}
