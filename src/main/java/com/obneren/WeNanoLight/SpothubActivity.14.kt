package com.obneren.WeNanoLight

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.libraries.maps.CameraUpdateFactory
import com.google.android.libraries.maps.GoogleMap
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.model.Circle
import com.google.android.libraries.maps.model.CircleOptions
import com.google.android.libraries.maps.model.LatLng
import com.google.android.libraries.maps.model.Marker
import com.google.android.libraries.maps.model.MarkerOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Models.Spot
import com.obneren.WeNanoLight.Models.SpotAnnotation
import com.obneren.WeNanoLight.Models.SpotChat
import com.obneren.WeNanoLight.Models.SpotChatSubscription
import com.obneren.WeNanoLight.SafetyNet.SafetyNet

import java.io.ByteArrayOutputStream
import kotlin.math.log
import kotlin.math.round

class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {
    lateinit var spotAnnotation : SpotAnnotation
    private lateinit var spotChat : SpotChat
    var spotChatSubscription : SpotChatSubscription? = null
    private lateinit var mMap: GoogleMap
    private var selectedSpotCircle : Circle? = null
    private lateinit var auth: FirebaseAuth
    private val PERMISSION_REQUEST_CODE = 1
    private var snToken : String = ""
    val fb = FirebaseHelper()
    private var issListener: ListenerRegistration? = null
    private var issSpot: Marker? = null



    fun standardPopup(title: String, message: String, buttonTitle: String) {
        val builder = AlertDialog.Builder(this)
        with(builder) {
            setTitle(title)
            setMessage(message)
            setNeutralButton(buttonTitle) { _, _ -> }
            // Showing a dialog on a finishing activity can fail with a bad window token, so the
            // dialog is skipped then.
            if (!isFinishing) {
                show()
            }
        }
    }


    private fun checkSafetyNet(nouncePrefix:String){
        // Both success and failure callbacks are empty, so the result of this check is discarded.
        var safetyNet = SafetyNet(nouncePrefix,this,{ },{ })
        safetyNet.start()
    }

    // Call SafetyNet attestation to return certificate
    private fun getSafetyNetToken(completion: (safetyNetToken:String?, errorMessage:String?) -> Unit){
        // Run SafetyNet attestation and get JWS output
        val userId = auth.currentUser?.uid
        when {
            // An empty snToken means no attestation has run in this instance. After one succeeds,
            // every later call reuses the cached token without attesting again.
            snToken == "" -> {
                when {
                    userId == null -> {
                        // The signed-in user's uid is the attestation nonce prefix, so no user
                        // means no attestation is attempted.
                        val errorMessage = "Error 1: Token failed?"
                        completion(null, errorMessage)
                    }
                    else -> {
                        // Run attestation
                        SafetyNet(userId,this,
                                {attResult ->
                                    WeNanoApp.sPrefs.safetyNetToken = attResult.jwsResult // Save cert in prefs
                                    // Caching the token here is what makes the else branch skip
                                    // attestation on later calls.
                                    snToken = attResult.jwsResult
                                    completion(attResult.jwsResult,null) },
                                {exception -> completion(null, exception.message) }).start()
                    }
                }
            }
            else -> {
                // Since we already have a token present, call completion with it.
                completion(snToken,null)
            }
        }
    }

    // Function to convert DP to pixels (used for drawing)
    fun Int.toDp(context: Context): Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), context.resources
            .displayMetrics).toInt()

    /**
     * For 3.14159.round(2) the multiplier is 100, round(314.159) = 314, and the result is 3.14.
     * kotlin.math.round breaks ties toward even, so 2.5.round(0) gives 2.0. A negative decimals
     * repeats nothing and rounds to a whole number.
     */
    fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        repeat(decimals) { multiplier *= 10 }
        return round(this * multiplier) / multiplier
    }

    private fun compressBitmap(bitmap: Bitmap, quality: Int):ByteArray{
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG,quality,baos) // 10 would be very poor quality
        return baos.toByteArray()
    }

    fun listenToIss() {
        // The registration is stored on every callback, so issListener always holds the latest
        // one.
        fb.listenToIss { spot, listener ->
            issListener = listener
            if (spot != null) {
                addIssOnMap(spot)
                val newLatLng = LatLng(spot.latitude, spot.longitude)
                // The camera recentres on each ISS update, which keeps it in view at zoom 5.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 5f))
            }
        }
    }

    private fun addIssOnMap(spot: Spot){
        // Removing the old marker first keeps at most one ISS marker on the map.
        issSpot?.remove()
        issSpot = mMap.addMarker(MarkerOptions()
            .position(LatLng(spot.latitude, spot.longitude))
            .title(spot.title)
            .icon(CommonHelper().getBitmapDescriptor(this, R.drawable.iss,0.6))
            .alpha(1f)
            .anchor(0.5f,0.5f)
        )

        selectedSpotCircle?.remove()    // Remove existing circle
        addSpotCircle(spot)
    }

    private fun addSpotOnMap(spotAnnotationItem: SpotAnnotation, zoom:Float){
        Log.d("INITIALZOOM", zoom.toString())

        // Calculate marker size
        var markerSize = 0.16 * zoom
        // At zoom 16 the product is 2.56, so it is capped at 0.6. Only zooms below 3.75 stay under
        // the cap, and onMapReady never passes less than 3, so sizes range from 0.48 to 0.6.
        if (markerSize > 0.6) markerSize = 0.6
        if (spotAnnotationItem.spot.isGlobal){
            val marker = mMap.addMarker(MarkerOptions()
                    .position(spotAnnotationItem.coordinate)
                    .title(spotAnnotationItem.spot.title)
                    .icon(CommonHelper().getBitmapDescriptor(this, getMarkerIcon(spotAnnotationItem.icon),markerSize))
                    .alpha(spotAnnotationItem.alpha)
                    .anchor(0.5f, 0.5f)
            )
            // Only global spots get a tag and the "Spot" snippet. Non-global markers carry
            // neither, so they cannot be told apart from other markers this way.
            marker.tag = spotAnnotationItem
            marker.snippet = "Spot" // So we know it's our special marker
        } else {
            mMap.addMarker(MarkerOptions()
                    .position(spotAnnotationItem.coordinate)
                    .title(spotAnnotationItem.spot.title)
                    .icon(CommonHelper().getBitmapDescriptor(this, getMarkerIcon(spotAnnotationItem.icon),markerSize))
                    .alpha(spotAnnotationItem.alpha)
                    .anchor(0.5f, 0.5f))
            }
        }


    private fun getMarkerIcon(icon:String):Int {
        return when (icon) {
            "inactive" -> {
                R.drawable.inactive_spot
            }
            "empty" -> {
                R.drawable.empty_spot
            }
            "special" -> {
                R.drawable.special_spot
            }
            "owner" -> {
                R.drawable.user_spot
            }
            else -> {
                R.drawable.active_spot
            }
        }
    }

    private fun addSpotCircle(spot: Spot){
        selectedSpotCircle?.remove()    // Remove existing circle
        // CircleOptions radius is in metres, so the shaded area matches the payout distance.
        val radius = spot.distancePayout
        val strokeColor = Color.rgb(79,153,140)
        // An alpha of 93 out of 255 gives about 36% opacity, so the map stays visible under the
        // fill.
        val shadeColor = Color.argb(93,128,202,188)
        val circle = mMap.addCircle(CircleOptions().clickable(false)
                .center(LatLng(spot.latitude, spot.longitude))
                .radius(radius)
                .strokeWidth(10f)
                .strokeColor(strokeColor)
                .fillColor(shadeColor))

        circle.tag = spot
        selectedSpotCircle = circle
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // mMap must be assigned before listenToIss, addSpotOnMap or addSpotCircle run, because
        // they all use this lateinit property.
        mMap = googleMap
        val uiSettings = mMap.uiSettings
        uiSettings.isMapToolbarEnabled = false

        // Spots with an image get nothing drawn on the map, unless it is the ISS
        if (spotAnnotation.spot.spotAccount != "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu" && spotAnnotation.spot.spotImage != "") return

        // Zoom in on ISS or add spot on map
        if (spotAnnotation.spot.spotAccount == "nano_3fbrey95jwskz8zax1ssc5jzbih6gxfbtw4qwsn8pssxcnq7c87nx135bwxu"){
            listenToIss()
        } else {

            // Calculate the zoom level from the payout radius
            var initialZoom : Double = 16 - log(spotAnnotation.spot.distancePayout / 700 * 4, 2.0)
            // With distancePayout 700 the raw zoom is 16 - log2(700 / 700 * 4) = 14, and 175 gives
            // 16. Each doubling of the radius drops one level. A zero radius gives log =
            // -Infinity, so the raw zoom is +Infinity and the clamp below turns it into 16.
            Log.d("NEWZOOMLEVEL",initialZoom.toString())
            if (initialZoom > 16) initialZoom = 16.0 // Never zoom in beyond 16
            if (initialZoom < 3) initialZoom = 3.0 // Never zoom out beyond 3

            Log.d("NEWZOOMLEVEL2",initialZoom.toString())
            val initialZoomFloat = initialZoom.toFloat()

            // Add to the map
            addSpotOnMap(spotAnnotation,initialZoomFloat)

            // Add spot circle
            addSpotCircle(spotAnnotation.spot)

                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(spotAnnotation.coordinate.latitude,spotAnnotation.coordinate.longitude), initialZoomFloat))
        }
    }

    // Load the background video from its uri in firebase storage and start it
    internal fun configureVideoView(content: SpotMedia) {
        val storageReference = Firebase.storage.reference
        val context = WeNanoApp.instance.applicationContext
        val pathReference = storageReference.child(content.url)
        // Only a successful lookup sets the video path. On failure the video view stays empty.
        pathReference.downloadUrl.addOnSuccessListener { Uri ->
            findViewById<VideoView>(R.id.spothub_background_video).setVideoPath(Uri.toString())
            findViewById<VideoView>(R.id.spothub_background_video).start() // Start video loop
        }
    }

    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), PERMISSION_REQUEST_CODE)
    }

    // Result of granting camera permissions
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An interrupted request delivers empty arrays
            val cameraRequested = permissions.isNotEmpty() && permissions[0] == android.Manifest.permission.CAMERA
        }
    }

    fun applyDim(parent: ViewGroup, dimAmount:Float){
        val dim = ColorDrawable(Color.BLACK)
        // The bounds come from the parent's current size. Before layout it is 0 x 0, and the dim
        // then covers nothing.
        dim.setBounds(0, 0, parent.width, parent.height)
        // dimAmount is a fraction from 0 to 1. For example, 0.5 gives an alpha of 127.
        dim.alpha = (255 * dimAmount).toInt()
        val overlay = parent.overlay
        overlay.add(dim)
    }

    fun clearDim(parent: ViewGroup){
        val overlay = parent.overlay
        // This clears every drawable in the overlay, not only the ones added by applyDim.
        overlay.clear()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The fields are written as spotAnnotation, spotChat, then spotChatSubscription, so a
        // reader must take them in that order.
        parcel.writeParcelable(spotAnnotation, flags)
        // spotChat is lateinit, so writing it before it is set throws.
        parcel.writeParcelable(spotChat, flags)
        parcel.writeParcelable(spotChatSubscription, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SpothubActivity> {
        override fun createFromParcel(parcel: Parcel): SpothubActivity {
            return SpothubActivity(parcel)
        }

        override fun newArray(size: Int): Array<SpothubActivity?> {
            return arrayOfNulls(size)
        }
    }


}
