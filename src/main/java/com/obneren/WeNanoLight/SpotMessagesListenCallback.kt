/*
 * Rebuilds the activity's message list each time the spot messages listener fires. Messages are
 * sorted by send time into a new adapter that shares the activity's moderators, reported messages
 * and members, and gets tap and long-press handlers. A tap on media shows it in gallery mode
 * unless moderators banned it or it is already shown; a tap on text opens the other party's popup;
 * a long press on text opens the report popup. The list then scrolls to the newest message.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.ViewComponents.SpotmessagesList

class SpotMessagesListenCallback(private val activity: CharityhubActivity,private val user: User,
                                    private val storageRef: StorageReference): (ListenerRegistration?, ArrayList<SpotMessage>) -> Unit {


    override fun invoke(registration: ListenerRegistration?, fbSpotMessages: ArrayList<SpotMessage>) {
        Log.d("SPOTHUB", "SPOTMESSAGELISTENER RAN")
        activity.spotMessageListener = registration
        // Sorted oldest first, e.g. send times 30, 10, 20 become 10, 20, 30, so the last index
        // holds the newest message used by the final scroll.
        activity.spotMessages = ArrayList(fbSpotMessages.sortedBy { it.timeSent })
        // A fresh adapter replaces the old one on every update, so the shared lists and click
        // handlers below are attached again each time.
        activity.adapter = SpotmessagesList(activity.spotMessages)
        activity.adapter.moderators = activity.moderators
        activity.adapter.reportedMessages = activity.reportedMessages
        activity.adapter.members = activity.members
        activity.adapter.onItemClick = { it ->
            Log.d("SpotMessage Clicked", it.senderUserName)
            activity.spotMessage = it
            if (it.isMedia) {
                activity.fb.getSpotMedia(activity.spotAnnotation.spot, it.mediaID) {
                    if (it != null) {

                        // Banned media shows an alert and returns before any view changes.
                        if (it.banned) {
                            activity.showAlertPopup("Removed", "This request was removed by the moderators","","Close")
                            return@getSpotMedia
                        }
                        // Comparing IDs skips reloading when the same media is already displayed;
                        // when lastMedia is null, any media counts as new.
                        if (activity.lastMedia?.ID != it.ID) {
                            activity.lastMedia = it
                            val spotVideoView = activity.findViewById<VideoView>(R.id.charityhub_background_video)
                            spotVideoView.pause()
                            // Gallery mode is switched on only for newly shown media.
                            activity.toggleGalleryMode(true)
                            if (it.mediaType == "image") {
                                activity.findViewById<VideoView>(R.id.charityhub_background_video).visibility = View.GONE
                                activity.findViewById<ImageView>(R.id.charityhub_background_image).visibility = View.VISIBLE
                                Log.d("SPOTMED", it.url)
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
                        else if (it.owner.account == user.accountID) {
                            // The owner tapped their own media that is already shown: nothing to do
                        }
                    }
                }
            }
            else {
                // The popup targets the party other than the spot account: the receiver if the
                // spot account sent the message, otherwise the sender.
                if (activity.spotAnnotation.spot.spotAccount == it.sender) {
                    activity.fb.getPersonFromDB(it.receiverAccount) { person ->
                        if (person != null) {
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
        activity.adapter.onItemHold = { it ->
            Log.d("ISMEDIA?", it.isMedia.toString())
            if (!it.isMedia) {
                activity.showReportMessagePopup(it)
            }
        }

        activity.findViewById<RecyclerView>(R.id.charityhub_messagelist).adapter = activity.adapter
        activity.findViewById<RecyclerView>(R.id.charityhub_messagelist).adapter?.notifyDataSetChanged()

        // Scrolls to the last index, the newest message after sorting; an empty list gives
        // position -1.
        activity.linearLayoutManager.scrollToPosition(activity.spotMessages.size-1)
    }

}
