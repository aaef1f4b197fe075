/*
 * Handles each update of the ban lists. A listed device ID or account ID stops the message
 * listener, hides text input and flags the activity banned. A user who was banned and is no longer
 * listed is unflagged, and the status check is rerun so chat availability can be restored.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.TextView
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.User
import java.util.ArrayList

class ListenForBansListener(val activity: SpothubActivity, private val user: User) : (ArrayList<String>, ArrayList<String>, ListenerRegistration?) -> Unit{
    override operator fun invoke(bannedDevices: ArrayList<String>, bannedAccount: ArrayList<String>, registration: ListenerRegistration?){
        Log.d("BANS","LISTENER TRIGGERED")
        // Removes the older registration only when a different one arrives, so repeated updates
        // from the same listener don't cancel it.
        if (activity.bansListener !== registration) activity.bansListener?.remove()
        activity.bansListener = registration
        // The device or the account is on the ban list
        if (bannedDevices.contains(WeNanoApp.sPrefs.deviceID) || bannedAccount.contains(user.accountID)) {
            activity.spotMessageListener?.remove()
            activity.spotMessageListener = null
            activity.findViewById<TextView>(R.id.spothub_infolabel).text = "You have been banned from participating in this Spotchat"
            activity.hideTextInput(true)
            activity.isBanned = true
        } else {
            if(activity.isBanned) {
                activity.isBanned = false
                activity.checkUserStatus(ListenForBansCallback(this))
            }
        }
    }
}
