/*
 * Tracks the device's location with the fused location provider and keeps the newest fix in this
 * helper, in WeNanoApp and on the signed-in user's person. getLocationUpdates builds the shared
 * location request and must run before registerLocationListener, which reuses that request. Both
 * funnel their callback through replaceLocationCallback, so at most one callback held here stays
 * registered, and every fix passes through onLocationChanged. Updates are started only when fine
 * location is already granted; otherwise getLocationUpdates asks for it and starts nothing.
 */
package com.obneren.WeNanoLight

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.Distance
import com.obneren.WeNanoLight.Helpers.meters
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.Models.UserManager

class LocationHelper(private var activity: Activity){

    //Location update interval in millisec      */
    private val UPDATE_INTERVAL = (10000).toLong()

    /* Location fastest interval in millisec      */
    private val FASTEST_INTERVAL: Long = 1000
    /**
     * Assigned only in getLocationUpdates; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var locationRequest: LocationRequest
    private var fusedLocationClient : FusedLocationProviderClient? = null
    private var latitude: Double = 0.toDouble()
    private var longitude:Double = 0.toDouble()
    /**
     * The one callback currently registered with the provider, kept so stopLocationUpdates can
     * remove it.
     */
    private var locationCallback: LocationCallback? = null
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    /**
     * Null until the first fix arrives, so distanceCurToSpot passes null to
     * CommonHelper.distanceBetween until then.
     */
    var currentLocation:LatLng? = null
    var currentLocationObject: Location? = null
    var isMockLocation = false

    /**
     * Returns true only when fine location is granted; otherwise it launches the fine-location
     * request with code 1 and returns false, and the answer arrives later in the activity.
     */
    private fun checkPermissions(context: Context): Boolean{
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            return true
        }
        requestPermissions()
        return false
    }

    private fun startLocationPermissionRequest(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_PERMISSIONS_REQUEST_CODE)
    }

    /**
     * Asks for background location only once coarse location is held, and asks for both together
     * when coarse is missing, all under request code 34.
     */
    private fun locationRequesting(activity: Activity) {
        if (ActivityCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.checkSelfPermission(activity.applicationContext, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQUEST_PERMISSIONS_REQUEST_CODE)
            }
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION,android.Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQUEST_PERMISSIONS_REQUEST_CODE)
        }
    }

    internal fun getLocationUpdates(activity: Activity) {
        val context = activity.applicationContext
        // The result is ignored: if the permission is missing, the request is launched, and the
        // permission gate below then skips starting updates.
        checkPermissions(context)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
        // A fix is wanted about every 10 s, accepted as often as every 1 s, and only after the
        // device has moved at least 5 m, at high accuracy.
        locationRequest = LocationRequest()
        locationRequest.interval = UPDATE_INTERVAL
        locationRequest.fastestInterval = FASTEST_INTERVAL
        locationRequest.smallestDisplacement = 5.0f
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(locationRequest)
        val locationSettingsRequest = builder.build()
        val settingsClient: SettingsClient? = LocationServices.getSettingsClient(activity)
        settingsClient!!.checkLocationSettings(locationSettingsRequest)

        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                onLocationChanged(locationResult!!.lastLocation)
            }
        }
        // The callback goes out on the calling thread's looper, so this must be called from the
        // main thread or another thread with a looper.
        checkPermissionsBeforeExecutingFuntion(
            {
                replaceLocationCallback(locationCallback)
                LocationServices.getFusedLocationProviderClient(activity)
                    .requestLocationUpdates(
                        locationRequest,
                        locationCallback,
                        Looper.myLooper()
                    )
            }
        )
    }
    fun enableMyLocationOnGoogleMaps(mMap: GoogleMap) {
        checkPermissionsBeforeExecutingFuntion(
            {
                mMap.isMyLocationEnabled = true
            }
        )
    }

    /**
     * Needs getLocationUpdates to have run first, because it reuses locationRequest.
     */
    fun registerLocationListener() {
            val locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    onLocationChanged(locationResult!!.lastLocation)
                }
            }
            checkPermissionsBeforeExecutingFuntion(
                {
                    replaceLocationCallback(locationCallback)
                    LocationServices.getFusedLocationProviderClient(activity)
                        .requestLocationUpdates(
                            locationRequest,
                            locationCallback,
                            Looper.myLooper()
                        )
                }
            )
    }

    /**
     * Removing the old callback first keeps two registrations from both feeding onLocationChanged.
     */
    private fun replaceLocationCallback(callback: LocationCallback) {
        stopLocationUpdates()
        locationCallback = callback
    }

    /** Stops the updates that the last request started, e.g. once its activity is destroyed. */
    fun stopLocationUpdates() {
        locationCallback?.let { LocationServices.getFusedLocationProviderClient(activity).removeLocationUpdates(it) }
        locationCallback = null
    }

    /**
     * Runs for each fix; the user's location is overwritten only when UserManager has a user, and
     * the shared flag is set but never cleared here.
     */
    private fun onLocationChanged(location: Location) {
        // New location has now been determined
        isMockLocation= location.isFromMockProvider
        currentLocation = LatLng(location.latitude, location.longitude)
        currentLocationObject = location
        WeNanoApp.currentLocationObject=location
        if(UserManager.getUser()!=null) {
            if (!WeNanoApp.updatingLocationProfile) {
                WeNanoApp.updatingLocationProfile = true
            }
            val user: User? = UserManager.getUser()
            user!!.person.location = currentLocation
        }
    }

    /**
     * Runs the block only on API 23 or later with fine location granted; otherwise it does nothing
     * and does not ask.
     */
    private fun checkPermissionsBeforeExecutingFuntion(function : ()->Unit){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission()) {
                function()
            }
        }
    }
    internal fun checkPermission() : Boolean{
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissions(){
        ActivityCompat.requestPermissions(activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1
        )
    }

    fun distanceCurToSpot(latLongSpot: LatLng): Double? {
            return CommonHelper.distanceBetween(currentLocation, latLongSpot)
    }
    /**
     * Converts through the Distance helper's meters-to-feet factor and returns the result as a
     * Double.
     */
    fun convertToFeet(distanceMeters:Int) : Double{
        return distanceMeters.meters.to(Distance.Factory.feet).amount
    }
}
