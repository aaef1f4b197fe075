/*
 * Callback that receives whether the user is banned from a spot, then sets up the
 * SpothubActivity's chat controls and info text. The checks run in order: banned, then spot host,
 * then a moderator lookup, then a membership lookup. The last two are asynchronous calls on
 * activity.fb, each nested in the one before. Every outcome that decides the user's access calls
 * completion(false). Only a user who is none of these gets completion(true), so the caller can
 * handle that case itself.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.view.View
import android.widget.TextView
import com.obneren.WeNanoLight.Models.User

internal class CheckUserStatus(
    private val activity: SpothubActivity, 
    private val completion: (Boolean) -> Unit, 
    private val user: User
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Log.d("ISBANNED???", value.toString())
        // A banned user gets the text input hidden and the teleport button removed. isBanned is
        // set so other activity code can tell.
        if (value) {
            activity.hideTextInput(true)
            activity.findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.GONE
            activity.findViewById<TextView>(R.id.spothub_infolabel).text = "You are banned from this Spotchat, and not able to participate in the chat"
            activity.isBanned = true            
            completion(false)
        } else {
            // The host is checked locally before any network lookup, and the early return keeps
            // the moderator and membership lookups from running.
            if (user.accountID == activity.spotAnnotation.spot.hostAccount) {
                // The listener is started only when none exists, so later status checks do not
                // attach a second message listener.
                if (activity.spotMessageListener == null) activity.listenToSpotMessages()
                activity.findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.GONE
                activity.hideTextInput(false)
                activity.findViewById<TextView>(R.id.spothub_infolabel).text = "You are the owner of this Spotchat, and can participate in the Spotchat from any location"
                completion(false)
                return
            }
            // The membership lookup runs only after this lookup returns false, so moderators never
            // trigger it.
            activity.fb.isModerator(activity.spotAnnotation.spot, user.person) {
                if (it) {
                    if (activity.spotMessageListener == null) activity.listenToSpotMessages()
                    activity.findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.GONE
                    activity.hideTextInput(false)
                    activity.findViewById<TextView>(R.id.spothub_infolabel).text = "You are a moderator of this Spotchat, and can participate in the Spotchat from any location"
                    completion(false)
                    return@isModerator
                }
                activity.fb.checkIsMember(activity.spotAnnotation.spot, user.person) {
                    if (it) {
                        if (activity.spotMessageListener == null) activity.listenToSpotMessages()
                        activity.findViewById<TextView>(R.id.spothub_teleport_btn).visibility = View.GONE
                        activity.hideTextInput(false)
                        activity.findViewById<TextView>(R.id.spothub_infolabel).text = "You are a member of this Spothub and can participate in the chat from any location"
                        completion(false)
                        return@checkIsMember
                    }
                    // This is reached only when the user is not banned, not the host, not a
                    // moderator and not a member. The UI is left as it was.
                    completion(true)
                }
            }
        }
    }
}
