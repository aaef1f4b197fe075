/*
 * Lets the user pick a map position by panning. The starting coordinates and zoom arrive as intent
 * extras and default to 0 when absent. Once the map is ready, the camera moves there and a marker
 * is drawn that follows the camera target as the map moves. The location field is written by
 * onCreate and by the camera listener, and read by the Next button, which forwards it with the
 * current zoom to SetUpSpotActivity.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.google.android.libraries.maps.CameraUpdateFactory
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.SupportMapFragment
import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.MarkerOptions
import com.obneren.WeNanoLight.Helpers.CommonHelper

class NewSpotActivity : AppCompatActivity(), OnMapReadyCallback {

    private val commonHelper = CommonHelper()
    /**
     * Placeholder values, replaced from the intent in onCreate before onMapReady reads them.
     */
    var location: LatLng = LatLng(0.0,0.0)
    var zoom: Float = 0.0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_spot)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val lat = intent.getDoubleExtra("latitude", 0.0)
        val lon = intent.getDoubleExtra("longitude", 0.0)
        location = LatLng(lat, lon)
        zoom = intent.getFloatExtra("zoom", 0.0f)

        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {

        // A bottom padding of 500 pixels shifts the camera's center point, and therefore
        // cameraPosition.target, up into the unpadded area.
        map.setPadding(0,0,0,500)

        map.moveCamera(
            CameraUpdateFactory.newLatLngZoom(location, zoom)
        )

        // The marker is added after moveCamera, so it starts at the requested location.
        setOnCameraMoveListener(map)
        setOnClickListener(map)
    }

    private fun setOnCameraMoveListener(googleMap: GoogleMap){

        // An anchor of (0.5, 0.5) centers the icon on its position rather than placing it by its
        // bottom edge.
        var marker = googleMap.addMarker(
            MarkerOptions()
                .position(location)
                .icon(
                    commonHelper.getBitmapDescriptor(
                        this,
                        R.drawable.active_spot,
                        1.0
                    )
                )
                .anchor(0.5f, 0.5f)
        )

        // Fires repeatedly during a pan, so the marker stays on the center and location always
        // holds the last target.
        googleMap.setOnCameraMoveListener() {
            marker.position = googleMap.cameraPosition.target
            location = googleMap.cameraPosition.target
        }
    }

    private fun setOnClickListener(googleMap: GoogleMap){
        findViewById<Button>(R.id.next_btn).setOnClickListener {

            val intent = Intent(this, SetUpSpotActivity::class.java)
            intent.putExtra("latitude", location.latitude)
            intent.putExtra("longitude", location.longitude)
            // The zoom is read live at tap time, so any zooming since onCreate is carried forward
            // instead of the stored zoom field.
            intent.putExtra("zoom", googleMap.cameraPosition.zoom)
            startActivity(intent)
        }

    }
}
