/*
 * Handles each snapshot of spot messages by keeping its listener registration, ordering messages
 * by send time, building a fresh list adapter with the moderator, member and reported-message
 * sets, wiring tap and long-press actions, then attaching it and scrolling to the newest entry.
 * Tapping media swaps the spothub background between an image and a video, and tapping the already
 * shown media again opens a payment popup for its owner. Tapping a market item shows it only while
 * active and recent. Any other tap opens the profile of the message's other party.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.maps.OnMapReadyCallback
import com.google.android.libraries.maps.SupportMapFragment
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Picasso
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.ViewComponents.SpotmessagesList

class SpotMessagesListener(private val activity : SpothubActivity, private val user : User, private val storageRef : StorageReference) : (ListenerRegistration?,ArrayList<SpotMessage>) -> Unit{
    override fun invoke(listenerReg: ListenerRegistration?, fbSpotMessages: ArrayList<SpotMessage>) {
        Log.d("SPOTHUB", "SPOTMESSAGELISTENER RAN")
        // The newest registration replaces whatever the activity held before.
        activity.spotMessageListener = listenerReg
        // sortedBy is ascending, so the oldest message is first and the newest sits at the last
        // index, which the final scroll targets.
        activity.spotMessages = ArrayList(fbSpotMessages.sortedBy { it.timeSent })
        // A new adapter is built for every snapshot, so the handlers below must be attached again
        // each time.
        activity.adapter = SpotmessagesList(activity.spotMessages)
        activity.adapter.setModerators(activity.moderators)
        activity.adapter.setMembers(activity.members)
        activity.adapter.setReportedMessages(activity.reportedMessages)

        activity.adapter.setOnItemClick {spotmessage ->
            Log.d("SpotMessage Clicked", spotmessage.senderUserName)
            activity.spotMessage = spotmessage
            if(spotmessage.isMedia){
                activity.fb.getSpotMedia(activity.spotAnnotation.spot, spotmessage.mediaID){ spotMedia ->
                    if(spotMedia != null){
                        if(spotMedia.banned){
                            activity.showAlertPopup("Removed", "This request was removed by the moderators", "", "Close")
                        }else{
                            // A matching ID means this media is already on screen, so a second tap
                            // offers payment instead of reloading. The user's own media does
                            // nothing.
                            if(activity.lastMedia?.ID == spotMedia.ID){
                                if(user.accountID != spotMedia.owner.account){
                                    activity.openSendMoneyPopup(spotMedia.owner, false, true)
                                }
                            }else{
                                // Recorded before loading so the next tap on the same media is
                                // recognised as a repeat.
                                activity.lastMedia=spotMedia
                                activity.findViewById<VideoView>(R.id.spothub_background_video).pause()
                                // Any mediaType other than "image" takes the video branch.
                                if(spotMedia.mediaType == "image"){

                                    // The map is hidden and made non-clickable so the background
                                    // media shows and taps do not reach the map.
                                    val map = (activity.supportFragmentManager.findFragmentById(R.id.map_spothub_iss) as SupportMapFragment)
                                    map.getMapAsync(activity as OnMapReadyCallback?)
                                    map.view?.isClickable = false
                                    map.view?.visibility = View.INVISIBLE
                                    activity.findViewById<VideoView>(R.id.spothub_background_video).visibility = View.GONE
                                    activity.findViewById<ImageView>(R.id.spothub_background_image).visibility = View.VISIBLE
                                    Log.d("SPOTMED",spotMedia.url)
                                    // url is treated as a storage path. Picasso loads only once
                                    // the download URL resolves, and a failed lookup leaves the
                                    // image unchanged.
                                    val imageRef = storageRef.child(spotMedia.url)
                                    imageRef.downloadUrl.addOnSuccessListener {
                                        Picasso
                                            .get()
                                            .load(it)
                                            .into(activity.findViewById<ImageView>(R.id.spothub_background_image))
                                    }
                                }else{
                                    val map = (activity.supportFragmentManager.findFragmentById(R.id.map_spothub_iss) as SupportMapFragment)
                                    map.getMapAsync(activity as OnMapReadyCallback?)
                                    map.view?.isClickable = false
                                    map.view?.visibility = View.INVISIBLE
                                    activity.findViewById<VideoView>(R.id.spothub_background_video).visibility = View.VISIBLE
                                    activity.findViewById<ImageView>(R.id.spothub_background_image).visibility = View.GONE
                                    activity.configureVideoView(spotMedia)
                                }
                            }
                        }
                    }
                }
                // Returning here keeps a media tap from also falling through to the profile lookup
                // below.
                return@setOnItemClick
            }
            if(spotmessage.isMarketItem){
                // Times are compared in seconds. With the current time at 3,000,000 s the cutoff
                // is 408,000, so a listing made at 400,000 counts as expired. A null item shows
                // nothing.
                activity.fb.getMarketItem(spotmessage.marketItemID){ marketItem ->
                    if(marketItem != null){
                        // listings older than 30 days count as expired
                        if(marketItem.active&&marketItem.timeOfListing>=(System.currentTimeMillis()/1000.0)-2592000){
                            activity.showMarketItemPopup(marketItem)
                        }else{
                            activity.showAlertPopup("Listing removed", "This listing is no longer active, it is either sold, removed or expired", "", "Close")
                        }
                    }
                }
                return@setOnItemClick
            }

            // A message sent from the spot's own account leads to its receiver's profile, while
            // any other message leads to its sender's. Neither opens the user's own profile.
            if(activity.spotAnnotation.spot.spotAccount == spotmessage.sender){
                activity.fb.getPersonFromDB(spotmessage.receiverAccount){ person ->
                    if(person != null && person.account != user.accountID)
                        activity.openSelectedUserPopup(person)
                }
            }else{
                activity.fb.getPersonFromDB(spotmessage.sender){ person ->
                    if(person != null && person.account != user.accountID)
                        activity.openSelectedUserPopup(person)
                }
            }

        }
        // A long press reports media through its content popup and reports any other message
        // through the message popup.
        activity.adapter.setOnItemHold {spotmessage ->
            Log.d("ISMEDIA?", spotmessage.isMedia.toString())

            if(spotmessage.isMedia){
                // Media that cannot be found shows no report popup.
                activity.fb.getSpotMedia(activity.spotAnnotation.spot, spotmessage.mediaID){
                    if(it != null){
                        activity.showReportContentPopup(it)
                    }
                }
            }else{
                activity.showReportMessagePopup(spotmessage)
            }

        }

        activity.findViewById<RecyclerView>(R.id.spothub_messagelist).adapter = activity.adapter

        // Redraws the list after the new adapter is attached, so the freshly sorted snapshot is
        // shown.
        activity.findViewById<RecyclerView>(R.id.spothub_messagelist).adapter?.notifyDataSetChanged()

        // Scrolls to the last index, where the newest message sits after sorting.
        activity.linearLayoutManager.scrollToPosition(activity.spotMessages.size-1)
    }
}
