/*
 * Takes the banned result of a status check and works out what the current user may do in the
 * charity chat. Checks run in this order: banned, host, moderator, then member, and the last two
 * are asynchronous. The first match sets the info label and input visibility, and starts message
 * listening if it isn't running yet. completion gets false when one of these cases decides the
 * status, and true only when the user is none of them, which callers then use to run
 * checkChatAvailability.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.TextView

import com.obneren.WeNanoLight.Models.User

class UserStatusCallback(private val activity: CharityhubActivity, private val completion: (Boolean) -> Unit, private val user: User) :
    (Boolean) -> Unit{

    override fun invoke(isBanned: Boolean) {
        Log.d("ISBANNED???", isBanned.toString())
        if(isBanned){
            activity.hideTextInput(true)
            val infoLabel = activity.findViewById<TextView>(R.id.charityhub_infolabel)
            infoLabel.text = "You are banned from this charity, and not able to participate in the chat"
            activity.isBanned = true
            completion(false)
        } else{
            if (user.accountID == activity.spotAnnotation.spot.hostAccount){
                // The null check keeps a second message listener from being started when the
                // status is checked again.
                if(activity.spotMessageListener == null)
                    activity.listenToSpotMessages()
                activity.hideTextInput(false)
                val infoLabel = activity.findViewById<TextView>(R.id.charityhub_infolabel)
                infoLabel.text = "You are the host of this charity"
                completion(false)

            } else{
                // The moderator and member lookups report back through callbacks, so the label and
                // completion are set only once each answer arrives.
                activity.fb.isModerator(activity.spotAnnotation.spot,
                    user.person
                ){
                    if (it){
                        if(activity.spotMessageListener == null)
                            activity.listenToSpotMessages()
                        activity.hideTextInput(false)
                        val infoLabel = activity.findViewById<TextView>(R.id.charityhub_infolabel)
                        infoLabel.text = "You are a moderator of this charity"
                        completion(false)
                    } else{
                        activity.fb.checkIsMember(activity.spotAnnotation.spot, user.person){
                            if (it){
                                if(activity.spotMessageListener == null)
                                    activity.listenToSpotMessages()
                                activity.hideTextInput(false)
                                val infoLabel = activity.findViewById<TextView>(R.id.charityhub_infolabel)
                                infoLabel.text = "You are a member of this Spothub and can participate in the chat from any location"
                                completion(false)
                            } else{
                                completion(true)
                            }
                        }
                    }
                }
            }
        }
    }
}
