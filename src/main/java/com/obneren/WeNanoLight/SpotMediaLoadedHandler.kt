/*
 * Switches the spot hub background to a message's media once fb delivers it. Images are shown in
 * the ImageView through a storage download URL and Picasso, and any other type goes through the
 * activity's video setup. In both cases the map fragment is requested again and its view is hidden
 * and made non-clickable.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.google.android.libraries.maps.SupportMapFragment
import com.squareup.picasso.Picasso

class SpotMediaLoadedHandler(private val listener:SpotMessageClickListener): (SpotMedia?) -> Unit {

    override fun invoke(media: SpotMedia?) {
        if (media != null) {
            // The media is saved on the activity before any view change, and a null media leaves
            // everything untouched.
            listener.activity.lastMedia = media
            // Pausing first stops the old video even when the new media is an image.
            listener.activity.findViewById<VideoView>(R.id.spothub_background_video).pause()
            // Only the exact string "image" takes the image path, so any other mediaType is
            // handled as video.
            if (media.mediaType == "image") {
                val mapFragment = listener.activity.supportFragmentManager.findFragmentById(R.id.map_spothub_iss)
                        as SupportMapFragment
                mapFragment.getMapAsync(listener.activity)
                mapFragment.view?.isClickable = false
                mapFragment.view?.visibility = View.INVISIBLE

                listener.activity.findViewById<VideoView>(R.id.spothub_background_video).visibility = View.GONE
                listener.activity.findViewById<ImageView>(R.id.spothub_background_image).visibility = View.VISIBLE
                Log.d("SPOTMED", media.url)
                // media.url is a path under storageRef that resolves to a download URL
                // asynchronously, so the image appears after this method has returned.
                val firebaseStorage = listener.storageRef.child(media.url)
                firebaseStorage.downloadUrl.addOnSuccessListener { image ->
                    Picasso.get().load(image)
                            .into(listener.activity.findViewById<ImageView>(R.id.spothub_background_image))
                }

            } else {
                val mapFragment = listener.activity.supportFragmentManager.findFragmentById(R.id.map_spothub_iss)
                        as SupportMapFragment
                mapFragment.getMapAsync(listener.activity)
                mapFragment.view?.isClickable = false
                mapFragment.view?.visibility = View.INVISIBLE

                listener.activity.findViewById<VideoView>(R.id.spothub_background_video).visibility = View.VISIBLE
                listener.activity.findViewById<ImageView>(R.id.spothub_background_image).visibility = View.GONE

                // Video loading is left to configureVideoView, which runs after the VideoView is
                // made visible.
                listener.activity.configureVideoView(media)
            }
        }
    }
}
