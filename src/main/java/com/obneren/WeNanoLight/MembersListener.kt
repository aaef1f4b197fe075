/*
 * Handles updates of the charity's member list. It replaces the listener registration, stores the
 * list, refreshes the message list adapter with it and tracks whether the current account is a
 * member. Being a member triggers a status and chat check on every update. Not being one triggers
 * a check only on the change from member to non-member.
 */
package com.obneren.WeNanoLight

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.ListenerRegistration
import com.obneren.WeNanoLight.Models.User

class MembersListener(private val activity: CharityhubActivity,
                      private val user: User
) : (ArrayList<String>, ListenerRegistration?) -> Unit{
    override fun invoke(
        members: ArrayList<String>,
        listenerRegistration: ListenerRegistration?
    ) {
        if (activity.memberListener !== listenerRegistration) activity.memberListener?.remove()
        activity.memberListener = listenerRegistration
        activity.members = members
        activity.adapter.setMembers(activity.members)
        // The adapter is reassigned to the RecyclerView before notifying, so the list redraws with
        // the new members.
        activity.findViewById<RecyclerView>(R.id.charityhub_messagelist).adapter = activity.adapter
        activity.findViewById<RecyclerView>(R.id.charityhub_messagelist).adapter?.notifyDataSetChanged()
        if(activity.members.contains(user.accountID)){
            activity.isMember = true
            activity.checkUserStatus{
                if(it)
                    activity.checkChatAvailability()
            }

        } else{
            if(activity.isMember){
                activity.isMember = false
                activity.checkUserStatus{
                    if(it)
                        activity.checkChatAvailability()
                }
            }
        }
    }
}
