package com.obneren.WeNanoLight

import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.model.LatLng
import com.obneren.WeNanoLight.Firebase.FirebaseHelper
import com.obneren.WeNanoLight.Helpers.CommonHelper
import com.obneren.WeNanoLight.Helpers.TimeInHours
import com.obneren.WeNanoLight.Models.SpotAnnotation

class SpothubActivity : AppCompatActivity(), Parcelable, OnMapReadyCallback {

    lateinit var spotAnnotation: SpotAnnotation
    var lastMedia: SpotMedia? = null
    val fb = FirebaseHelper()
    private  lateinit var medias : ArrayList<SpotMedia>

    /**
     * Switches the hub between its message view and the gallery view. Each call re-applies the
     * visibility, header text and close-button action for the chosen mode.
     */
    fun toggleGalleryMode(galleryMode:Boolean) {
        val mRecyclerView = findViewById<RecyclerView>(R.id.spothub_messagelist)
        // 0 is View.VISIBLE, so these five views show only outside gallery mode.
        mRecyclerView.visibility = when (!galleryMode){true -> 0 else -> View.GONE}
        val topBar = findViewById<View>(R.id.spothub_topbar)
        topBar.visibility = when(!galleryMode){true -> 0 else -> View.GONE }
        val bottomBar = findViewById<View>(R.id.spothub_bottombar)
        bottomBar.visibility = when(!galleryMode){true -> 0 else -> View.GONE }
        val subscribers = findViewById<TextView>(R.id.spothub_subscribers)
        subscribers.visibility =  when(!galleryMode){true -> 0 else -> View.GONE }
        val payedOut = findViewById<TextView>(R.id.spothub_payedout)
        payedOut.visibility =  when(!galleryMode){true -> 0 else -> View.GONE }

        if (galleryMode) {

            val messageInput = findViewById<EditText>(R.id.spothub_message_et)
            // The keyboard is dismissed before the text input is hidden below.
            hideKeyboard(messageInput)
            setRightNavBarGallery()
            findViewById<TextView>(R.id.spothub_header).text = this.spotAnnotation.spot.title + " Gallery"
            findViewById<View>(R.id.spothub_bottom_btn_admin).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_bottom_btn_regular).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_bottom_btn_content).visibility = VISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_topview).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_bottomview).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_bottomview_content).visibility = VISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_topview_content).visibility = VISIBLE
            hideTextInput(hide = true)


            // Without a known location, every step below is skipped: the upload check, the
            // close-button rebinding and the media-dependent labels.
            val currentLocation = WeNanoApp.currentLocationObject ?: return
            val currentCoord = LatLng(
                currentLocation.latitude,
                currentLocation.longitude
            )

            // An uncomputable distance becomes -1L. For any non-negative distancePayout it passes
            // the range check, so only the recent-upload check decides. toLong() drops the
            // fraction, so 10.9 compares as 10.
            val distance = distanceCurToSpot(
                spotAnnotation.coordinate,
                currentCoord
            )?.toLong()?: -1L
            Log.d("DISTANCE??","$distance, ${spotAnnotation.spot.distancePayout}")
            if (distance > spotAnnotation.spot.distancePayout) {
                findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).text = "No Upload"
                findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).isEnabled = false
                findViewById<TextView>(R.id.spothub_bottom_uploadcontent_text).text = "out of range to upload content"


            } else {
                // one upload per spot every 86400 seconds (one day)
                fb.hasUploadedContentRecently(
                    spotAnnotation.spot,
                    86400
                ) { hasUploadedRecently, media ->
                    if (hasUploadedRecently) {
                        // This callback runs once the recent-upload query answers, so these labels
                        // can change after this method has returned.
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).text = "No Upload"
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).isEnabled = false
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_text).text = "One day between uploads"
                    } else {
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).text = "Share"
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_btn).isEnabled = true
                        findViewById<TextView>(R.id.spothub_bottom_uploadcontent_text).text = "share content to this spot"
                    }
                }
            }


            findViewById<Button>(R.id.spothub_close_btn).setOnClickListener {
                toggleGalleryMode(galleryMode = false)

            }

            // medias is lateinit, so reading it before assignment throws. With no media there is
            // nothing to tip or report, so those controls are hidden.
            if (medias.size == 0) {
                findViewById<TextView>(R.id.spothub_infolabel).text = "This is the Gallery. Be the first one to share something now!"
                findViewById<ImageView>(R.id.spothub_tipcontent_btn).visibility = GONE
                findViewById<TextView>(R.id.spothub_bottom_tipcontent_text).visibility = GONE
                findViewById<TextView>(R.id.spothub_bottom_reportcontent_txt).visibility = GONE
                findViewById<ImageView>(R.id.spothub_reportcontent_btn).visibility = GONE

            } else {
                findViewById<ImageView>(R.id.spothub_tipcontent_btn).visibility = VISIBLE
                findViewById<TextView>(R.id.spothub_bottom_tipcontent_text).visibility = VISIBLE
                findViewById<TextView>(R.id.spothub_bottom_reportcontent_txt).visibility = VISIBLE
                findViewById<ImageView>(R.id.spothub_reportcontent_btn).visibility = VISIBLE

                findViewById<TextView>(R.id.spothub_infolabel).text =
                    "Get random content by tapping the top right button, or share something if you want!"

                // After 6000 ms (6 s), the label is replaced with uploader details, but only if
                // lastMedia is set by then.
                Handler().postDelayed({
                    lastMedia?.let {
                        // The current time is converted to seconds before subtracting
                        // timeUploaded. For example, 1,000,000.0 minus 996,400 gives 3600 s.
                        val distance: TimeInHours = CommonHelper().convertFromDuration(System.currentTimeMillis() / 1000.0 - it.timeUploaded)
                        findViewById<TextView>(R.id.spothub_infolabel).text =
                            "This picture was shared by ${(it.owner.nickName)} $distance ago"
                    }


                }, 6000)

            }


        } else{
            findViewById<TextView>(R.id.spothub_header).text = spotAnnotation.spot.title.toString()
            findViewById<View>(R.id.spothub_bottom_btn_content).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_topview).visibility = VISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_bottomview).visibility = VISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_bottomview_content).visibility = INVISIBLE
            findViewById<View>(R.id.spothub_alpha_layer_topview_content).visibility = INVISIBLE

            // Outside gallery mode, close finishes the activity.
            findViewById<Button>(R.id.spothub_close_btn).setOnClickListener {

                finish()

            }
            updateStyle()
            setRightNavBar()

        }


    }

}
