package com.obneren.WeNanoLight.maps

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.libraries.maps.GoogleMapOptions
import com.google.android.libraries.maps.SupportMapFragment
import com.google.android.libraries.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.obneren.WeNanoLight.DashboardActivity
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.currentLocation
import com.obneren.WeNanoLight.Helpers.makeStatusBarTransparent
import com.obneren.WeNanoLight.Helpers.setMarginTop
import com.obneren.WeNanoLight.LocationHelper
import com.obneren.WeNanoLight.MainActivity
import com.obneren.WeNanoLight.Models.ServerRequest
import com.obneren.WeNanoLight.R
import com.obneren.WeNanoLight.WeNanoApp
import com.obneren.WeNanoLight.viewmodels.NanoSpotsViewModel

class NanoSpotsMapsActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth

    private lateinit var locationHelper: LocationHelper
    private lateinit var nanoSpotsHelper: NanoSpotsHelper
    private lateinit var weNanoSpotsOnMapReadyCallback: NanoSpotsOnMapReadyCallback
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private val tag: String = "NanoSpotsMapsActivity"
    private lateinit var bottomBanner: BottomBanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        makeStatusBarTransparent(this@NanoSpotsMapsActivity)

        // Allow Map to use the whole screen height
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.drawer_layout)) {
            _, insets ->
            val backButton = findViewById<Button>(R.id.map_back_btn)
            // The back button is moved down by the status bar height so it stays clear of it.
            backButton.setMarginTop(insets.systemWindowInsetTop)
            supportFragmentManager.findFragmentById(R.id.map)
            // Consuming the insets stops child views from applying the status bar padding again,
            // so the map draws under the transparent status bar while only the back button is
            // pushed down.
            insets.consumeSystemWindowInsets()
        }

        // Initialize NanoSpotsViewModel if not already initialized
        val nanoSpotsViewModel: NanoSpotsViewModel by viewModels()
        // LocationHelper is built first because BottomBanner, NanoSpotsHelper and the map callback
        // all take it.
        locationHelper = LocationHelper((this))
        bottomBanner = BottomBanner((this), locationHelper)
        bottomBanner.nanoSpotViewModel = nanoSpotsViewModel
        nanoSpotsHelper = NanoSpotsHelper((this), bottomBanner, nanoSpotsViewModel, (this))

        // Initialize the location helper and switch on location listener
        locationHelper.getLocationUpdates(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance()

        // Initialize the callback
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The callback needs nanoSpotsHelper and locationHelper, so it is created after both and
        // before getMapAsync hands it to the map.
        weNanoSpotsOnMapReadyCallback =
            NanoSpotsOnMapReadyCallback((this), nanoSpotsHelper, locationHelper)

        val mapsOptions = GoogleMapOptions().ambientEnabled(true)

        mapFragment.getMapAsync(weNanoSpotsOnMapReadyCallback)
        // Get the last known current location of the user
        setupLastLocationListener(nanoSpotsViewModel)

        // Get the device id if it hasn't been set yet a previous session
        if (WeNanoApp.sPrefs.deviceID == "") {
            val android_id = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
            )
            WeNanoApp.sPrefs.deviceID = android_id
        }
        setupListeners(nanoSpotsViewModel)
    }

    /**
     * Lint cannot see that lastLocation is only reached after the permission check below.
     */
    @SuppressLint("MissingPermission")
    private fun setupLastLocationListener( nanoSpotsViewModel: NanoSpotsViewModel ) {
        // Either fine or coarse permission is enough; with neither, no last location is requested
        // and the map keeps whatever the location listener supplies.
        if (
                (ActivityCompat.checkSelfPermission(
                        (this),
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)
                ||
                (ActivityCompat.checkSelfPermission(
                        (this),
                        Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)
        ) {
            fusedLocationClient.lastLocation
                    .addOnCompleteListener((this)) { task ->

                        if (task.isSuccessful && task.result != null) {
                            // A successful task can still carry no location; such a result is
                            // skipped like a failed task, leaving currentLocation as it was.
                            locationHelper.currentLocation =
                                    LatLng(
                                            task.result?.latitude ?: 0.0,
                                            task.result?.longitude ?: 0.0
                                    )
                            // currentLocation was assigned just above, so the non-null assertions
                            // here and in the view model update cannot fail.
                            currentLocation(
                                    nanoSpotsHelper.mMap,
                                    locationHelper.currentLocation!!
                            )
                            nanoSpotsViewModel.updateCurrentLocation(locationHelper.currentLocation!!)
                        } else {
                            Log.d(tag, "Current location is null. Using defaults.")
                        }
                    }
        }
    }

    public override fun onStart() {
        super.onStart()

        // Check if user is signed in (non-null) and update UI accordingly.
        val currentUser = auth.currentUser
        // Update current activity if the user isn't signed in
        if (currentUser == null) {
            // This activity is not finished, so the spot check below still runs while the sign-in
            // screen opens.
            val startActivityIntent = Intent((this), MainActivity::class.java)
            startActivity(startActivityIntent)
        }
        /* Reactivate paused server for user */
        FirebaseHelper().getInactiveUserSpots(
                completion = {
                    retrievedSpots ->
                    if (retrievedSpots.size > 0) {
                        // Each inactive spot gets its own check; an empty list makes no request.
                        for (spot in retrievedSpots) {
                            ServerRequest((this)).checkPendingServer(spot)
                        }
                    }
                }
        )
    }

    override fun onRestart() {
        super.onRestart()
        if (
            WeNanoApp.sPrefs.deviceID == ""
        ) {
            // If deviceID is still unset on restart, the Firebase instance id is stored in its
            // place.
            val instanceIdResult = FirebaseInstanceId.getInstance().id
            WeNanoApp.sPrefs.deviceID = instanceIdResult
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        locationHelper.stopLocationUpdates()
    }

    override fun onBackPressed() {
        // super.onBackPressed() finishes this activity, and the dashboard is then opened with the
        // FromMap extra, the same as the on-screen back button.
        super.onBackPressed()
        // Return to the dashboard since the person pressed the back button
        val intent = Intent((this), DashboardActivity::class.java)
        intent.putExtra("FromMap", true)
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The listener is registered only for request code 1 when the first requested permission
        // is fine location. A request made while another shows is answered with empty arrays.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Based on request code for location permissions requests
        // start listening to location changes
        if (
                (requestCode == 1)
                &&
                (permissions.firstOrNull() == Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            // Grabbing permission queried and register location listener
            locationHelper.registerLocationListener();
        }
    }

    private fun setupListeners(nanoSpotsViewModel: NanoSpotsViewModel) {

        // Back Button
        val backButton = findViewById<Button>(R.id.map_back_btn)
        backButton.setOnClickListener {
            val intent = Intent((this), DashboardActivity::class.java)
            intent.putExtra("FromMap", true)
            startActivity(intent)
        } //end of back button listener

        // Filter button
        val filterButton = findViewById<FloatingActionButton>(R.id.filter_button)
        filterButton.setOnClickListener {
            nanoSpotsHelper.mapFilterDialog((this))
        }
        // A long press on the filter button switches heat map mode on or off
        filterButton.setOnLongClickListener {
            nanoSpotsViewModel.toggleHeatMapMode()
            true
        }

        // Find online merchants button
        val findMerchantButton = findViewById<TextView>(R.id.find_online_merchants)
        findMerchantButton.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://usenano.org/"))
            startActivity(browserIntent)
        }

        //My Location button
        val myLocationMarkerButton = findViewById<FloatingActionButton>(R.id.my_location_button)
        myLocationMarkerButton.setOnClickListener {
            // The button does nothing until a current location has been set.
            if (
                    (locationHelper.currentLocation != null)
                    &&
                    (weNanoSpotsOnMapReadyCallback != null)
            ) {
                weNanoSpotsOnMapReadyCallback.clickedOnMyLocationButton()
            }
        }
    }
}
