/*
 * Handles a tap on a spot message. Media messages load their media record and show it in the
 * background: images through a storage download URL loaded into the image view with Picasso,
 * anything else in the video view through the activity's video setup. Text messages look up the
 * other party and open that person's popup unless it is the current user.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User

class SpotMessageClickCallback(private val activity: CharityhubActivity, private val storageRef: StorageReference, private val user: User ): (SpotMessage) -> Unit {


    override fun invoke(it: SpotMessage) {
        Log.d("SpotMessage Clicked", it.senderUserName)
        // Stored before any lookup, so the activity keeps the tapped message even when the media
        // fetch returns null.
        activity.spotMessage = it
        if (it.isMedia) {
            activity.fb.getSpotMedia(activity.spotAnnotation.spot, it.mediaID) {
                if (it != null) {
                    activity.lastMedia = it

                    val spotVideoView = activity.findViewById<VideoView>(R.id.charityhub_background_video)
                    // Paused before the views switch so a playing video does not keep running
                    // behind an image.
                    spotVideoView.pause()
                    if (it.mediaType == "image") {
                        activity.findViewById<VideoView>(R.id.charityhub_background_video).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.charityhub_background_image).visibility = View.VISIBLE
                        Log.d("SPOTMED", it.url)
                        // The media url is a path inside storage and is resolved to a download URL
                        // before Picasso can load it.
                        val imageRef = storageRef.child(it.url)
                        imageRef.downloadUrl.addOnSuccessListener { url ->
                            Picasso.get()
                                .load(url)
                                .into(activity.findViewById<ImageView>(R.id.charityhub_background_image))

                        }
                    }
                    else {
                            activity.findViewById<VideoView>(R.id.charityhub_background_video).visibility = View.VISIBLE
                            activity.findViewById<ImageView>(R.id.charityhub_background_image).visibility = View.GONE
                            activity.configureVideoView(it)

                    }

                }
            }
        }
        else {
            // When the spot account sent the message, the person of interest is its receiver;
            // otherwise it is the sender.
            if (activity.spotAnnotation.spot.spotAccount == it.sender) {
                activity.fb.getPersonFromDB(it.receiverAccount) { person ->
                    if (person != null) {
                        // Tapping a message whose other party is the current user opens no popup.
                        if (person.account != user.accountID) {
                            activity.openSelectedUserPopup(person)

                        }
                    }
                }
            } else {
                activity.fb.getPersonFromDB(it.sender) { person ->
                    if (person != null) {
                        if (person.account != user.accountID) {
                            activity.openSelectedUserPopup(person)
                        }
                    }
                }
            }
        }
    }
}
