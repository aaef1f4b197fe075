/*
 * Applies each update of the spot's member list. It swaps in the new registration, hands the list
 * to the message adapter and refreshes the list view. Being a member triggers a status check, and
 * losing membership unflags the activity and triggers one too. Each check's callback rechecks chat
 * availability.
 */
package com.obneren.WeNanoLight

import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.User
import java.util.ArrayList

class ListenForMembersListener(val activity: SpothubActivity, private val user: User) : (ArrayList<String>, ListenerRegistration?) -> Unit{
    override operator fun invoke(members: ArrayList<String>, registration: ListenerRegistration?){
        if (activity.memberListener !== registration) activity.memberListener?.remove()
        activity.memberListener = registration
        activity.members = members
        activity.adapter.setMembers(activity.members)
        activity.findViewById<RecyclerView>(R.id.spothub_messagelist).adapter = activity.adapter
        activity.findViewById<RecyclerView>(R.id.spothub_messagelist).adapter?.notifyDataSetChanged()

        if(members.contains(user.accountID)){
            activity.isMember = true
            activity.checkUserStatus(ListenForMembersStatusCallback(this))
        } else {
            // Only a change from member to non-member reruns the check; a user who was never a
            // member is left alone.
            if(activity.isMember) {
                activity.isMember = false
                activity.checkUserStatus(ListenForMembersRemovedCallback(this))
            }
        }
    }
}
