/*
 * Receives each batch of mod-chat messages with its listener registration, keeps both on the
 * activity, and rebuilds the message list. Messages are sorted by send time, wrapped in a new
 * SpotmessagesList adapter that shares the activity's moderators, and shown scrolled to the end.
 * Tapping a payout-request media message looks up the media, the owner's payout verification
 * request and whether it is approved, then opens ApprovePayoutActivity or a popup. Tapping a
 * non-media message opens the sender's popup unless the sender is the current user.
 */
package com.obneren.WeNanoLight

import android.content.Intent
import android.util.Log
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.SpotMessage
import com.obneren.WeNanoLight.Models.User
import com.obneren.WeNanoLight.ViewComponents.SpotmessagesList

class ModchatMessagesHandler(private val activity: SpothubModroomActivity, private val user: User): (ListenerRegistration?, ArrayList<SpotMessage>) -> Unit {
    override fun invoke(firebaseListener: ListenerRegistration?, fbSpotMessages: ArrayList<SpotMessage>) {

        Log.d("FBACT", fbSpotMessages.size.toString())

        // Kept on the activity so the registration can be removed later; one from an earlier
        // start is removed first, so only one stays live.
        if (activity.spotMessageListener !== firebaseListener) activity.spotMessageListener?.remove()
        activity.spotMessageListener = firebaseListener
        // Sorting ascending by timeSent puts the newest message last, the position scrolled to at
        // the end.
        activity.spotMessages = ArrayList(fbSpotMessages.sortedBy { it.timeSent })
        Log.d("FBACT", activity.spotMessages.size.toString())
        // A new adapter is built on every delivery rather than updating the old one, so the
        // moderators and click handler are set again each time.
        activity.adapter = SpotmessagesList(activity.spotMessages)
        activity.adapter.moderators = activity.moderators
        activity.adapter.setOnItemClick { message ->

            Log.d("SpotMessage Clicked", message.senderUserName)

            activity.spotMessage = message
            if (message.isMedia){
                // Each step below runs only inside the previous lookup's callback, so the chain is
                // media, then request, then approval state.
                activity.fb.getSpotMedia(activity.spotAnnotation.spot, message.mediaID){ media ->
                    if (media != null){


                        if (message.isPayoutRequest){

                            activity.fb.getPayoutVerificationRequest(media.owner, activity.spotAnnotation.spot
                            ){ request ->
                                Log.d("PAYOUTREQUEST", "RESPONSE")
                                if (request != null){
                                    Log.d("PAYOUTREQUEST", "RESPONSE1")
                                    activity.fb.checkApprovedPayoutRequest(request){ isApproved ->
                                        Log.d("PAYOUTREQUEST", "RESPONSE2")
                                        // Only an unapproved request opens the approval screen,
                                        // with the media, spot and request as extras.
                                        if (!isApproved){
                                            Log.d("PAYOUTREQUEST", "RESPONSE3")
                                            val intent = Intent(activity, ApprovePayoutActivity::class.java)
                                            intent.putExtra("spotMedia", media)
                                            intent.putExtra("spot", activity.spotAnnotation.spot)
                                            intent.putExtra("verificationRequest", request)
                                            activity.startActivity(intent)
                                        }else{
                                            activity.standardPopup("Request payed out", "This request has already been payed out", "close")
                                        }
                                    }
                                }else{
                                    activity.standardPopup("Request Gone", "This request is no longer active, most like because it was payed out or rejected", "close")
                                }
                            }
                        }else{
                            Log.d("PAYOUTREQUEST", "RESPONSE4")
                        }
                    }
                }
            }else{
                activity.fb.getPersonFromDB(message.sender){ person ->
                    if (person != null && person.account != user.accountID){
                        activity.openSelectedUserPopup(person)
                    }
                }
            }

        }

        activity.findViewById<RecyclerView>(R.id.modroom_messagelist).adapter = activity.adapter
        activity.findViewById<RecyclerView>(R.id.modroom_messagelist).adapter?.notifyDataSetChanged()
        // Scrolls to the last index, which after the sort holds the newest message.
        activity.linearLayoutManager.scrollToPosition(activity.spotMessages.size - 1)
    }
}
