/*
 * Reacts to updates of the charity's banned device and account lists. It first swaps in the new
 * listener registration on the activity. Then it either bans the current user or, if a ban has
 * just been lifted, rechecks their status. A ban stops message updates, hides the text input and
 * shows a notice.
 */
package com.obneren.WeNanoLight

import android.util.Log
import android.widget.TextView

import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.User

class BansListener(private val activity: CharityhubActivity,
                   private val user: User
) : (ArrayList<String>, ArrayList<String>, ListenerRegistration?) -> Unit{
    override fun invoke(
        bannedDevices: ArrayList<String>,
        bannedAccounts: ArrayList<String>,
        listenerRegistration: ListenerRegistration?
    ) {
        Log.d("BANS", "LISTENER TRIGGERED")
        // The old registration is removed only when a different one arrives, so repeated callbacks
        // from the same listener keep it active.
        if (activity.bansListener !== listenerRegistration) activity.bansListener?.remove()
        activity.bansListener = listenerRegistration
        if(bannedDevices.contains(WeNanoApp.sPrefs.deviceID) || bannedAccounts.contains(user.accountID)) {
            activity.spotMessageListener?.remove()
            activity.spotMessageListener = null
            val infoLabel = activity.findViewById<TextView>(R.id.charityhub_infolabel)
            infoLabel.text =
                "You have been banned from participating in this charity"
            activity.hideTextInput(true)
            activity.isBanned = true
        } else{
            // Only the change from banned to unbanned starts a recheck; ordinary updates for an
            // unbanned user do nothing further.
            if(activity.isBanned){
                activity.isBanned = false
                activity.checkUserStatus{
                    if(it)
                        activity.checkChatAvailability()
                }
            }
        }
    }
}
